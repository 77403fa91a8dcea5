/*
 * Base for dialogs whose rows are stacked in a vertical LinearLayout inside a ScrollView.
 * Subclasses add views to contentLayout, separate them with thin dividers and finish with
 * addConfirmButton, which shows the dialog and sends the click to onConfirm.
 */
package com.mirivo.touch.ui;

import com.mirivo.touch.R;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mirivo.touch.files.Location;

public abstract class BaseDialog extends Dialog {

	/**
	 * A single LayoutParams is shared by every divider: full width, 1 pixel tall, with the 1-pixel
	 * margins set in the constructor.
	 */
	private LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
	protected LinearLayout contentLayout;

	public BaseDialog(Context ctx) {
		this(ctx, -1);
	}

	public BaseDialog(Context ctx, int feature) {
		super(ctx);
		params.setMargins(1, 1, 1, 1);
		// requestWindowFeature must run before setContentView. The default -1 passed by the
		// one-argument constructor requests nothing.
		if (feature > 0) {
			requestWindowFeature(feature);
		}
		contentLayout = new LinearLayout(ctx);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		ScrollView sc = new ScrollView(ctx);
		sc.addView(contentLayout);
		setContentView(sc);
	}

	protected View createDivider() {
		View v = new View(getContext());
		v.setLayoutParams(params);
		v.setBackgroundColor(Color.GREEN);
		return v;
	}

	protected void addDivider() {
		contentLayout.addView(createDivider());
	}

	protected void insertDivider(int offset) {
		contentLayout.addView(createDivider(), offset);
	}

	protected void addConfirmButton() {
		ImageButton confirmButton = new ImageButton(getContext());
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onConfirm();
			}
		});
		confirmButton.setImageResource(R.drawable.pipa);
		confirmButton.setBackgroundResource(R.drawable.button_selector);
		contentLayout.addView(confirmButton);
		// The width is set after addView because the button has no LayoutParams until it is added.
		// Because show() is called here, this method must come after all other rows are added.
		confirmButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		show();
	}

	protected abstract void onConfirm();

	protected abstract Location getSettings();
}
