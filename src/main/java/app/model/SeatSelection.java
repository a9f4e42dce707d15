package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Named holder of cook message numbers; the list is returned live, so callers change it in place.
 */
public class SeatSelection implements Serializable {

    /** The stored form keeps this id and the field names. */
    private static final long serialVersionUID = -3385945012782778680L;

    private final String name;

    private final List<Integer> seats = new ArrayList<>();

    public SeatSelection(String name) {
        this.name = name;
    }

    public List<Integer> getCookMessages() {
        return seats;
    }

}
