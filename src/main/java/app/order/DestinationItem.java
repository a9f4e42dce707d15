/*
 * Wraps a Destination as an order line whose text is the destination's text and whose XML carries
 * the destination's code.
 */
package app.order;

import app.model.Destination;

import java.util.Locale;

/**
 * Special item for representing the Destination in the order.
 */

public final class DestinationItem extends OrderItem {

	private Destination destination;

	public DestinationItem() {
	}

	public DestinationItem(Destination destination) {
		this.destination = destination;
	}

	public String getLabel() {
		return "";
	}

	@Override
	public String getText() {
		return destination != null ? destination.getText() : "";
	}

	@Override
	public String toXml() {
		// A live item writes its id and code, and a deleted but saved item adds delete="true". A
		// deleted unsaved item, or one with no destination, writes an empty string.
		if (destination != null) {
			if (!isDeleted()) {
				return String.format(Locale.US, "<destination id=\"%d\">%d</destination>\n",
					getId(), destination.getCode());
			}
			else if (isSaved()) {
				return String.format(Locale.US, "<destination id=\"%d\" delete=\"true\">%d</destination>\n",
					getId(), destination.getCode());
			}
		}
		return "";
	}

	public Destination getDestination() {
		return destination;
	}

	public void setDestination(Destination destination) {
		this.destination = destination;
	}
}
