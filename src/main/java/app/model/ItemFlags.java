/*
 * Holds a label and nine boolean flags, each written through a set method taking text and read
 * back through the matching is method.
 */
package app.model;

import java.io.Serializable;

/**
 * A clerk security's flags, each set from a text field. Only the exact string "1" sets a flag; any
 * other value clears it.
 */
public class ItemFlags implements Serializable {

    /** The stored form keeps this id and the field names. */
    private static final long serialVersionUID = -3037096803216525827L;

    private final String label;

    /**
     * Backs setSplitBill and isSplitBill.
     */
    private boolean spicy;

    /**
     * Backs setPersonChange and isPersonChange.
     */
    private boolean alcoholic;

    /**
     * Backs setSubtotalBill and isSubtotalBill.
     */
    private boolean glutenFree;

    /**
     * Backs setMediaClose and isMediaClose.
     */
    private boolean takeaway;

    /**
     * Backs setPrevCorrect and isPrevCorrect.
     */
    private boolean hot;

    /**
     * Backs setTableChange and isTableChange.
     */
    private boolean sharable;

    /**
     * Backs setHaloOver and isHaloOver.
     */
    private boolean discounted;

    /**
     * Backs setComplimentary and isComplimentary.
     */
    private boolean prepaid;

    /**
     * Backs setTableTrans and isTableTrans.
     */
    private boolean voided;

    ItemFlags(String label) {
        this.label = label;
    }

    public boolean isComplimentary() {
        return this.prepaid;
    }

    public boolean isHaloOver() {
        return this.discounted;
    }

    public boolean isMediaClose() {
        return this.takeaway;
    }

    public boolean isPersonChange() {
        return this.alcoholic;
    }

    public boolean isPrevCorrect() {
        return this.hot;
    }

    public boolean isSplitBill() {
        return this.spicy;
    }

    public boolean isSubtotalBill() {
        return this.glutenFree;
    }

    public boolean isTableChange() {
        return this.sharable;
    }

    public boolean isTableTrans() {
        return this.voided;
    }

    /**
     * A null flag throws NullPointerException in every setter, since equals is called on the flag
     * itself.
     */
    public void setComplimentary(String flag) {
        this.prepaid = flag.equals("1");
    }

    public void setHaloOver(String flag) {
        this.discounted = flag.equals("1");
    }

    public void setMediaClose(String flag) {
        this.takeaway = flag.equals("1");
    }

    public void setPersonChange(String flag) {
        this.alcoholic = flag.equals("1");
    }

    public void setPrevCorrect(String flag) {
        this.hot = flag.equals("1");
    }

    public void setSplitBill(String flag) {
        this.spicy = flag.equals("1");
    }

    public void setSubtotalBill(String flag) {
        this.glutenFree = flag.equals("1");
    }

    public void setTableChange(String flag) {
        this.sharable = flag.equals("1");
    }

    public void setTableTrans(String flag) {
        this.voided = flag.equals("1");
    }

}
