package app.order;

import app.model.MediaType;

import java.util.Locale;

/**
 * Special item for representing a Media in the order.
 */

public class MediaItem extends OrderItem {

	private MediaType media;
	private int index;

	public MediaItem(MediaType media, int index) {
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
		// The index attribute takes the media's number, and the element body takes this
		// item's index.
		int code = media.getNumber();
		return String.format(Locale.US, "<media index=\"%d\">%d</media>\n", code, index);
	}
}
