/*
 * Linear layout that pins its height to the tallest height seen; that value is one static field
 * shared by every instance.
 */
package com.mirivo.touch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LinearLayoutEx extends LinearLayout {

	private static int maxHeight = 0;

	public LinearLayoutEx(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public static void resetMaxHeight() {
		maxHeight = 0;
	}

	/**
	 * Only zero or negative changes apply, so this can lower the stored height but never raise it:
	 * -100 takes 500 to 400.
	 */
	public static void reduceMaxHeight(final int change) {
		if (change > 0) {
			return;
		}

		maxHeight += change;
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		// Sets the layout height to maxHeight and requests layout when they differ; with maxHeight
		// 0 nothing is changed.
		if ((maxHeight > 0) && (maxHeight != getHeight())) {
			final ViewGroup.LayoutParams params = getLayoutParams();
			params.height = maxHeight;
			requestLayout();
		}

		return maxHeight;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (maxHeight < h) {
			maxHeight = h;
		}
	}
}
