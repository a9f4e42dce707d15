/*
 * Holds a named course with a growable list of item strings; getItems returns the live list, so
 * callers fill or change it in place.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Course implements Serializable {

    private final String name;

    private final List<String> items;


    public Course(String name) {
        this.name = name;
        this.items = new ArrayList<>();
    }

    public String getName() {
        return this.name;
    }

    public List<String> getItems() {
        return this.items;
    }

}
