package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Equality and hash use only the id, so id must be non null before a table goes into a set or map.
 */
public class Plu implements Serializable {

    private String id;

    private String name;

    private List<PluModifier> items;

    private int floor;

    private int row;

    private int column;

    private int width;

    private int height;

    private int capacity;

    private int guests;

    private int[] choiceIndexes;
    private int[] counts;

    private boolean merged;
    private boolean locked;
    private boolean closed;

    private boolean printed;

    private boolean cleaned;

    private boolean active;

    private List<Integer> seatNumbers;

    public Plu(String name, String id) {
        this.items = new ArrayList<>();
        this.seatNumbers = new ArrayList<>();
        // Four choice slots, where -1 means nothing is chosen; there are seven count types.
        this.choiceIndexes = new int[] {-1, -1, -1, -1};
        this.counts = new int[7];
        this.setName(name);
        this.setId(id);
        this.active = true;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public void markPrinted() {
        this.printed = true;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The option must be from 0 to 3, otherwise the array access throws.
     */
    public void setChoiceIndex(int option, int index) {
        this.choiceIndexes[option] = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void markLocked() {
        this.locked = true;
    }

    /**
     * Count types outside 0 to 6 are ignored without notice.
     */
    public void setCount(int type, int count) {
        if (type >= 0 && type < this.counts.length) {
            this.counts[type] = count;
        }
    }

    public void setGuests(int guests) {
        this.guests = guests;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void markClosed() {
        this.closed = true;
    }

    public boolean hasChoices() {
        for (int i : this.choiceIndexes) {
            if (i >= 0) {
                return true;
            }
        }

        return false;
    }

    public List<Integer> getSeatNumbers() {
        return this.seatNumbers;
    }

    /**
     * Seat numbers are 1 based indexes into the allergen list; numbers out of range are skipped.
     */
    public List<StringPair> getSelectedItems() {
        List<StringPair> list = ProgramConfig.instance().getAllergens();
        List<StringPair> selected = new ArrayList<>();

        for (Integer number : this.seatNumbers) {
            int index = number - 1;
            if (index >= 0 && index < list.size()) {
                selected.add(list.get(index));
            }
        }

        return selected;
    }

    public int getCapacity() {
        return capacity;
    }

    public String getId() {
        return id;
    }

    public List<PluModifier> getItems() {
        return items;
    }

    public int getFloor() {
        return floor;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns null when nothing is chosen; options must hold one list per option slot.
     */
    public String getChoice(int option, List<String>[] options) {
        String value = null;
        if (this.choiceIndexes[option] >= 0 ) {
            value = options[option].get(this.choiceIndexes[option]);
        }
        return value;
    }

    public String getName() {
        // A null or empty name is shown as "?", but toString returns the raw name.
        if (name == null || name.length() == 0) {
            return "?";
        }
        return name;
    }

    public int getGuests() {
        return guests;
    }

    public int getWidth() {
        return width;
    }

    public boolean isBlocked() {
        return this.merged || this.locked;
    }

    public boolean isCleaned() {
        return cleaned;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPrinted() {
        return printed;
    }

    /**
     * A closed table is never empty; otherwise it is empty only when every count is zero.
     */
    public boolean isEmpty() {
        if (!this.closed) {
            for (int count : this.counts) {
                if (count != 0) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean hasGuests() {
        return this.guests > 0;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void markMerged() {
        this.merged = true;
    }

    public void markCleaned() {
        this.cleaned = true;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            Plu other = (Plu) o;
            return this.id.equals(other.id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class PluModifier implements Serializable {

        private int course;

        private int quantity;

        private int price;

        public PluModifier() {
        }

        public int getQuantity() {
            return quantity;
        }

        public int getCourse() {
            return this.course;
        }

        public int getPrice() {
            return this.price;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public void setCourse(int course) {
            this.course = course;
        }

        public void setPrice(int price) {
            this.price = price;
        }

    }

}
