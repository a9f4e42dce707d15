/*
 * Holds a handwritten note as a 192×64 two-colour bitmap and converts it to and from a packed
 * Base64 string for the order XML. setBitmap scales any input to that size and keeps only exactly
 * black pixels. encodeBitmap and decodeBitmap use one bit per pixel, 24 bytes per row, with the
 * leftmost pixel in the high bit. The bitmap field is transient, so after Java serialization it is
 * null until setBitmap or decodeBitmap runs.
 */
package app.order;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Locale;

import theme.ThemeConfig;

import codec.Base64Codec;

public class HandwriteItem extends OrderItem {

	private transient Bitmap bitmap;
	private int subsidiary;

	public HandwriteItem() {
	}

	public HandwriteItem(Bitmap bitmap) {
		setBitmap(bitmap);
	}

	private String encodeBitmap() {
		if (bitmap == null) {
			return "";
		}
		// 64 rows × 24 bytes gives 1536 bytes. For example, col 10, row 2 sets mask 0x80>>2 = 0x20
		// in byte 2*24+1 = 49.
		byte[] buf = new byte[1536];
		for (int row = 0; row < 64; row++) {
			for (int col = 0; col < 192; col++) {
				int pixel = bitmap.getPixel(col, row);
				if (pixel != Color.TRANSPARENT) {
					byte b = (byte) (0x80 >> (col % 8));
					int i = row * 24 + col / 8;
					buf[i] |= b;
				}
			}
		}
		return new String(Base64Codec.encode(buf));
	}

	public void setSubsidiary(int no) {
		subsidiary = no;
	}

	@Override
	public OrderItem copy() {
		if (!isDeleted()) {
			// The copy receives only the bitmap, so it has no id or subsidiary and counts as a new
			// unsaved item.
			Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
			return new HandwriteItem(b);
		}
		return null;
	}

	@Override
	public String getLabel() {
		return "";
	}

	@Override
	public String getText() {
		return "";
	}

	@Override
	public String toXml() {
		if (bitmap == null) {
			return "";
		}
		// A deleted item that was never saved produces no XML at all.
		if (isDeleted() && !isSaved()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Locale.US, "<handwrite id=\"%d\"", getId()));
		if (isDeleted()) {
			sb.append(" delete=\"true\"");
		}
		if (getSubsidiary() > 0) {
			sb.append(String.format(Locale.US, " subsidiary=\"%d\"", getSubsidiary()));
		}
		// A saved item writes only a self-closing tag with its attributes, so the image is sent
		// only while the item is unsaved.
		if (isSaved()) {
			sb.append("/>\n");
		}
		else {
			sb.append(">");
			sb.append(encodeBitmap());
			sb.append("</handwrite>\n");
		}
		return sb.toString();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getSubsidiary() {
		return subsidiary;
	}

	public void setBitmap(Bitmap bitmap) {
		// The caller's bitmap is recycled after scaling, so the caller must not use it afterwards.
		// Scaling without filtering avoids blended edge colours.
		this.bitmap = Bitmap.createScaledBitmap(bitmap, 192, 64, false);
		bitmap.recycle();
		for (int row = 0; row < this.bitmap.getHeight(); row++) {
			for (int col = 0; col < this.bitmap.getWidth(); col++) {
				int color = this.bitmap.getPixel(col, row);
				// Only pixels exactly equal to opaque black survive. In the dark theme they are
				// repainted white so they show on a dark background.
				if (color != Color.BLACK) {
					this.bitmap.setPixel(col, row, Color.TRANSPARENT);
				}
				else if (ThemeConfig.FeatureFlags.isDarkTheme()) {
					this.bitmap.setPixel(col, row, Color.WHITE);
				}
			}
		}
	}

	public void decodeBitmap(String data) {
		// The decoded data must hold at least 1536 bytes in the same layout encodeBitmap writes,
		// or the indexing below goes out of bounds.
		byte[] buf = Base64Codec.decode(data);
		bitmap = Bitmap.createBitmap(192, 64, Bitmap.Config.ARGB_4444);
		bitmap.eraseColor(Color.TRANSPARENT);
		int color = ThemeConfig.FeatureFlags.isDarkTheme() ?
			Color.WHITE :
			Color.BLACK;
		for (int row = 0; row < 64; row++) {
			for (int col = 0; col < 192; col++) {
				byte b = (byte) (0x80 >> (col % 8));
				if ((buf[row * 24 + col / 8] & b) != 0) {
					bitmap.setPixel(col, row, color);
				}
			}
		}
	}
}
