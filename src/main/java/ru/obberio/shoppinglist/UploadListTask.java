/*
 * onPreExecute saves the field with editText on the main thread, which marks a change.
 * doInBackground sends it and clears the mark on ok or 107. onPostExecute shows any failure and
 * finishes the screen whatever the result.
 */
package ru.obberio.shoppinglist;

import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the text screen's field on the device and sends it to the server. The change stays
 * pending unless the server takes it; then the screen finishes.
 */
class UploadListTask extends MainActivity.LoadingTask {
    final MainActivity activity;
    String status;

    UploadListTask(MainActivity activity) {
        activity.super();

        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        activity.listStore.editText(activity.inputText.getText().toString());

        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            status = new JSONObject(download(params[0])).getString("status");

            if (status.equals("ok") || status.equals("107")) {
                activity.listStore.clearChanges();
            }
        } catch (JSONException e) {
            // A JSON error whose text mentions inet_error becomes 106, shown with the internet
            // message; any other becomes error.
            status = e.toString().contains("inet_error") ? "106" : "error";
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void id) {
        if (!status.equals("ok") && !status.equals("107")) {
            Toast.makeText(activity.getApplicationContext(), status.equals("106") ? R.string.inet : R.string.sync_error, Toast.LENGTH_LONG).show();
        }

        super.onPostExecute(id);
        // The screen finishes even after a failure, and the edit stays marked in ListStore.
        activity.finish();
    }
}
