/*
 * Describes a medium with a label, a number, amount formatting, rounding, a surcharge and an
 * optional conversion ratio. Amounts are scaled integers: formatAmount turns one into text using
 * prefix, decimals and separator. roundAmount snaps an amount by the chosen rounding mode.
 * applyRatio and convertBack convert amounts in opposite directions using the same ratio.
 */
package app.model;

import java.io.Serializable;
import java.util.Locale;

public class MediaType implements Serializable {

    /** The stored form keeps this id and the field names. */
    private static final long serialVersionUID = -638618622665132698L;

    private String label;

    private int fractionDigits;

    private String prefix;

    private String separator;

    private boolean ratioEnabled;

    private int ratio;

    private boolean ratioInverse;

    private int step;

    private int decimals;

    private int rounding;

    public MediaType(String label, int number) {
        this.setLabel(label);
        this.fractionDigits = number;
    }

    public String formatAmount(int amount) {
        boolean negative = amount < 0;
        if (negative) {
            amount = -amount;
        }

        // For example, decimals 2, prefix "$", separator "." and amount -1205 give "- $12.05";
        // with decimals 0 only prefix and whole amount are printed.
        int divisor = this.decimals > 0 ? (int) Math.pow(10.0D, this.decimals) : 1;

        String text = this.prefix + amount / divisor;
        if (this.decimals > 0) {
            // The doubled percent sign builds a pattern such as %02d, which zero-pads the fraction
            // to the decimals count.
            String format = String.format(Locale.US, "%%0%dd", this.decimals);
            text = text + this.separator + String.format(Locale.US, format, amount % divisor);
        }

        if (negative) {
            text = "- " + text;
        }

        return text;
    }

    public String getLabel() {
        return label;
    }

    public int getNumber() {
        return fractionDigits;
    }

    public int getSurcharge() {
        return step;
    }

    public int roundAmount(int amount) {
        int rem;
        // Modes 1 and 4 round to the nearest 50 within each hundred; for example, 1230 becomes
        // 1250, 1280 becomes 1300 and 1210 becomes 1200.
        switch (this.rounding) {
            case 1:
            case 4:
                rem = amount % 100;
                amount = amount - rem + (rem >= 25 ? 50 : 0) + (rem >= 75 ? 50 : 0);
                break;
            // Mode 2 rounds to the nearest 5; for example, 123 becomes 125, 128 becomes 130 and
            // 122 becomes 120.
            case 2:
                rem = amount % 10;
                amount = amount - rem + (rem >= 3 ? 5 : 0) + (rem >= 8 ? 5 : 0);
                break;
            // Mode 3 adds one and falls through into mode 8, which clears the last digit: 129
            // becomes 130 in mode 3 but 120 in mode 8.
            case 3:
                ++amount;
            case 8:
                amount -= amount % 10;
                break;
            // Mode 5 rounds half up to a hundred; for example, 1250 becomes 1300 and 1249 becomes
            // 1200.
            case 5:
                amount += 50;
                amount -= amount % 100;
                break;
            // Mode 6 raises any nonzero last digit to 5 or 10; for example, 121 becomes 125 and
            // 126 becomes 130.
            case 6:
                rem = amount % 10;
                amount = amount - rem + (rem >= 1 ? 5 : 0) + (rem >= 6 ? 5 : 0);
                break;
            // Mode 7 clears a last digit below 5 and sets 5 to 9 to five; for example, 124 becomes
            // 120 and 127 becomes 125.
            case 7:
                rem = amount % 10;
                amount = amount - rem + (rem >= 5 ? 5 : 0);
        }

        // Any other mode, including the default 0, returns the amount unchanged.
        return amount;
    }


    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public void setRatio(boolean enabled, int ratio, boolean inverse) {
        this.ratioEnabled = enabled;
        this.ratio = ratio;
        this.ratioInverse = inverse;
    }

    public void setLabel(String name) {
        this.label = name;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public void setRounding(int rounding) {
        this.rounding = rounding;
    }

    public void setSurcharge(int surcharge) {
        this.step = surcharge;
    }

    /**
     * Flips the direction flag, converts, then flips it back, so the stored direction is the same
     * afterwards.
     */
    public int convertBack(int amount) {
        this.ratioInverse = !this.ratioInverse;
        amount = this.applyRatio(amount);
        this.ratioInverse = !this.ratioInverse;
        return amount;
    }

    public int applyRatio(int amount) {
        if (this.ratioEnabled) {
            if (this.ratioInverse) {
                // The inverse direction multiplies by ratio over 1000000 with half-up rounding, in
                // long so the product cannot overflow; for example, ratio 1500000 and 200 give
                // 300.
                amount = (int) (((long) this.ratio * amount + 500000L) / 1000000L);
            } else {
                // The forward direction divides at one extra digit, then rounds that digit half
                // up; for example, 300 with ratio 1500000 gives 2000, then 200.
                amount = (int) (amount * 10000000L / this.ratio);
                amount = (amount + 5) / 10;
            }
        }
        return amount;
    }

}
