/*
 * Handles the save button of the add dialog: empty input shows a short toast and leaves the dialog
 * open so the user can type again. Otherwise the text goes to the activity's controller, the
 * dialog closes and an ad may be shown.
 */
package ru.obberio.shoppinglist;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class AddSaveListener implements View.OnClickListener {
    final MethodActivity activity;
    final EditText textField;
    final Dialog dialog;

    AddSaveListener(MethodActivity activity, EditText textField, Dialog dialog) {
        this.activity = activity;
        this.textField = textField;
        this.dialog = dialog;
    }

    /**
     * Only an exactly empty string is rejected, so whitespace-only text still reaches addItem. The
     * ad call passes 0.9 to maybeShowAd.
     */
    @Override
    public void onClick(View v) {
        // Ошибка, пустая строка
        if (textField.getText().toString().equals("")) {
            Toast.makeText(activity.getApplicationContext(), R.string.warning_text_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // Добавляем строку
        activity.controller.addItem(textField.getText().toString());

        // Закрываем окно
        dialog.dismiss();

        // Показываем рекламу
        MethodActivity.maybeShowAd(activity, 0.9);
    }
}
