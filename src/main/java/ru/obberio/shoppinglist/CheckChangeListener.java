/*
 * Forwards a checkbox toggle to the activity's controller as checkItem on the row's item text.
 */
package ru.obberio.shoppinglist;

import android.widget.CompoundButton;

class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final MethodActivity activity;
    final String[] items;
    final int position;

    CheckChangeListener(MethodActivity activity, String[] items, int position) {
        this.activity = activity;
        this.items = items;
        this.position = position;
    }

    /**
     * The new isChecked value is ignored; the controller gets only the string at position in the
     * items array captured when the row was bound.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.controller.checkItem(items[position]);
    }
}
