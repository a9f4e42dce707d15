package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Named holder of seat numbers; the list is returned live, so callers change it in place.
 */
public class SeatSelection implements Serializable {

    private final String name;

    private final List<Integer> seats = new ArrayList<>();

    public SeatSelection(String name) {
        this.name = name;
    }

    public List<Integer> getSeats() {
        return seats;
    }

}
