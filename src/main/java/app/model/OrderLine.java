package app.model;

import java.io.Serializable;
import java.util.List;

public class OrderLine implements Serializable {

    /** The stored form keeps this id and the field names. */
    private static final long serialVersionUID = -5920038553467519410L;

    private String title;

    private String subtitle;

    private int index;

    private int count;

    private int position;

    public OrderLine(String name, String code, int security, int location, int destination) {
        this.title = name;
        this.subtitle = code;
        this.count = location;
        this.position = destination;
        // A positive security number is shifted down by one before lookup, so 1 maps to 0; zero
        // and negative values are kept as they are.
        this.index = security> 0 ? security - 1: security;
    }

    public String getCode( ) {
        return this.subtitle;
    }
    public int getLocation() {
        return this.count;
    }

    public String getName() {
        return this.title;
    }

    /**
     * Never returns null: when no security is stored at the index, an unlabeled instance with every
     * flag false is returned.
     */
    public ItemFlags getSecurity() {
        List<ItemFlags> securities = ProgramConfig.instance().getSecurities();
        ItemFlags flags = this.index >= 0 && this.index < securities.size() ? securities.get(this.index) : null;
        return flags != null ? flags: new ItemFlags(null);
    }

}
