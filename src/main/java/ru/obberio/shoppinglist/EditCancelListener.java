/*
 * Closes the edit dialog without changing the item when its cancel button is pressed; nothing is
 * sent to the controller.
 */
package ru.obberio.shoppinglist;

import android.app.Dialog;
import android.view.View;

class EditCancelListener implements View.OnClickListener {
    final ItemMenuListener editor;
    final Dialog dialog;

    EditCancelListener(ItemMenuListener editor, Dialog dialog) {
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Закрываем окно
        dialog.dismiss();
    }
}
