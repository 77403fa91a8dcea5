package com.mirivo.touch.base;

import com.mirivo.touch.R;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.mirivo.touch.FileManagerActivity;

public abstract class TextMenu extends PopupMenu
{

    public TextMenu(int resId,View anchor)
	{
		super(resId,anchor);
	}

	/**
	 * Each row is a single-line large black label on the button selector; addRow makes it
	 * clickable, and its position becomes the selected index.
	 */
	public void addText(String text)
    {
        TextView textView = new TextView(FileManagerActivity.instance);
        textView.setText(text);
        textView.setBackgroundResource(R.drawable.button_selector);
        textView.setSingleLine();
        textView.setTextAppearance(textView.getContext(), android.R.style.TextAppearance_Large);
        textView.setTextColor(Color.BLACK);
        addRow(textView);
    }

    public void addTextRes(int textRes)
    {
        addText(FileManagerActivity.instance.getString(textRes));
    }

}
