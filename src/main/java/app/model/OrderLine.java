package app.model;

import java.io.Serializable;
import java.util.List;

public class OrderLine implements Serializable {

    private String title;

    private String subtitle;

    private int index;

    private int count;

    private int position;

    public OrderLine(String title, String subtitle, int index, int count, int position) {
        this.title = title;
        this.subtitle = subtitle;
        this.count = count;
        this.position = position;
        // A positive index is shifted down by one before lookup, so 1 maps to 0; zero and negative
        // values are kept as they are.
        this.index = index> 0 ? index - 1: index;
    }

    public String getSubtitle( ) {
        return this.subtitle;
    }
    public int getCount() {
        return this.count;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Never returns null: when no flags are stored at the index, an unlabeled instance with every
     * flag false is returned.
     */
    public ItemFlags getFlags() {
        List<ItemFlags> securities = ProgramConfig.instance().getSecurities();
        ItemFlags flags = this.index >= 0 && this.index < securities.size() ? securities.get(this.index) : null;
        return flags != null ? flags: new ItemFlags(null);
    }

}
