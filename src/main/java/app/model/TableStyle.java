/*
 * Holds one table's display and state data: label, reserve name, number, seats, subtotal, served
 * category, location, group, two colors and a status. Colors arrive as text and are parsed with
 * android.graphics.Color.parseColor. The status arrives as a lowercase label and is matched to the
 * Status enum. Field names differ from their accessors throughout; for example, width holds the
 * number and height the seat count.
 */
package app.model;

import android.graphics.Color;

import java.io.Serializable;

/**
 * A table of the table map: number, seats, subtotal, served category, colors and status.
 */
public class TableStyle implements Serializable {

    /** The stored form keeps this id and the field names. */
    private static final long serialVersionUID = 7135582507812930009L;

    /**
     * Backs getReserveName and setReserveName.
     */
    private String code;

    private String label;

    /**
     * Holds the group passed to setGroup.
     */
    private int radius;

    /**
     * Holds the location, not a color.
     */
    private int fillColor;

    /**
     * Holds the parsed color returned by getTextColor.
     */
    private int borderColor;

    /**
     * Holds the parsed color returned by getColor.
     */
    private int textColor;

    /**
     * Holds the served category.
     */
    private int top;

    /**
     * Holds the subtotal.
     */
    private int left;

    private int width;

    private int height;

    private Status status;


    public int getColor() {
        return textColor;
    }

    public int getLocation() {
        return fillColor;
    }

    public String getLabel() {
        return label;
    }

    public int getNumber() {
        return width;
    }

    public String getReserveName() {
        return code;
    }

    public int getSeat() {
        return height;
    }

    public int getServedCategory() {
        return top;
    }

    public Status getStatus() {
        return status;
    }

    public int getSubtotal() {
        return left;
    }

    public int getTextColor() {
        return borderColor;
    }

    public void setColor(String color) {
        // parseColor reads forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for text it cannot read.
        this.textColor = Color.parseColor(color);
    }

    public void setGroup(int group) {
        this.radius = group;
    }

    public void setLocation(int location) {
        this.fillColor = location;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNumber(int number) {
        this.width = number;
    }

    public void setReserveName(String reserveName) {
        this.code = reserveName;
    }

    public void setSeat(int seat) {
        this.height = seat;
    }

    public void setServedCategory(int category) {
        this.top = category;
    }

    public void setStatus(String status) {
        // The label must match exactly: "paid" sets Paid, but "Paid" matches nothing, and with no
        // match the previous status is kept.
        for (Status value : Status.values()) {
            if (value.label.equals(status)) {
                this.status = value;
            }
        }

    }

    public void setSubtotal(int subtotal) {
        this.left = subtotal;
    }

    public void setTextColor(String color) {
        this.borderColor = Color.parseColor(color);
    }


    /**
     * Each constant carries the lowercase text that setStatus compares against.
     */
    public enum Status {
        Vacant("vacant"),
        Seated("seated"),
        Ordered("ordered"),
        Subtotal("subtotal"),
        Paid("paid"),
        Cleaning("cleaning"),
        Reserved("reserved"),
        Multi("multi"),
        Invalid("invalid"),
        Lost("lost"),
        Delayed("delayed");

        private String label;

        Status(String label) {
            this.label = label;
        }

    }

}
