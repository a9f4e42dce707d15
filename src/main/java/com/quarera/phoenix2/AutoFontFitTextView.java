/*
 * Text view that, after every layout, resets its text size to 14 dp times the system font scale,
 * with that scale capped at 1.1, so text never grows past 15.4 dp.
 */
package com.quarera.phoenix2;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoFontFitTextView extends AppCompatTextView {
	public AutoFontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		float textSize = getTextSize();
		float maxSize = 14f;

		Resources config = getResources();
		float fontScale = config.getConfiguration().fontScale;
		// limit to an overall font scale of 1.1
		if (fontScale > 1.1f) {
			fontScale = 1.1f;
		}
		// For example, a font scale of 0.85 gives 11.9 dp, and 1.3 is capped to give 15.4 dp.
		textSize = maxSize * fontScale;
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
	}
}
