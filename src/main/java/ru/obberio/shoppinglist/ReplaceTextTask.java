/*
 * Downloads a list. On status "ok" or "107" it replaces the stored text with the server's text,
 * turning "(8enter)" into newlines, and then asks the controller to select the list named by text.
 * Other statuses and parse failures only reach handleStatus. In every case the items view is
 * refreshed on the UI thread afterwards.
 */
package ru.obberio.shoppinglist;

import org.json.JSONException;
import org.json.JSONObject;

class ReplaceTextTask extends MethodActivity.SyncTask {
    final MethodActivity.SyncController controller;
    final String text;

    ReplaceTextTask(final MethodActivity.SyncController controller, String text) {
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
                controller.activity.listStore.setText(result.getString("text").replace("(8enter)", "\n"));
                // selectList runs after setText, so the stored text is already the server's when
                // the selection is made.
                controller.selectList(text);

                controller.handleStatus(result.getString("status"));
            } else {
                controller.handleStatus(result.getString("status"));
            }
        } catch (JSONException e) {
            if (e.toString().contains("inet_error")) {
                // A download failure reports status 106, other parse errors a sync error; nothing
                // is stored or selected.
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
