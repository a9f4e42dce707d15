package app.model;

import java.io.Serializable;

public class Counter implements Serializable {

    /** The stored form keeps this id and the field names. */
    private static final long serialVersionUID = 5287932027162762467L;

    private String name;

    private int count;

    Counter(String name, int majorGroup) {
        this.setName(name);
        this.setMajorGroup(majorGroup);
    }


    public int getMajorGroup() {
        return count;
    }

    public String getName() {
        return name;
    }

    public void setMajorGroup(int majorGroup) {
        // Zero or negative numbers are stored as 1, so a group never has a major group below one.
        this.count = majorGroup > 0 ?majorGroup: 1;
    }

    public void setName(String name) {
        this.name = name;
    }
}
