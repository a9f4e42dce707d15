/*
 * Holds a single mutable text value for a major group, set at construction and changeable through
 * setText.
 */
package app.model;

import java.io.Serializable;

public class MajorGroup implements Serializable {

    private String text;

    public MajorGroup(String text) {
        this.setText(text);
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
