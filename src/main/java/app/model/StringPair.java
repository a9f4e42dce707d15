/*
 * Holds an immutable pair of strings, a key and a value, as in the allergen list that Plu reads.
 */
package app.model;

import java.io.Serializable;

public class StringPair implements Serializable {

    private String key;

    private String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }


    public String getKey() {
        return key;
    }

}
