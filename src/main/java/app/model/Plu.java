/*
 * Holds one PLU: id, name, group and sort numbers, four option slots, seven prices, allergen
 * numbers, condiment modifiers and flags set by mark methods. getAllergens reads the allergen list
 * from the ProgramConfig singleton. Field names often differ from their accessors; for example,
 * floor backs getGroup and capacity backs getCategory.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Equality and hash use only the id, so id must be non null before a PLU goes into a set or map.
 */
public class Plu implements Serializable {

    /** The stored form keeps this id and the field names. */
    private static final long serialVersionUID = 1932132919765806693L;

    private String id;

    private String name;

    /**
     * Condiment modifiers, returned live by getCondiments.
     */
    private List<PluModifier> items;

    /**
     * Backs getGroup and setGroup.
     */
    private int floor;

    /**
     * Backs getLinkPluGroup and setLinkPluGroup.
     */
    private int row;

    /**
     * Backs getCookingGroup and setCookingGroup.
     */
    private int column;

    /**
     * Backs getSort and setSort.
     */
    private int width;

    /**
     * Backs getMaxPrice and setMaxPrice.
     */
    private int height;

    /**
     * Backs getCategory and setCategory.
     */
    private int capacity;

    /**
     * Backs the set menu accessors; a value above zero makes hasSetMenu true.
     */
    private int guests;

    /**
     * For each option slot, an index into that option's value list, or -1 when nothing is chosen.
     */
    private int[] choiceIndexes;
    /**
     * Prices by level, written by setPrice and scanned by isUnpriced.
     */
    private int[] counts;

    /**
     * Set by markIndividualCondiment; either this or locked makes isCondiment true.
     */
    private boolean merged;
    /**
     * Set by markOnlySoldAsCondiment.
     */
    private boolean locked;
    /**
     * Set by markZeroPrice; once set, isUnpriced always returns false.
     */
    private boolean closed;

    /**
     * Set by markKitchenPrinted, read by isKitchenPrinted.
     */
    private boolean printed;

    /**
     * Set by markDecimalQty, read by isDecimalQty.
     */
    private boolean cleaned;

    /**
     * Starts true; only setActive changes it.
     */
    private boolean active;

    /**
     * One-based allergen numbers, returned live by getAllergenNumbers and resolved by
     * getAllergens.
     */
    private List<Integer> seatNumbers;

    public Plu(String name, String id) {
        this.items = new ArrayList<>();
        this.seatNumbers = new ArrayList<>();
        // Four choice slots, where -1 means nothing is chosen; there are seven price levels.
        this.choiceIndexes = new int[] {-1, -1, -1, -1};
        this.counts = new int[7];
        this.setName(name);
        this.setId(id);
        this.active = true;
    }

    public void setCookingGroup(int cookingGroup) {
        this.column = cookingGroup;
    }

    /**
     * The mark methods only ever set their flag; nothing here clears one again.
     */
    public void markKitchenPrinted() {
        this.printed = true;
    }

    public void setLinkPluGroup(int linkPluGroup) {
        this.row = linkPluGroup;
    }

    public void setMaxPrice(int maxPrice) {
        this.height = maxPrice;
    }

    public void setChoiceIndex(int option, int index) {
        // option must be 0 to 3, or ArrayIndexOutOfBoundsException is thrown; an index of -1
        // clears the slot.
        this.choiceIndexes[option] = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void markOnlySoldAsCondiment() {
        this.locked = true;
    }

    /**
     * Price levels outside 0 to 6 are ignored without notice.
     */
    public void setPrice(int level, int price) {
        if (level >= 0 && level < this.counts.length) {
            this.counts[level] = price;
        }
    }

    public void setSetMenu(int setMenu) {
        this.guests = setMenu;
    }

    public void setSort(int sort) {
        this.width = sort;
    }

    public void markZeroPrice() {
        this.closed = true;
    }

    public boolean hasChoices() {
        // True as soon as one slot holds an index of zero or more.
        for (int i : this.choiceIndexes) {
            if (i >= 0) {
                return true;
            }
        }

        return false;
    }

    public List<Integer> getAllergenNumbers() {
        return this.seatNumbers;
    }

    /**
     * Allergen numbers are 1 based indexes into the allergen list; those out of range are skipped.
     */
    public List<StringPair> getAllergens() {
        List<StringPair> list = ProgramConfig.instance().getAllergens();
        List<StringPair> selected = new ArrayList<>();

        for (Integer number : this.seatNumbers) {
            // For example, numbers [2, 9] against three allergens yield only the second entry,
            // since 9 maps past the end.
            int index = number - 1;
            if (index >= 0 && index < list.size()) {
                selected.add(list.get(index));
            }
        }

        return selected;
    }

    public int getCategory() {
        return capacity;
    }

    public String getId() {
        return id;
    }

    public List<PluModifier> getCondiments() {
        return items;
    }

    public int getGroup() {
        return floor;
    }

    public int getCookingGroup() {
        return column;
    }

    public int getLinkPluGroup() {
        return row;
    }

    public int getMaxPrice() {
        return height;
    }

    public String getChoice(int option, List<String>[] options) {
        String value = null;
        // options is indexed by the same slot number: slot 1 holding 3 returns options[1].get(3),
        // and an unset slot returns null.
        if (this.choiceIndexes[option] >= 0 ) {
            value = options[option].get(this.choiceIndexes[option]);
        }
        return value;
    }

    public String getName() {
        // A null or empty name reads as "?" here, while toString returns the stored name as it is.
        if (name == null || name.length() == 0) {
            return "?";
        }
        return name;
    }

    public int getSetMenu() {
        return guests;
    }

    public int getSort() {
        return width;
    }

    public boolean isCondiment() {
        // Either condiment mark makes the PLU a condiment.
        return this.merged || this.locked;
    }

    public boolean isDecimalQty() {
        return cleaned;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isKitchenPrinted() {
        return printed;
    }

    /**
     * A zero-price PLU is never unpriced; otherwise it is unpriced only when every price is zero.
     */
    public boolean isUnpriced() {
        // For example, seven zero prices with no zero-price mark give true, and one nonzero level
        // gives false.
        if (!this.closed) {
            for (int price : this.counts) {
                if (price != 0) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean hasSetMenu() {
        return this.guests > 0;
    }

    public void setCategory(int category) {
        this.capacity = category;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void markIndividualCondiment() {
        this.merged = true;
    }

    public void markDecimalQty() {
        this.cleaned = true;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setGroup(int group) {
        this.floor = group;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            Plu other = (Plu) o;
            // Only ids are compared, so two PLUs with different names but the same id are equal.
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

    /**
     * One condiment rule of a PLU. Field names differ from accessors: course holds the maximum
     * quantity, price the minimum and quantity the condiment group.
     */
    public static class PluModifier implements Serializable {

        /** The stored form keeps this id and the field names. */
        private static final long serialVersionUID = 2613466016950564281L;

        private int course;

        private int quantity;

        private int price;

        public PluModifier() {
        }

        public int getCondimentGroup() {
            return quantity;
        }

        public int getMaxQuantity() {
            return this.course;
        }

        public int getMinQuantity() {
            return this.price;
        }

        public void setCondimentGroup(int condimentGroup) {
            this.quantity = condimentGroup;
        }

        public void setMaxQuantity(int maxQuantity) {
            this.course = maxQuantity;
        }

        public void setMinQuantity(int minQuantity) {
            this.price = minQuantity;
        }

    }

}
