/*
 * Reads the code from the dialog field and passes it to the activity's SyncController, either to
 * join or to share, as the flag set by openDialog decides.
 */
package ru.obberio.shoppinglist;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * OK button of the list code dialog: shares the list under the code, or joins the list of the code.
 */
class SyncCodeListener implements View.OnClickListener {
    final MethodActivity activity;
    final EditText textField;
    final Dialog dialog;
    final boolean join;

    SyncCodeListener(MethodActivity activity, EditText textField, Dialog dialog, boolean join) {
        this.activity = activity;
        this.textField = textField;
        this.dialog = dialog;
        this.join = join;
    }

    @Override
    public void onClick(View v) {
        // The code is used exactly as typed, with no trimming, so a single space does not count as
        // empty.
        String code = textField.getText().toString();
        // Ошибка, пустой код
        if (code.equals("")) {
            Toast.makeText(activity.getApplicationContext(), R.string.warning_text_empty, Toast.LENGTH_SHORT).show();
            // Returning before the dismiss keeps the dialog open for another try.
            return;
        }

        if (join) activity.controller.joinList(code);
        else activity.controller.shareList(code);

        // Закрываем окно
        dialog.dismiss();
    }
}
