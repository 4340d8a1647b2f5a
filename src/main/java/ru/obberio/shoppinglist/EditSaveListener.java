/*
 * Handles the save button of the edit dialog opened from a row's popup menu. Empty text shows a
 * toast and keeps the dialog open. Otherwise the controller's editItem replaces the old item text
 * with the new text, the edit is logged and the dialog closes.
 */
package ru.obberio.shoppinglist;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class EditSaveListener implements View.OnClickListener {
    final ItemMenuListener editor;
    final EditText textField;
    final Dialog dialog;

    EditSaveListener(ItemMenuListener editor, EditText textField, Dialog dialog) {
        this.editor = editor;
        this.textField = textField;
        this.dialog = dialog;
    }

    /**
     * The old text comes from the long-click holder's items array and position, not from the
     * checkbox label that was copied into the field.
     */
    @Override
    public void onClick(View v) {
        // Ошибка, пустая строка
        if (textField.getText().toString().equals("")) {
            Toast.makeText(editor.holder.activity.getApplicationContext(), R.string.warning_text_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // Заменяем строку новым текстом
        editor.holder.activity.controller.editItem(editor.holder.items[editor.holder.position], textField.getText().toString());

        // Логируем событие
        EventLogger.logEvent("single_edit", editor.holder.activity);

        // Закрываем окно
        dialog.dismiss();
    }
}
