/*
 * A popup menu whose rows pair an icon with a label, drawn on the popup_bg background. Each
 * addIconRow call inflates a menu_row layout, fills its icon and name views and hands the row to
 * addRow. That makes the row clickable, and its selection index follows the order of insertion.
 */
package com.mirivo.touch.base;

import com.mirivo.touch.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivo.touch.FileManagerActivity;

public abstract class IconMenu  extends PopupMenu
{
    public IconMenu(View anchor)
    {
        super(R.drawable.popup_bg, anchor);
    }

 	public void addIconRowRes(int rowIconId, int rowTextId)
    {
        addIconRow(rowIconId, FileManagerActivity.instance.getString(rowTextId));
    }

    public void addIconRow(int iconId, String text)
    {
    	View row = FileManagerActivity.inflateLayout(R.layout.menu_row);
        ImageView icon = row.findViewById(R.id.icon);
        icon.setImageResource(iconId);
        TextView label = row.findViewById(R.id.name);
        label.setText(text);
        addRow(row);
    }

}
