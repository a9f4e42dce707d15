/*
 * Holds a named discount whose integer amount is stored as a scaled fraction, plus a percent-item
 * flag.
 */
package app.model;

import java.io.Serializable;

public class Discount implements Serializable {

    /** The stored form keeps this id and the field names. */
    private static final long serialVersionUID = 4041237711303087713L;

    private String name;

    private double value;

    private boolean selected;

    public Discount() {
        this("", 0);

    }

    public Discount(String name, int value) {
        this.name = name;
        // The integer is scaled down by 10000; for example, 1500 becomes 0.15.
        this.value = value / 10000.0D;
    }

    public String getName() {
        return this.name;
    }

    public double getValue() {
        return this.value;
    }

    public boolean isPercentItem() {
        return selected;
    }

    public void setPercentItem(boolean percentItem) {
        this.selected = percentItem;
    }

    /**
     * The sign comes from the flag alone, whatever it was before: 0.15 with true gives -0.15, and
     * -0.15 with false gives 0.15.
     */
    public void setNegative(boolean negative) {
        this.value = Math.abs(this.value);
        if (negative) {
            this.value = -this.value;
        }
    }

}
