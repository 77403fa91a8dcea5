/*
 * Countdown started on construction. Unless it is cancelled within 600 ms, it sets finished and
 * calls onLongPress with the stored view.
 */
package com.mirivo.touch;

import android.os.CountDownTimer;
import android.view.View;

abstract class LongPressTimer extends CountDownTimer {

    private View target;
    boolean finished = false;

    LongPressTimer(View view) {
        super(600, 6000);
        target = view;
        start();
    }

    @Override
    public void onFinish() {
        finished = true;
        onLongPress(target);
    }

    abstract void onLongPress(View target);

    @Override
    public void onTick(long millisUntilFinished) {}
}
