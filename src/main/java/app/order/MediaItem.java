package app.order;

import app.model.AmountFormat;

import java.util.Locale;

/**
 * Special item for representing a Media in the order.
 */

public class MediaItem extends OrderItem {

	private AmountFormat media;
	private int index;

	public MediaItem(AmountFormat media, int index) {
		this.media = media;
		this.index = index;
	}

	@Override
	public String getLabel() {
		return "";
	}

	@Override
	public String getText() {
		return media.getLabel();
	}

	@Override
	public String toXml() {
		// The index attribute takes the media's fraction digits, and the element body takes this
		// item's index.
		int code = media.getFractionDigits();
		return String.format(Locale.US, "<media index=\"%d\">%d</media>\n", code, index);
	}
}
