/*
 * Downloads a list. On status "ok" or "107" it stores the server text with "(8enter)" turned into
 * newlines and each "(done)" mark removed along with the rest of its line. Other statuses and
 * parse failures only reach handleStatus, and the items view is refreshed on the UI thread
 * afterwards.
 */
package ru.obberio.shoppinglist;

import org.json.JSONException;
import org.json.JSONObject;

class SyncTextTask extends MethodActivity.SyncTask {
    final MethodActivity.SyncController controller;

    SyncTextTask(final MethodActivity.SyncController controller) {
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
                // Example: server text "milk(8enter)bread(done) x" is stored as "milk\nbread". The
                // dot does not match newlines, so each line is cut only at its own mark.
                controller.activity.listStore.setText(result.getString("text").replace("(8enter)", "\n"));
                // Убираем из текста отметки (done) и всё после них в строке
                controller.activity.listStore.setText(controller.activity.listStore.getText().replaceAll("\\(done\\).*", ""));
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
