package ru.obberio.shoppinglist;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncTask is an inner class of MethodActivity, so the enclosing instance comes from the
 * controller's activity.
 */
class FetchTextTask extends MethodActivity.SyncTask {
    final MethodActivity.SyncController controller;

    FetchTextTask(final MethodActivity.SyncController controller) {
        controller.activity.super();

        this.controller = controller;
    }

    @Override
    protected Void doInBackground(String... params) {
        publishProgress();

        String urlToDL = params[0];

        JSONObject result;
        try {
            result = new JSONObject(download(urlToDL));

            if (result.getString("status").equals("ok") || result.getString("status").equals("107")) {
                // (8enter) is turned back into a newline before storing. A missing "text" key
                // throws and is reported as a sync error.
                controller.activity.listStore.setText(result.getString("text").replace("(8enter)", "\n"));
                // The text is stored before the status is handled.
                controller.handleStatus(result.getString("status"));
            } else {
                controller.handleStatus(result.getString("status"));
            }
        } catch (JSONException e) {
            // Status 106 is reported when the parse error names the download failure marker,
            // any other parse error as a sync error.
            if (e.toString().contains("inet_error")) {
                controller.handleStatus("106");
            } else {
                controller.handleStatus("error");
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void id) {
        controller.activity.refreshList();

        super.onPostExecute(id);
    }
}
