/*
 * Sends a save request. Only on status "ok" or "107" does it store text as the list's mask. Every
 * outcome reaches handleStatus. Afterwards, on the UI thread, onPostExecute calls resetStatus and
 * then shows the controller's message in a toast whenever getStatus is not "ok".
 */
package ru.obberio.shoppinglist;

import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

class SaveSyncTask extends MethodActivity.SyncTask {
    final MethodActivity.SyncController controller;
    final String text;

    SaveSyncTask(final MethodActivity.SyncController controller, String text) {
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
                // On any other status the mask is left unchanged, so a list without a mask stays a
                // list kept on the device.
                controller.activity.listStore.setListMask(text);
            }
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
        // The toast check reads getStatus after resetStatus, so what it sees depends on what
        // resetStatus leaves in place.
        controller.resetStatus();

        if (!controller.getStatus().equals("ok")) {
            Toast.makeText(controller.activity.getApplicationContext(), controller.getMessage(), Toast.LENGTH_SHORT).show();
        }

        super.onPostExecute(id);
    }
}
