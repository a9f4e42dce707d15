package app.layout;

import android.graphics.Color;

import app.model.Plu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of PLU buttons.
 */
public class ButtonPage implements Serializable {

    private final List<ItemColors> entries = new ArrayList<>();

    public void addButton(String caption, Plu plu, int color, int textColor, int image, String align) {
        ItemColors item = new ItemColors(caption, plu, new ButtonColors(color, textColor));
        item.imageId = image;
        item.scaleType = align;
        entries.add(item);
    }

    public List<ItemColors> getEntries() {
        return entries;
    }

    /**
     * Background and text colour of a button; the no argument form gives the default button.
     */
    public static class ButtonColors implements Serializable {

        private final int color;

        private final int textColor;

        public ButtonColors() {
            this(Color.LTGRAY, Color.BLACK);
        }

        public ButtonColors(int color, int textColor) {
            this.color = color;
            this.textColor = textColor;
        }

    }

    /**
     * A PLU button: caption, PLU, colours and the optional image.
     */
    public static class ItemColors implements Serializable {

        private final String text;

        private final Plu plu;

        private final ButtonColors colors;

        private int imageId;

        private String scaleType;

        public ItemColors(String name, Plu plu) {
            this(name, plu, new ButtonColors());
        }

        public ItemColors(String name, Plu plu, ButtonColors colors) {
            this.text = name;
            this.plu = plu;
            this.colors = colors;
        }

        public Plu getPlu() {
            return plu;
        }

        public String getText() {
            return text;
        }

        public int getBackgroundColor() {
            return colors.color;
        }

        public int getTextColor() {
            return colors.textColor;
        }

        public int getImageId() {
            return imageId;
        }

        /**
         * The image file on the server, named after the image number.
         */
        public String getImageFile() {
            return imageId + ".jpg";
        }

        public String getScaleType() {
            return scaleType;
        }

    }

}
