/*
 * Wraps three keys of the shared preferences file: list.text, list.mask and the list.changes flag.
 * setText is for server copies and leaves the flag alone, while editText sets the flag in the same
 * apply as the text, so the two are saved together.
 */
package ru.obberio.shoppinglist;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one list of the app, kept in the preferences file "InMemory": its text (one item a line),
 * its list mask ("" = kept on this device only) and whether a local edit is not yet sent.
 */
class ListStore {
    private final SharedPreferences prefs;

    ListStore(Context context) {
        prefs = context.getSharedPreferences("InMemory", Context.MODE_PRIVATE);
    }

    String getText() {
        return prefs.getString("list.text", "");
    }

    // Текст с сервера: отметка об изменениях не трогается
    void setText(String text) {
        prefs.edit().putString("list.text", text).apply();
    }

    // Локальная правка: текст сохраняется и ждет отправки на сервер
    void editText(String text) {
        prefs.edit().putString("list.text", text).putBoolean("list.changes", true).apply();
    }

    boolean hasChanges() {
        return prefs.getBoolean("list.changes", false);
    }

    void clearChanges() {
        // Within this class this is the only way the flag turns false; callers use it once the
        // server has taken the text.
        prefs.edit().putBoolean("list.changes", false).apply();
    }

    String getListMask() {
        return prefs.getString("list.mask", "");
    }

    void setListMask(String listMask) {
        prefs.edit().putString("list.mask", listMask).apply();
    }
}
