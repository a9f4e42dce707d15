/*
 * Holds a named category with a growable list of entry strings; getEntries returns the live list,
 * so callers add to it in place.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Category implements Serializable {

    private final String name;

    private final List<String> entries;

    public Category(String name) {
        this.name = name;
        this.entries = new ArrayList<>();
    }

    public String getName() {
        return this.name;
    }

    public List<String> getEntries() {
        return this.entries;
    }

}
