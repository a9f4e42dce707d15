/*
 * Holds a named group of up to six Choice slots, filled in order, with lookup by slot index.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OptionGroup implements Serializable {


    private final String name;

    private final Choice choices[];

    public OptionGroup(String name) {
        this.choices = new Choice[6];
        this.name = name;
    }

    public void addChoice(Choice choice) {
        // Fills the first empty slot; once all six are taken, a further choice is dropped without
        // notice.
        for (int i = 0; i < this.choices.length; ++i) {
            if (this.choices[i] == null) {
                this.choices[i] = choice;
                break;
            }
        }

    }

    public Choice getChoice(int index) {
        // Indexes outside 0 to 5 give null, as do slots not yet filled.
        return index >= 0 && index < this.choices.length ? this.choices[index] : null;
    }


    public int getSlotCount() {
        return this.choices.length;
    }

    public String getName() {
        return name;
    }

    /**
     * A choice has a maximum, an offer-next flag, an optional label and a live list of values.
     */
    public static class Choice implements Serializable {

        /** The stored form keeps this id and the field names. */
        private static final long serialVersionUID = 5127970643751219589L;

        /**
         * Holds the maximum passed in as max, returned by getMax.
         */
        private final int id;

        /**
         * Holds the offer-next flag passed to the constructor.
         */
        private final boolean required;

        private final List<String> values;

        private String label;


        Choice(int max, boolean offerNext) {
            this.id = max;
            this.required = offerNext;
            this.values = new ArrayList<>();
        }

        public int getMax() {
            return this.id;
        }

        public String getLabel() {
            return this.label;
        }

        public List<String> getValues() {
            return this.values;
        }

        public void setLabel(String label) {
            this.label = label;
        }

    }


}
