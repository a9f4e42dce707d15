package app.model;

import java.io.Serializable;

/**
 * Holds one text value, stored as given with null allowed.
 */
public class Note implements Serializable {

    private String text;

    public Note(String text) {
        this.setText(text);
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
