/*
 * Represents a percent discount line in an order. setIndex selects a 1-based entry from the
 * configured percent list, or the shared default Discount when no entry applies, and toXml writes
 * that choice. setIndex resets the value to zero, so setValue must be called after it.
 */
package app.order;

import app.model.Discount;
import app.model.ProgramConfig;

import java.util.Locale;

public final class PercentItem extends OrderItem {
	private static final Discount DEFAULT_DISCOUNT = new Discount();

	private int index;
	private int value;
	private Discount discount;

	public PercentItem() {
		setIndex(0);
	}

	public int getValue() {
		return value;
	}

	public Discount getDiscount() {
		return discount;
	}

	@Override public String getLabel() {
		return "";
	}

	@Override public String getText() {
		return discount.getName();
	}

	@Override public String toXml() {
		String xml = "";
		// Index 0 means no discount was chosen and writes nothing. Index 3 with value 10 writes a
		// percent element with index attribute 2 and body 10.
		if (index > 0) {
			xml = String.format(Locale.US, "<percent index=\"%d\">%d</percent>\n", index - 1, value);
		}
		return xml;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setIndex(int ix) {
		index = ix;
		value = 0;
		Discount discount = null;
		// An entry for which isPercentItem is true is not used; the default Discount takes its
		// place.
		if (index > 0) {
			ProgramConfig config = ProgramConfig.instance();
			discount = config.getPercents().get(index - 1);
			if (discount.isPercentItem()) {
				discount = null;
			}
		}
		if (discount == null) {
			discount = DEFAULT_DISCOUNT;
		}
		this.discount = discount;
	}
}
