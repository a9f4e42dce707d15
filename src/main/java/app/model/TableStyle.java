package app.model;

import android.graphics.Color;

import java.io.Serializable;

/**
 * Position, size and colors for drawing a table, plus the status it stands for.
 */
public class TableStyle implements Serializable {

    private String code;

    private String label;

    private int radius;

    private int fillColor;

    private int borderColor;

    private int textColor;

    private int top;

    private int left;

    private int width;

    private int height;

    private Status status;


    public int getTextColor() {
        return textColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public String getLabel() {
        return label;
    }

    public int getWidth() {
        return width;
    }

    public String getCode() {
        return code;
    }

    public int getHeight() {
        return height;
    }

    public int getTop() {
        return top;
    }

    public Status getStatus() {
        return status;
    }

    public int getLeft() {
        return left;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setTextColor(String color) {
        // Color strings are parsed by Color.parseColor, which throws on input it cannot parse.
        this.textColor = Color.parseColor(color);
    }

    public void setRadius(int r) {
        this.radius = r;
    }

    public void setFillColor(int c) {
        this.fillColor = c;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setWidth(int w) {
        this.width = w;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setHeight(int h) {
        this.height = h;
    }

    public void setTop(int t) {
        this.top = t;
    }

    /**
     * Status names are matched exactly and with case; when nothing matches, the status already set
     * is kept.
     */
    public void setStatus(String status) {
        for (Status value : Status.values()) {
            if (value.label.equals(status)) {
                this.status = value;
            }
        }

    }

    public void setLeft(int l) {
        this.left = l;
    }

    public void setBorderColor(String color) {
        this.borderColor = Color.parseColor(color);
    }


    /**
     * The lowercase labels are the strings that setStatus accepts.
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
