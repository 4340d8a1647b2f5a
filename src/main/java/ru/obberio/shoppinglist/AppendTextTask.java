/*
 * Downloads a list from the URL given as the first execute argument. On status "ok" or "107" it
 * stores the server text with the given text added as a new last line. Every outcome, including
 * parse failures, goes to the controller's handleStatus, and the items view is refreshed on the UI
 * thread afterwards.
 */
package ru.obberio.shoppinglist;

import org.json.JSONException;
import org.json.JSONObject;

class AppendTextTask extends MethodActivity.SyncTask {
    final MethodActivity.SyncController controller;
    final String text;

    AppendTextTask(final MethodActivity.SyncController controller, String text) {
        // SyncTask is an inner class of MethodActivity, so the controller's activity is passed as
        // its enclosing instance.
        controller.activity.super();

        this.controller = controller;
        this.text = text;
    }

    @Override
    protected Void doInBackground(String... params) {
        publishProgress();

        String urlToDL = params[0];

        JSONObject result;
        try {
            result = new JSONObject(download(urlToDL));

            if (result.getString("status").equals("ok") || result.getString("status").equals("107")) {
                // Example: server text "milk(8enter)bread" with text "eggs" is stored as
                // "milk\nbread\neggs".
                controller.activity.listStore.setText(result.getString("text").replace("(8enter)", "\n") + "\n" + text);
                controller.handleStatus(result.getString("status"));
            } else {
                controller.handleStatus(result.getString("status"));
            }
        } catch (JSONException e) {
            if (e.toString().contains("inet_error")) {
                // A download failure reports status 106, other parse errors a sync error.
                controller.handleStatus("106");
            } else {
                controller.handleStatus("error");
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void id) {
        controller.refreshItems();

        super.onPostExecute(id);
    }
}
