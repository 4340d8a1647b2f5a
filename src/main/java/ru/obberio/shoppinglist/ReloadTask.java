package ru.obberio.shoppinglist;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncTask is an inner class of MethodActivity, so the constructor supplies the enclosing instance
 * through the controller's activity.
 */
class ReloadTask extends MethodActivity.SyncTask {
    final MethodActivity.SyncController controller;

    ReloadTask(final MethodActivity.SyncController controller) {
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

            // Pending local changes are cleared only for status "ok" or "107". Any other status
            // keeps them.
            if (result.getString("status").equals("ok") || result.getString("status").equals("107")) {
                controller.activity.listStore.clearChanges();
            }
            // This runs for every status that parsed. A parse failure, including a failed
            // download, leaves the store as it is.
            controller.handleStatus(result.getString("status"));
        } catch (JSONException e) {
            // A failed download reports status 106, any other parse error a sync error.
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
