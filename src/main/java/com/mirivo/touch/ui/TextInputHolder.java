/*
 * Binds the title, optional message and input field of an edit_text layout. Every constructor ends
 * in the View-and-String one, where a null message hides the message view. An int message id of 0
 * or less is turned into null, and getText returns the input trimmed.
 */
package com.mirivo.touch.ui;

import com.mirivo.touch.R;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mirivo.touch.FileManagerActivity;

public class TextInputHolder {
	public View view;
	public EditText input;
	
	public TextInputHolder(int title, int msg) {
		this(FileManagerActivity.inflateLayout(R.layout.edit_text), title, msg);
	}
	
	public TextInputHolder(int title, String msg) {
		this(FileManagerActivity.inflateLayout(R.layout.edit_text), title, msg);
	}
	
	public TextInputHolder(View view, int title, int msg) {
		this(view, title, (msg > 0) ? view.getContext().getString(msg) : null);
	}
	
	public TextInputHolder(View view, int title, String msg) {
		this.view = view;
		((TextView)view.findViewById(R.id.title)).setText(title);
		if (msg == null) {
			view.findViewById(R.id.msg).setVisibility(View.GONE);
		} else {
			((TextView)view.findViewById(R.id.msg)).setText(msg);
		}
		input = (EditText)view.findViewById(R.id.text);
	}
	
	public String getText() {
		return input.getText().toString().trim();
	}
}
