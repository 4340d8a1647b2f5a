package ru.obberio.shoppinglist;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike ReloadTask, this clears pending changes for any status that parsed.
 */
class RefreshTask extends MethodActivity.SyncTask {
    final MethodActivity.SyncController controller;

    RefreshTask(final MethodActivity.SyncController controller) {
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

            // The clear runs before handleStatus and does not look at the status value.
            controller.activity.listStore.clearChanges();
            controller.handleStatus(result.getString("status"));
        } catch (JSONException e) {
            // и так сойдет
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void id) {
        controller.activity.refreshList();

        super.onPostExecute(id);
    }
}
