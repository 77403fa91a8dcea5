/*
 * Base for anchored drop-down menus. A subclass adds rows and calls show; a tapped row's index
 * then reaches onItemSelected and the popup closes. Rows go into the inner container of the
 * inflated menu layout. Every dismissal, from a tap or otherwise, calls onDismissed before the
 * window closes.
 */
package com.mirivo.touch.base;

import com.mirivo.touch.R;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.mirivo.touch.FileManagerActivity;

public abstract class PopupMenu implements View.OnClickListener 
{
	/**
	 * Shared by every instance; each constructor overwrites it with its own anchor's screen
	 * position.
	 */
	private static int[] screenLocation = new int[2];
    /**
     * A single LayoutParams object is shared by all rows of all menus, so a change to it affects
     * every row.
     */
    public static LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,16.0f);
    private PopupWindow popup;
    private LinearLayout container;
    private View anchor;

    PopupMenu(int resId,final View anchor)
    {
        this.anchor = anchor;
        // Re-applied on every construction; it gives each row a 4 px top margin.
        rowParams.setMargins(0,4,0,0);
        final View view = FileManagerActivity.inflateLayout(R.layout.menu);
        view.setBackgroundResource(resId);
        this.popup = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, true) 
        {
            @Override
            public void dismiss() 
            {
            	onDismissed();
            	super.dismiss();
            }
        };
        this.popup.setAnimationStyle(android.R.style.Animation_Toast);
        Drawable bg = new ColorDrawable();
        // A transparent background, since ColorDrawable() defaults to colour 0.
        this.popup.setBackgroundDrawable(bg);
        this.container = view.findViewById(R.id.layout);
        anchor.getLocationOnScreen(screenLocation);
    }
	
    // To be overridden
    public void onDismissed()
    {
    	
    }

    protected abstract void onItemSelected(final int index);

    void addRow(View view) 
    {
        view.setOnClickListener(this);
        view.setLayoutParams(rowParams);
        this.container.addView(view);
    }

    public void show() 
    {
        this.container.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Centres the menu under the anchor. The container is measured first because it has no
        // size before display. For a 200 px menu and an 80 px anchor the x offset is -(100 - 40) =
        // -60.
        this.popup.showAsDropDown(this.anchor, (this.container.getMeasuredWidth() / 2 - this.anchor.getWidth() / 2) * -1, 0);
    }

    /**
     * Unlike addRow, this sets no click listener, so the row can never be selected, yet it still
     * takes an index among the container's children.
     */
    public void addRowView(View row)
    {
        row.setLayoutParams(rowParams);
        this.container.addView(row);
    }

    @Override
    public void onClick(View v) 
    {
        v.setPressed(true);
        // The index is the view's position among all children of the container, including rows
        // added through addRowView.
        onItemSelected(this.container.indexOfChild(v));
        this.popup.dismiss(); 
    }

}
