/*
 * Shows the stored list as check boxes and turns menu, dialog and check actions into edits of the
 * one stored text. Every change goes through SyncController, which writes the new text to
 * ListStore and then either rebuilds the boxes at once or, for a list with a mask, starts a
 * background task whose URL comes from the sync preferences. Tasks only record a status through
 * handleStatus; refreshList, on the main thread, later turns it into a toast. onCreate must build
 * listStore, prefs and controller before the first refreshList, which reads all three.
 */
package ru.obberio.shoppinglist;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The list screen: the items of the list as check boxes, one a line. A line that ends in (done)
 * is a checked item.
 */
public class MethodActivity extends AppCompatActivity {
    /**
     * Both are set in onCreate and reached through the activity by the dialog listeners and tasks;
     * they are null before it runs.
     */
    SyncController controller; ListStore listStore;
    /**
     * Same preferences file as ListStore; here it supplies the sync URL, the sync mask and the
     * font size index.
     */
    private SharedPreferences prefs;

    // Реклама
    private InterstitialAd interstitialAd;
    private AdGate adGate;

    // Задача синхронизации: окно загрузки появляется, только если задача идет дольше секунды
    abstract class SyncTask extends AsyncTask<String, Void, Void> {
        /**
         * Base of the sync tasks: it holds the activity, a progress dialog made up front and a
         * flag that is true from the first progress report until the task ends.
         */
        final MethodActivity activity = MethodActivity.this;
        final ProgressDialog progressDialog = new ProgressDialog(MethodActivity.this);
        boolean showProgress;

        String download(String urlToDL) {
            // Uses the static download of the text screen's task, so both screens fetch in the
            // same way.
            return MainActivity.LoadingTask.download(urlToDL);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            showProgress = true;
            // Each progress report starts its own 1000 ms SyncWaitTimer and hands it this task, so
            // the timer can reach showProgress and progressDialog.
            new SyncWaitTimer(this, 1000, 1000).start();
        }

        @Override
        protected void onPostExecute(Void id) {
            // Clearing the flag marks the task as no longer waiting; the dismiss only runs if the
            // dialog was actually shown.
            showProgress = false;
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
    }

    // Синхронизация списка с сервером
    class SyncController {
        /**
         * Holds the sync rules for the one list: each edit method writes ListStore first, then
         * rebuilds the screen or starts a task with a URL for the current mask. Status codes come
         * in from tasks through handleStatus and go out through resetStatus, getStatus and
         * getMessage.
         */
        final MethodActivity activity = MethodActivity.this;
        // Статус от фоновых задач и статус, прочитанный resetStatus
        private volatile String newStatus = "ok";
        /**
         * The pending status above is volatile because tasks may write it off the main thread;
         * this field is the copy taken by resetStatus, and it is what getStatus and getMessage
         * read.
         */
        private String status = "ok";

        // Список синхронизируется, если у него есть маска
        private boolean isSynced() {
            // The mask is read on every call, so selectList takes effect at once.
            return !listStore.getListMask().equals("");
        }

        private String url(String action, String listMask) {
            // Base URL and permission mask come from preferences. A missing sync.mask sends the
            // literal text null, the same value the tests send.
            return prefs.getString("sync.url", "https://lists.example/api/shoppinglists/") + "?" + action + "&listmask=" + listMask + "&permissionmask=" + prefs.getString("sync.mask", "null");
        }

        private String getUrl(String listMask) {
            return url("get=1", listMask);
        }

        // Ссылка для выгрузки сохраненного текста, переносы строк заменяются спец.символом
        private String updateUrl(String listMask) {
            try {
                // Each newline becomes (8enter) before URL encoding, so "milk", newline, "bread"
                // is sent as milk(8enter)bread; LoadListTask turns it back.
                return url("update=1&text=" + URLEncoder.encode(listStore.getText().replace("\n", "(8enter)"), "UTF-8"), listMask);
            } catch (UnsupportedEncodingException e) {
                // Java always supports UTF-8, so this branch only satisfies the checked exception.
                throw new RuntimeException(e);
            }
        }

        void addItem(String text) {
            // A newline is prepended even to an empty text, giving "\neggs"; refreshList skips the
            // leading empty line.
            listStore.editText(listStore.getText() + "\n" + text);
            // A synced list is not refreshed here. AppendTextTask gets the item and a get URL, and
            // the tests expect the item to land after the current server copy.
            if (isSynced()) new AppendTextTask(this, text).execute(getUrl(listStore.getListMask()));
            else refreshItems();
        }

        // Ставит или снимает отметку (done) в конце строки
        void checkItem(String line) {
            // "(done)" has 6 characters, so "bread(done)" becomes "bread" and "bread" becomes
            // "bread(done)".
            editItem(line, line.endsWith("(done)") ? line.substring(0, line.length() - 6) : line + "(done)");
        }

        // Заменяет строку текстом, пустой текст удаляет строку
        void editItem(String line, String text) {
            // split drops trailing empty strings. The list is copied into an ArrayList because the
            // one from Arrays.asList cannot remove elements.
            List<String> lines = new ArrayList<>(Arrays.asList(listStore.getText().split("\n")));
            // The match is on the whole line, mark included, and only the first of duplicate lines
            // is found.
            int i = lines.indexOf(line);
            // A line that is not found leaves the text and the change flag untouched, but the
            // screen is still rebuilt.
            if (i >= 0) {
                if (text.equals("")) lines.remove(i);
                else lines.set(i, text);
                listStore.editText(TextUtils.join("\n", lines));
            }
            // refreshItems also uploads a synced list that now has a pending change.
            refreshItems();
        }

        void uncheckAll() {
            // "." does not match a newline, so each "(done)" is removed together with the rest of
            // its own line only: "milk(done)\ntea(done)" becomes "milk\ntea".
            listStore.editText(listStore.getText().replaceAll("\\(done\\).*", ""));
            if (isSynced()) new SyncTextTask(this).execute(getUrl(listStore.getListMask()));
            else refreshItems();
        }

        /**
         * The local edit is shown before any upload. ReloadTask is given an update URL carrying
         * the whole stored text, and only when a change is pending.
         */
        void refreshItems() {
            activity.refreshList();
            if (isSynced() && listStore.hasChanges()) new ReloadTask(this).execute(updateUrl(listStore.getListMask()));
        }

        // Приводит синхронизируемый список в актуальное состояние
        void retrySync() {
            // Pending edits are sent first. The server copy is fetched only when nothing is
            // pending, so this method never fetches over an unsent edit.
            if (!isSynced()) return;
            if (listStore.hasChanges()) new RefreshTask(this).execute(updateUrl(listStore.getListMask()));
            else new FetchTextTask(this).execute(getUrl(listStore.getListMask()));
        }

        void shareList(String code) {
            // The code is used directly in the URL and is not stored as the mask here; the tests
            // show the mask being set only after the server accepts.
            new SaveSyncTask(this, code).execute(updateUrl(code));
        }

        void joinList(String code) {
            // The mask is left as it is here too; the tests show the mask and the text replaced
            // only when the server has a list under the code.
            new ReplaceTextTask(this, code).execute(getUrl(code));
        }

        void selectList(String code) {
            // Makes no request and does not refresh the screen.
            listStore.setListMask(code);
        }

        String getStatus() {
            return status;
        }

        String getMessage() {
            // Maps the status taken by resetStatus to a toast text. Any code not listed, such as
            // 100 or error, gives the general sync error.
            switch (status) {
                case "104": return getString(R.string.sync_not_found);
                case "106": return getString(R.string.inet);
                case "107": return getString(R.string.sync_created);
                default: return getString(R.string.sync_error);
            }
        }

        void handleStatus(String status) {
            // Only records the code, and nothing shows until the next resetStatus. A later call
            // before then overwrites an earlier one.
            newStatus = status;
        }

        /**
         * Takes the pending status and resets it to ok, so each code is shown once. A 106 also
         * starts a RetryTimer of 10000 ms, after which, as the tests show, a pending edit reaches
         * the server.
         */
        void resetStatus() {
            status = newStatus;
            newStatus = "ok";
            // Нет интернета: повторяем через 10 секунд
            if (status.equals("106")) new RetryTimer(this, 10000, 1000).start();
        }
    }

    static void maybeShowAd(MethodActivity activity, double chance) {
        // isAllowed records the show time, so it is checked last. The short-circuit skips it
        // during the first day or while no interstitial is loaded, and the 3-minute pause starts
        // only when an ad is really shown.
        if (activity.adGate.isBlocked() || !activity.interstitialAd.isLoaded() || !activity.adGate.isAllowed()) return;

        // Math.random() lies in [0, 1). A chance of 0.0 always opens MyAdActivity, 1.0 always
        // shows the interstitial, and 0.3 shows the interstitial about 3 times in 10.
        if (Math.random() < chance) activity.interstitialAd.show();
        else MyAdActivity.start(activity);
    }

    // Настраиваем поле ввода в диалоге: фокус, клавиатура и размер текста
    void setupEditor(EditText field, Dialog dialog) {
        field.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // A missing size index defaults to 1, which getFontSize turns into 18.
        field.setTextSize(SettingsActivity.getFontSize(prefs.getInt("settings_font_size", 1)));
    }

    // Перестраиваем список флажков по сохраненному тексту
    void refreshList() {
        LinearLayout column = findViewById(R.id.list_items);
        column.removeAllViews();
        // Empty lines between items are kept in this array, and i below stays an index into it.
        // The listeners therefore get positions in the stored text, not box positions.
        String[] items = listStore.getText().split("\n");
        int fontSize = SettingsActivity.getFontSize(prefs.getInt("settings_font_size", 1));
        for (int i = 0; i != items.length; i++) {
            // An empty line, such as the middle one in "milk\n\nbread", gets no box.
            if (items[i].equals("")) continue;
            boolean done = items[i].endsWith("(done)");

            CheckBox box = new CheckBox(this);
            // "bread(done)" is shown as "bread" with its box checked.
            box.setText(done ? items[i].substring(0, items[i].length() - 6) : items[i]);
            box.setChecked(done);
            box.setTextSize(fontSize);
            box.setOnCheckedChangeListener(new CheckChangeListener(this, items, i));
            box.setOnLongClickListener(new ItemLongClickListener(this, box, items, i));
            column.addView(box);
        }

        // Every rebuild takes the pending status, so a task's error is shown after the screen it
        // changed; ok shows nothing.
        controller.resetStatus();
        if (!controller.getStatus().equals("ok")) {
            Toast.makeText(getApplicationContext(), controller.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Окно с полем ввода: новый пункт или код списка
    private void openDialog(int title, int action) {
        Dialog dialog = new Dialog(this);
        dialog.setTitle(title);
        dialog.setContentView(R.layout.part_activity_add);

        Button btnOk = dialog.findViewById(R.id.button1ok);
        Button btnClose = dialog.findViewById(R.id.button2cancle);
        EditText field = dialog.findViewById(R.id.editText2add);
        setupEditor(field, dialog);

        // Any action other than add opens a code dialog, and the flag selects join only for
        // action_join, so action_share shares.
        if (action == R.id.action_add) btnOk.setOnClickListener(new AddSaveListener(this, field, dialog));
        else btnOk.setOnClickListener(new SyncCodeListener(this, field, dialog, action == R.id.action_join));
        btnClose.setOnClickListener(new EditCancelListener(null, dialog));

        dialog.show();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_method);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // listStore, prefs and controller must exist before refreshList below, which reads all
        // three.
        listStore = new ListStore(this);
        prefs = getSharedPreferences("InMemory", Context.MODE_PRIVATE);
        controller = new SyncController();

        /* google ads */
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdEventListener(this));
        // The first AdGate ever created stores the first-run time, which starts the day without
        // ads.
        adGate = new AdGate(this);

        // The stored text is shown before syncing starts; the result of retrySync arrives later.
        refreshList();
        controller.retrySync();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                openDialog(R.string.title_add, R.id.action_add);
                return true;
            case R.id.action_edit: // Редактирование списка текстом
                startActivity(new Intent(this, MainActivity.class));
                finish();
                return true;
            case R.id.action_share:
            // Share and join use one dialog, and the item id tells them apart.
            case R.id.action_join:
                openDialog(R.string.title_code, item.getItemId());
                return true;
            case R.id.action_uncheck:
                controller.uncheckAll();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
