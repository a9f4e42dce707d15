package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Named holder of integer ids; the list is returned live, so callers change it in place.
 */
public class SeatGroup implements Serializable {

    private final String name;

    private final List<Integer> ids = new ArrayList<>();

    public SeatGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Integer> getIds() {
        return ids;
    }
}
