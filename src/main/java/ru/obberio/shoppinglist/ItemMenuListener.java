/*
 * Acts on the popup menu choice for one list row. Id 1 builds an edit dialog from the add layout,
 * fills it with the row's checkbox text fully selected and attaches save and cancel listeners. Id
 * 2 deletes at once. Any other id returns false so the menu treats the click as unhandled.
 */
package ru.obberio.shoppinglist;

import android.app.Dialog;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

class ItemMenuListener implements PopupMenu.OnMenuItemClickListener {
    final ItemLongClickListener holder;

    ItemMenuListener(ItemLongClickListener holder) {
        this.holder = holder;
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // Отображаем окно редактирования
                Dialog dialog = new Dialog(holder.activity);
                dialog.setTitle(holder.activity.getResources().getString(R.string.title_select_action_edit));

                dialog.setContentView(R.layout.part_activity_add);

                // Заполняем окно
                Button btnAdd = dialog.findViewById(R.id.button1ok);
                // The add layout's confirm button is relabelled so the same layout serves for
                // editing.
                btnAdd.setText(R.string.select_action_edit);
                Button btnClose = dialog.findViewById(R.id.button2cancle);
                final EditText fieldStr = dialog.findViewById(R.id.editText2add);

                // Вставляем текст пункта и выделяем его
                fieldStr.setText(holder.checkBox.getText());
                fieldStr.selectAll();

                // Настраиваем поле ввода
                holder.activity.setupEditor(fieldStr, dialog);

                // Сохранить
                btnAdd.setOnClickListener(new EditSaveListener(this, fieldStr, dialog));

                // Закрыть
                btnClose.setOnClickListener(new EditCancelListener(this, dialog));

                dialog.show(); // Выводим окно на экран

                break;
            // Deletion goes through editItem with an empty replacement and has no confirmation
            // step. The edit dialog itself never sends empty text, because EditSaveListener
            // rejects it.
            case 2:
                // Удаляем строку
                holder.activity.controller.editItem(holder.items[holder.position], "");

                // Логируем событие
                EventLogger.logEvent("single_delete", holder.activity);

                break;
            default:
                return false;
        }

        return true;
    }
}
