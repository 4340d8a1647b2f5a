/*
 * Runs as a MainActivity loading task. The constructor captures the stored text, doInBackground
 * fetches and stores the server copy, and onPostExecute splices that copy into the field on the
 * main thread.
 */
package ru.obberio.shoppinglist;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the server copy of a synced list into the text screen. The copy takes the place of the
 * old stored text in the field, so text shared into the field meanwhile stays after it.
 */
class LoadListTask extends MainActivity.LoadingTask {
    final MainActivity activity;
    final String oldText;
    String text;

    LoadListTask(MainActivity activity) {
        // LoadingTask is an inner class of MainActivity, so its constructor needs this call
        // qualified by the enclosing instance.
        activity.super();

        this.activity = activity;
        this.oldText = activity.listStore.getText();
    }

    @Override
    protected Void doInBackground(String... params) {
        JSONObject result;
        try {
            result = new JSONObject(download(params[0]));

            // Only statuses ok and 107 carry a text. Any other status, or a body that is not JSON,
            // leaves text null and the stored list unchanged.
            if (result.getString("status").equals("ok") || result.getString("status").equals("107")) {
                text = result.getString("text").replace("(8enter)", "\n");
                activity.listStore.setText(text);
            }
        } catch (JSONException e) {
            // список остается как был
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void id) {
        String field = activity.inputText.getText().toString();
        // Example: with old text "milk", field "milk\njam" and server "milk\ntea", the field
        // becomes "milk\ntea\njam". A field whose start was edited is left as it is, though the
        // store was already updated.
        if (text != null && field.startsWith(oldText)) {
            activity.inputText.setText(text + field.substring(oldText.length()));
        }

        super.onPostExecute(id);
    }
}
