/*
 * A countdown that does nothing on each tick and calls the controller's retrySync once the full
 * delay has passed. The creator supplies the delay and the tick interval.
 */
package ru.obberio.shoppinglist;

import android.os.CountDownTimer;

class RetryTimer extends CountDownTimer {
    final MethodActivity.SyncController controller;

    RetryTimer(MethodActivity.SyncController controller, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);

        this.controller = controller;
    }

    @Override
    public void onTick(long millisUntilFinished) {}

    @Override
    public void onFinish() {
        controller.retrySync();
    }
}
