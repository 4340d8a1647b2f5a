/*
 * Shows a SyncTask's progress dialog after a delay. When the countdown ends, the dialog appears
 * with the loading message only if the owner's showProgress flag is still set at that moment;
 * ticks do nothing.
 */
package ru.obberio.shoppinglist;

import android.os.CountDownTimer;

class SyncWaitTimer extends CountDownTimer {
    final MethodActivity.SyncTask owner;

    SyncWaitTimer(MethodActivity.SyncTask owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);

        this.owner = owner;
    }

    @Override
    public void onTick(long l) {}

    @Override
    public void onFinish() {
        if (owner.showProgress) {
            // Вывод диалогового окна
            owner.progressDialog.setMessage(owner.activity.getString(R.string.sync_loading));
            owner.progressDialog.show();
        }
    }
}
