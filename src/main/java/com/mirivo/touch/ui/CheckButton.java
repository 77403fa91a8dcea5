/*
 * Turns a row view into a toggle: a click anywhere on the row flips its CheckBox and flashes the
 * row blue. A delayed message to its own Handler clears the color 400 ms later.
 */
package com.mirivo.touch.ui;

import com.mirivo.touch.R;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mirivo.touch.FileManagerActivity;

public class CheckButton implements Handler.Callback, View.OnClickListener {

	/**
	 * Handler(Callback) binds to the Looper of the thread that constructs it, so instances must be
	 * built on a thread that has one, such as the UI thread.
	 */
	private Handler handler = new Handler(this);
	private CheckBox check;
	public View view;

	public CheckButton(int title, int message, boolean checked) {
		this(FileManagerActivity.inflateLayout(R.layout.check_button), title, message, checked);
	}

	public CheckButton(View view, int title, int message, boolean checked) {
		this.view = view;
		// A message id of 0 or less hides the message view instead of setting its text.
		if (message > 0) {
			((TextView)view.findViewById(R.id.msg)).setText(message);
		} else {
			view.findViewById(R.id.msg).setVisibility(View.GONE);
		}
		view.setOnClickListener(this);
		check = (CheckBox)view.findViewById(R.id.box);
		check.setText(title);
		check.setChecked(checked);
	}

	public boolean handleMessage(Message m) {
		view.setBackgroundColor(Color.TRANSPARENT);		
		return true;
	}

	public void onClick(View v) {
		view.setBackgroundColor(Color.BLUE);
		check.setChecked(!check.isChecked());
		handler.sendEmptyMessageDelayed(0, 400);
	}

	public boolean isChecked() {
		return check.isChecked();
	}
}
