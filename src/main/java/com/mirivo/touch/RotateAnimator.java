/*
 * Spins a view about its centre while it is shown: 35,900 degrees over 200 seconds is about 100
 * turns at two seconds each. hide() stops the animation and takes the view out of the layout.
 */
package com.mirivo.touch;

import android.view.View;
import android.view.animation.RotateAnimation;

public class RotateAnimator
{
	public View view;
	RotateAnimation spin;

	public RotateAnimator(View view) {
		this.view = view;
		spin = new RotateAnimation(0, 359 * 100, RotateAnimation.RELATIVE_TO_SELF,
				0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		spin.setDuration(200000);
	}

	public void show() {
		view.setVisibility(View.VISIBLE);
		view.startAnimation(spin);
	}

	public void hide() {
		view.setVisibility(View.GONE);
		view.clearAnimation();
	}
}
