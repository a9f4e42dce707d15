package app.model;

import java.io.Serializable;

/**
 * Per item boolean flags, each set from a text field. Only the exact string "1" sets a flag; any
 * other value clears it.
 */
public class ItemFlags implements Serializable {

    private final String label;

    private boolean spicy;

    private boolean alcoholic;

    private boolean glutenFree;

    private boolean takeaway;

    private boolean hot;

    private boolean sharable;

    private boolean discounted;

    private boolean prepaid;

    private boolean voided;

    ItemFlags(String label) {
        this.label = label;
    }

    public boolean isPrepaid() {
        return this.prepaid;
    }

    public boolean isDiscounted() {
        return this.discounted;
    }

    public boolean isTakeaway() {
        return this.takeaway;
    }

    public boolean isAlcoholic() {
        return this.alcoholic;
    }

    public boolean isHot() {
        return this.hot;
    }

    public boolean isSpicy() {
        return this.spicy;
    }

    public boolean isGlutenFree() {
        return this.glutenFree;
    }

    public boolean isSharable() {
        return this.sharable;
    }

    public boolean isVoided() {
        return this.voided;
    }

    /**
     * The flag string must not be null, since equals is called on it; the same holds for every
     * setter below.
     */
    public void setPrepaid(String flag) {
        this.prepaid = flag.equals("1");
    }

    public void setDiscounted(String flag) {
        this.discounted = flag.equals("1");
    }

    public void setTakeaway(String flag) {
        this.takeaway = flag.equals("1");
    }

    public void setAlcoholic(String flag) {
        this.alcoholic = flag.equals("1");
    }

    public void setHot(String flag) {
        this.hot = flag.equals("1");
    }

    public void setSpicy(String flag) {
        this.spicy = flag.equals("1");
    }

    public void setGlutenFree(String flag) {
        this.glutenFree = flag.equals("1");
    }

    public void setSharable(String flag) {
        this.sharable = flag.equals("1");
    }

    public void setVoided(String flag) {
        this.voided = flag.equals("1");
    }

}
