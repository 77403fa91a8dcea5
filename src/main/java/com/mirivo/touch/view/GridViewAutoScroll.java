/*
 * Grid that scrolls itself while a drag hovers within 128 pixels of its top or bottom edge.
 */
package com.mirivo.touch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.widget.GridView;

public class GridViewAutoScroll extends GridView {

	public GridViewAutoScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onDragEvent(final DragEvent event) {
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_LOCATION:
			final int over_y = getMeasuredHeight();
			final float e_y = event.getY();
			// The first test catches the bottom band, and the else test reduces to e_y < 128. With
			// height 800, y 700 leaves 100 and scrolls forward ten positions, while y 50 leaves
			// 750 > 672 and scrolls back.
			if ((over_y - e_y) < 128) {
				smoothScrollByOffset(10);
			} else if ((over_y - e_y) > (over_y - 128)) {
				smoothScrollByOffset(-10);
			}
			break;
		case DragEvent.ACTION_DROP:
			pointToPosition((int) event.getX(), (int) event.getY());
			break;
		case DragEvent.ACTION_DRAG_STARTED:
			break;
		default:
			return super.onDragEvent(event);
		}
		return true;
	}

}
