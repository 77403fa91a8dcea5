package com.mirivo.touch.base;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.Resources;

/**
 * Popup menu whose rows are inflated icon-plus-label views on the popup background; each row
 * reports its child index to onItemSelected.
 */
public abstract class IconMenuItem  extends PopupMenu
{
    public IconMenuItem(View anchor)
    {
        super(Resources.DrawableIds.popup_bg, anchor);
    }

 	public void addIconRowRes(int rowIconId, int rowTextId)
    {
        addIconRow(rowIconId, FileManagerActivity.instance.getString(rowTextId));
    }

    /**
     * iconId is a drawable resource id passed straight to setImageResource.
     */
    public void addIconRow(int iconId, String text)
    {
    	View row = FileManagerActivity.inflateLayout(Resources.LayoutIds.menu_row);
        ImageView icon = row.findViewById(Resources.ViewIds.icon);
        icon.setImageResource(iconId);
        TextView label = row.findViewById(Resources.ViewIds.name);
        label.setText(text);
        addRow(row);
    }

}
