package com.mirivo.touch.io;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A subclass of <code>ProgressBar</code> that can display additional text
 */
public class TextProgressBar extends ProgressBar {

	private int textX, textY;
	private String text = "";
	private Paint paint = new Paint();
	
	/**
	 * Creates a new <code>TextProgressBar</code> from Java code.
	 * @param context the current <code>Context</code>
	 */
	public TextProgressBar(Context context) {
		super(context);
	}
	
	/**
	 * Creates a new <code>TextProgressBar</code> from a layout resource.
	 */
	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Creates a new <code>TextProgressBar</code> from a layout resource.
	 * @param context the current <code>Context</code>
	 * @param attrs the attributes of the element in the xml file
	 * @param defStyle an attribute in the current theme that contains a 
	 * reference to a progressbar style resource that supplies default values 
	 * for a TextProgressBar. Can be 0 to not look for defaults
	 */
	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	// centres the text on the bar, sized to the bar's height
	private void updateTextPosition() {
		// Height is 0 before the first layout pass, so the position is computed only once the bar
		// has a size; onSizeChanged computes it again later.
		textY = getHeight();
		if (textY > 0) {
			// Text height is two thirds of the bar height, for example a 30 px bar gives 20 px
			// text.
			paint.setTextSize((int) (textY/1.5));
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);
			// Centres the text's bounding box rather than its origin; a negative bounds.centerY
			// (glyphs above the baseline) moves the baseline below the middle.
			textX = getWidth() / 2 - bounds.centerX();
			textY = textY / 2 - bounds.centerY();
		}
	}
	
	/**
	 * Returns the text that is displayed on this progressbar
	 */
	public String getText() {
		return text;
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawText(text, textX, textY, paint);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		updateTextPosition();
	}
	
	/**
	 * Sets the text to be displayed. Null will set it to an empty string.
	 * 
	 * @see #getText()
	 * @param text the text string to display on this view
	 */
	public synchronized void setText(String text) {
		if (text != null) {
			this.text = text;
		} else {
			this.text = "";
		}
		updateTextPosition();
		// postInvalidate rather than invalidate, so setText may be called from the worker threads.
		postInvalidate();
	}
}
