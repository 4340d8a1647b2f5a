/*
 * Full-text editor for one shopping list: the stored list text is loaded into a single EditText,
 * where the user can add voice phrases or text shared from another app, sort lines and save. When
 * the store has a non-empty list mask, the list is synced with a server through GET URLs built
 * from baseUrl. LoadingTask subclasses run these requests and show a progress dialog. Without a
 * mask, saving writes the store on the device. Settings come from the "InMemory" preferences,
 * which onCreate reads before loadList uses them. Back and home both return to MethodActivity and
 * close this screen.
 */
package ru.obberio.shoppinglist;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * inputText and listStore are set in onCreate and read by every later menu and sync method.
     */
    EditText inputText; ListStore listStore;
    private SharedPreferences prefs;

    // Реклама
    private InterstitialAd interstitialAd;
    /**
     * The gate is created last in onCreate; maybeShowAd needs both it and interstitialAd to be
     * set.
     */
    private AdGate adGate;

    // Экран загрузки
    abstract class LoadingTask extends AsyncTask<String, Void, Void> {
        private ProgressDialog progressDialog;
        /**
         * The progress dialog is bound to this activity when the task is constructed, and
         * onPreExecute shows it before the background work starts.
         */
        LoadingTask() { progressDialog = new ProgressDialog(MainActivity.this); }

        /**
         * Performs a blocking GET with 8-second connect and read timeouts and returns the body
         * with its line breaks removed. Any IOException, including an HTTP error status raised
         * from getInputStream, yields the literal "inet_error" instead of throwing. The sync task
         * classes look for that text in the resulting JSON parse error.
         */
        static String download(String urlToDL) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urlToDL);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.setReadTimeout(8000);
                urlConnection.setConnectTimeout(8000);
                urlConnection.connect();

                // Читаем ответ сервера
                InputStreamReader inputStream = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(inputStream);
                StringBuilder response = new StringBuilder();

                String line;
                // readLine drops each line break and lines are appended with no separator. This
                // does not affect a JSON body, but it would join the lines of plain text.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                reader.close();
                inputStream.close();
                return response.toString();
            } catch (IOException e) {
                return "inet_error";
            } finally {
                // Закрываем соединение и на пути ошибки
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so the loading message is visible for the
         * whole download.
         */
        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.sync_loading));
            progressDialog.show();
        }

        /**
         * Subclasses that override this must call super, or the dialog stays on screen.
         */
        @Override
        protected void onPostExecute(Void a) {
            try {
                // Dismissing after the activity has begun finishing can throw because its window
                // is gone. The isFinishing check and the catch keep that from crashing the app.
                if (!MainActivity.this.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    /**
     * Shows nothing unless the gate is not blocked, the interstitial has finished loading and the
     * gate allows a show. Math.random() then picks a value in [0,1). With chance 1.0 the
     * interstitial always shows. With 0.9, about one time in ten MyAdActivity is started instead.
     */
    private void maybeShowAd(double chance) {
        // Отсеиваем все, что не нуждается в показе
        if (adGate.isBlocked()) return;
        if (!interstitialAd.isLoaded()) return;
        if (!adGate.isAllowed()) return;

        if (Math.random() < chance) interstitialAd.show();
        else MyAdActivity.start(this);
    }

    /**
     * Splits on newline, sorts by String's natural order and joins the lines again, each followed
     * by a newline. The order is case-sensitive, so "Milk" sorts before "apple". Example: "b\na"
     * becomes "a\nb\n". Inner empty lines sort first, and split drops trailing empty strings.
     */
    private String sortLines(String text) {
        List<String> list = Arrays.asList(text.split("\n"));
        Collections.sort(list);

        String res = "";
        for (String x: list) res += x + "\n";
        Toast.makeText(getApplicationContext(), getString(R.string.toast_sorted_list), Toast.LENGTH_SHORT).show();

        return res;
    }

    // Если передали текст из другого приложения
    private boolean fromShare = false;
    /**
     * Only a plain-text ACTION_SEND intent is used. Its EXTRA_TEXT is appended on a new line below
     * the loaded list, and fromShare is set so that saveAndOpen shows a toast instead of opening
     * MethodActivity.
     */
    private void handleSharedText() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

                inputText.append("\n" + sharedText);
                this.fromShare = true;
            }
        }
    }

    // Распознавание голоса
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1234 is the request code passed by startVoiceInput, so only the recognizer's result is
        // handled. Example: if split_and is "and", "milk and bread" appends two lines, "milk" and
        // "bread".
        if ((requestCode == 1234) && (resultCode == RESULT_OK)) {
            // Получаем массив вариантов фраз, но берем только первую (наиболее вероятную)
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // Разделяем фразу по разделителю split_and
            String[] elements = results.get(0).split(" " + getString(R.string.split_and) + " ");

            // Добавляем все распознанные фразы в EditText
            for (int i=0; i!=elements.length; i++) {
                inputText.append("\n" + elements[i]);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Обработчик нажатия на кнопку "Назад"
    @Override
    public void onBackPressed() {
        // Закрываем это активити и запускаем корневое
        startActivity(new Intent(MainActivity.this, MethodActivity.class));
        // Closing this screen removes it from the back stack, and the edits are not saved.
        finish();
    }

    // Инициализация экрана
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Находим элементы на форме
        inputText = findViewById(R.id.InputTest);
        // handleSharedText appends to this text, so it must run after setText.
        listStore = new ListStore(this);
        inputText.setText(listStore.getText());
        // Загружаем настройки приложения
        prefs = getSharedPreferences("InMemory", Context.MODE_PRIVATE);
        // The baseUrl field initialiser has already run, so its declared value is the fallback
        // when no "sync.url" is stored.
        baseUrl = prefs.getString("sync.url", baseUrl);
        // The font size setting defaults to 1 when unset, and SettingsActivity maps it to a text
        // size.
        inputText.setTextSize(SettingsActivity.getFontSize(prefs.getInt("settings_font_size", 1)));
        Toolbar myChildToolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(myChildToolbar);
        // The toolbar was just set as the action bar, so getSupportActionBar returns it here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Подгружаем список с сервера (если надо)
        loadList();
        // Проверяем, передали ли текст из другого приложения
        handleSharedText();

        /* google ads */
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // Заранее загружаем рекламу
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading starts now so the ad can be ready when save calls maybeShowAd, which skips it
        // while it is not loaded.
        interstitialAd.loadAd(adRequest);
        // Слушатель событий рекламы
        interstitialAd.setAdListener(new AdEventListener(this));
        // Создаем гейт
        adGate = new AdGate(this);
    }

    // Раздуваем меню с общими настройками
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    // Обработка нажатий в общем меню
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to stop further dispatch; other ids go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home: // Кнопка "Назад"
                // Закрываем это активити и запускаем корневое
                startActivity(new Intent(MainActivity.this, MethodActivity.class));
                finish();
                return true;
            case R.id.action_voice: // Нажатие на кнопку голосового ввода
                startVoiceInput();
                return true;
            case R.id.action_sort: // Нажатие на кнопку сортировки списка
                // Sorting changes only the field; nothing is stored until save.
                inputText.setText(sortLines(inputText.getText().toString()));
                return true;
            case R.id.action_save: // Нажатие на "Сохранить"
                // maybeShowAd(1.0) shows the interstitial whenever its gate and load checks pass.
                saveAndOpen();
                maybeShowAd(1.0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Загружаем список с сервера, если он синхронизируется
    public void loadList() {
        // An empty list mask marks a list kept only on the device, so there is nothing to fetch.
        // The URL carries get=1, the list mask and the stored sync mask. When no sync mask is
        // saved, the literal text "null" is sent.
        if (listStore.getListMask().equals("")) return;
        String url = baseUrl + "?get=1&listmask=" + listStore.getListMask() + "&permissionmask=" + prefs.getString("sync.mask", "null");
        new LoadListTask(this).execute(url);
    }
    /**
     * This is the default endpoint; onCreate replaces it with the "sync.url" preference when one
     * is stored.
     */
    private String baseUrl = "https://lists.example/api/shoppinglists/";

    // Обработка голосового ввода
    public void startVoiceInput() {
        // Логируем событие
        EventLogger.logEvent("open_bulk_speech", this);

        // isSpeechAvailable shows its own toast when no recognizer exists, so this returns without
        // another message.
        if (!isSpeechAvailable()) return;

        // With no network, or when starting the recognizer throws ActivityNotFoundException,
        // control falls through to the internet toast below.
        if (isNetworkAvailable()) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Код системного языка
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toString());
            // Только один вариант фразы
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_welcome));
            try {
                startActivityForResult(intent, 1234);
                return;
            } catch (ActivityNotFoundException ignored) {
                // пользователю выдастся сообщение ниже
            }
        }

        Toast.makeText(getApplicationContext(), getString(R.string.inet), Toast.LENGTH_LONG).show();
    }

    // Сохраняем список и возвращаемся к спискам
    public void saveAndOpen() {
        // uploadList runs before the branch. For a list without a mask it saves on the device and
        // calls finish, and when fromShare is false MethodActivity is still started afterwards.
        uploadList();

        if (!fromShare)
            // Открываем главный экран
            startActivity(new Intent(this, MethodActivity.class));
        else {
            // Логируем событие
            EventLogger.logEvent("get_incoming_data", this);

            Toast.makeText(getApplicationContext(), getString(R.string.toast_save_list), Toast.LENGTH_SHORT).show();
        }
    }

    // Выгрузка списка на сервер
    public void uploadList() {
        // Если список не синхронизируется, сохраняем его локально
        if (listStore.getListMask().equals("")) {
            // Only one leading newline is removed, such as the one handleSharedText or voice input
            // adds to an empty list. "\n\nx" becomes "\nx".
            listStore.setText(inputText.getText().toString().replaceAll("^\n", ""));
            finish();
            return;
        }

        // Заменяем переносы строки спец.символом
        String textToUp = inputText.getText().toString().replace("\n", "(8enter)");
        String listMaskToUp = listStore.getListMask();

        // Загружаем список на сервер
        UploadListTask uploadTask = new UploadListTask(this);
        // Формируем нужную для загрузки ссылку, кодируя текст для url
        String url = null;
        try {
            // Newlines become "(8enter)", the marker the sync tasks turn back into newlines, and
            // URLEncoder then escapes the parentheses. Example: "milk\nbread" is sent as
            // milk%288enter%29bread. The list mask and sync mask are appended without encoding.
            url = baseUrl + "?update=1&listmask=" + listMaskToUp + "&text=" + URLEncoder.encode(textToUp, "UTF-8") + "&permissionmask=" + prefs.getString("sync.mask", "null");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        uploadTask.execute(url);
    }

    // Поддерживается ли голосовой ввод?
    public boolean isSpeechAvailable() {
        // Counts the activities that can handle the speech recognition intent; zero means none is
        // installed, and the user is told so here.
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.notsupport), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    // Проверка подключения к Интернету
    public boolean isNetworkAvailable() {
        // All three checks must pass; a null active network means no connection at all.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }
}
