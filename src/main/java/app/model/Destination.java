/*
 * Holds a destination's code, enabled flag and text, fixed at construction since no setters exist;
 * the no-argument constructor leaves zero, false and null.
 */
package app.model;

import java.io.Serializable;

public class Destination implements Serializable {

    private String text;

    private boolean enabled;

    private int code;

    public Destination() {
    }

    public Destination(int code, boolean enabled, String text) {
        this.enabled = enabled;
        this.text = text;
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public int getCode() {
        return code;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
