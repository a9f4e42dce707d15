/*
 * An image view whose measured height is three quarters of its width.
 */
package com.quarera.phoenix2;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MenuImageView extends AppCompatImageView {

	public MenuImageView (Context context, AttributeSet attrs) {
		super (context, attrs);
	}

	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
	    
	    int mode = MeasureSpec.getMode(widthMeasureSpec);
	    // An AT_MOST width mode throws, so the view needs an exact or unconstrained width.
	    if (mode != MeasureSpec.EXACTLY && mode != MeasureSpec.UNSPECIFIED)
	        throw new IllegalStateException("Must measure with an exact width");
	    
	    // Height is three quarters of the width
	    int width = MeasureSpec.getSize (widthMeasureSpec);
	    // Integer division truncates: a width of 401 gives a height of 300.
	    int height = (width * 3) / 4;
	    setMeasuredDimension (width, height);
	}
}
