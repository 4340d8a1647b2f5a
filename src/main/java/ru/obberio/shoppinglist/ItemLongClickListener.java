/*
 * Opens a popup menu on long press of a list row, offering edit (id 1) and delete (id 2). An
 * ItemMenuListener holding this listener handles the choice and reads this listener's activity,
 * checkbox, items and position.
 */
package ru.obberio.shoppinglist;

import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;

class ItemLongClickListener implements View.OnLongClickListener {
    final MethodActivity activity;
    final CheckBox checkBox;
    final String[] items;
    final int position;

    ItemLongClickListener(MethodActivity activity, CheckBox checkBox, String[] items, int position) {
        this.activity = activity;
        this.checkBox = checkBox;
        this.items = items;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View view) {
        PopupMenu popup = new PopupMenu(activity, view);

        popup.getMenu().add(Menu.NONE, 1, 1, R.string.select_action_edit);
        popup.getMenu().add(Menu.NONE, 2, 2, R.string.select_action_delete);

        popup.setOnMenuItemClickListener(new ItemMenuListener(this));
        popup.show();

        // Returning true consumes the long press, so no normal click is delivered after it.
        return true;
    }
}
