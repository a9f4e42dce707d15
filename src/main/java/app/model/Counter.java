package app.model;

import java.io.Serializable;

public class Counter implements Serializable {

    private String name;

    private int count;

    Counter(String name, int count) {
        this.setName(name);
        this.setCount(count);
    }


    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public void setCount(int count) {
        // Zero or negative counts are stored as 1, so a counter never holds less than one.
        this.count = count > 0 ?count: 1;
    }

    public void setName(String name) {
        this.name = name;
    }
}
