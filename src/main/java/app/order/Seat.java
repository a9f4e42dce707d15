/*
 * Marks a seat break in the order list and acts as a splittable line whose allocation is a 0 or 1
 * flag. Deleting a seat also deletes the active items after it, up to the next active seat. Seat 0
 * is an unlabelled separator with empty text.
 */
package app.order;

import android.content.Context;

import com.quarera.phoenix2.App;
import com.quarera.phoenix2.R;

import java.util.List;
import java.util.Locale;

public final class Seat extends OrderItem implements Splittable {
	private int seatNumber;	// seat number, 0 for anonymous separator
	private int split;	// greater than zero means split indicator set

	@Override public int getAllocated() {
		return split;
	}

	@Override public void allocate(int quantity) {
		// Any positive quantity sets the flag to 1, so getRemaining is 1 before allocation and 0
		// after.
		split = quantity > 0 ? 1 : 0;
	}

	@Override public int getRemaining() {
		return 1 - split;
	}

	@Override public void markDeleted() {
		OrderTrack track = OrderTrack.getInstance();
		List<OrderItem> items = track.getItems();
		// Walks forward from this seat's own position in the track, skipping rows that are already
		// deleted. It deletes this seat and each active non-seat row, and stops at the next active
		// seat.
		for (int ix = items.indexOf(this); ix < items.size(); ix++) {
			OrderItem item = items.get(ix);
			if (!item.isDeleted()) {
				if (item instanceof Seat) {
					if (item != this) {
						break;	// stop at the next active separator
					}
					super.markDeleted();
				} else {
					item.markDeleted();
				}
			}
		}
	}

	@Override public String getLabel() {
		return "";
	}

	@Override public String getText() {
		String text = "";
		// Seat 0 displays as empty text; seat 5 gives a dashed line with the localized seat word
		// and 5 padded to two places.
		if (seatNumber > 0) {
			Context ac = App.getAppContext();
			text = String.format(
				Locale.US, "------- %s %2d -------", ac.getString(R.string.seat), seatNumber);
		}
		return text;
	}

	@Override public String toXml() {
		StringBuilder xml = new StringBuilder();
		xml.append(String.format("<seat id=\"%d\"", getId()));
		if (isDeleted()) {
			// A deleted seat that was never saved writes nothing at all.
			if (!isSaved()) {
				return "";
			}
			xml.append(" delete=\"true\"");
		} else if (getAllocated() > 0) {
			xml.append(String.format(" split=\"%d\"", getAllocated()));
		}
		xml.append(">" + seatNumber + "</seat>\n");
		return xml.toString();
	}

	public int getSeatNumber() {
		return seatNumber;
	}

	public void setSeatNumber(int number) {
		seatNumber = number;
	}
}
