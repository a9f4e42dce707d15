package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Named holder of table numbers; the list is returned live, so callers change it in place.
 */
public class SeatGroup implements Serializable {

    /** The stored form keeps this id and the field names. */
    private static final long serialVersionUID = 8248012620326908485L;

    private final String name;

    private final List<Integer> ids = new ArrayList<>();

    public SeatGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Integer> getTables() {
        return ids;
    }
}
