/*
 * Runs the list screen and the text screen against an HTTP server process started once for the
 * class on a free loopback port, with sync.url pointed at it before each test. Tests seed the
 * server through server(), open a screen with a given mask and text, act, apply task results with
 * idle(), then compare ListStore, toasts and the server copy read back through serverText. Failure
 * paths swap in single-answer servers from answering(), or stop and restart the process.
 */
package ru.obberio.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Sync with the list server stand-in (stubs/server), started here on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Chosen once per class and reused when the server restarts, so the app's URL stays valid.
     */
    static int port;
    static Process server;

    final Context app = RuntimeEnvironment.getApplication();
    final ListStore store = new ListStore(app);

    static void startServer() throws Exception {
        // Runs the server source file with the same Java that runs the tests and passes it the
        // port; its output goes to the test output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ListServer.java", String.valueOf(port)).inheritIO().start();
        // Polls up to 300 times at 100 ms, about 30 s in all, and returns as soon as a connection
        // succeeds.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the list server did not start");
    }

    static void stopServer() throws Exception {
        // Waits for the process to exit so the port is free before a restart.
        server.destroy();
        server.waitFor();
    }

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 asks the system for a free port, which is read and released at once for the
        // server process to take.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        startServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        stopServer();
    }

    @Before
    public void pointAppAtServer() {
        // Runs before each test; answering and the progress test later point the app elsewhere.
        app.getSharedPreferences("InMemory", 0).edit().putString("sync.url", "http://127.0.0.1:" + port + "/api/shoppinglists/").apply();
        // Фоновая работа задач идет сразу в execute, ответы приходят при idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static String server(String query) throws IOException {
        // Talks to the server's root directly. permissionmask=null matches the app's default
        // sync.mask, so the test and the app see the same lists.
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/?" + query + "&permissionmask=null").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String serverText(String mask) throws IOException {
        // Returns the raw JSON answer, so tests compare the server copy with newlines written as
        // (8enter).
        return server("get=1&listmask=" + mask);
    }

    // Сервер, который на любой запрос отвечает одним и тем же телом; приложение смотрит на него
    HttpServer answering(String body) throws IOException {
        // Port 0 on loopback gives a free port; the caller must stop this server.
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the string length.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fake.start();
        // Replaces the URL set in pointAppAtServer for the rest of the test.
        app.getSharedPreferences("InMemory", 0).edit().putString("sync.url", "http://127.0.0.1:" + fake.getAddress().getPort() + "/").apply();
        return fake;
    }

    static void idle() {
        // Runs the main looper's queued work, which is where task results land under the inline
        // executor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    MethodActivity open(String mask, String text) {
        // Text and mask are stored before the build so that onCreate's retrySync already syncs the
        // given list; idle applies its result.
        store.setText(text);
        store.setListMask(mask);
        MethodActivity activity = Robolectric.buildActivity(MethodActivity.class).setup().get();
        idle();
        return activity;
    }

    static int items(MethodActivity activity) {
        return ((LinearLayout) activity.findViewById(R.id.list_items)).getChildCount();
    }

    @Test
    public void shareUploadsListUnderNewCode() throws IOException {
        MethodActivity activity = open("", "milk\nbread");
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // An empty code is refused before any request is made.
        ListScreenTest.clickOk("");
        assertEquals(app.getString(R.string.warning_text_empty), ShadowToast.getTextOfLatestToast());

        ListScreenTest.clickOk("share1");
        idle();
        // A new code yields status 107, shown as sync_created, and the code becomes the mask.
        assertEquals(app.getString(R.string.sync_created), ShadowToast.getTextOfLatestToast());
        assertEquals("share1", store.getListMask());
        // The server keeps the two lines joined by (8enter).
        assertEquals("{\"status\":\"ok\",\"text\":\"milk(8enter)bread\"}", serverText("share1"));
    }

    @Test
    public void failedSyncIsReportedAndKeepsChanges() throws IOException {
        // "<html>" is not JSON, and the test expects the general sync error for it.
        HttpServer garbled = answering("<html>");
        MethodActivity activity = open("", "milk");
        shadowOf(activity).clickMenuItem(R.id.action_share);
        ListScreenTest.clickOk("share2");
        idle();
        assertEquals(app.getString(R.string.sync_error), ShadowToast.getTextOfLatestToast());
        // With this server stopped, sync.url still points at its port, so the next share cannot
        // connect and shows the internet message; the mask stays empty after both failures.
        garbled.stop(0);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        ListScreenTest.clickOk("share2");
        idle();
        assertEquals(app.getString(R.string.inet), ShadowToast.getTextOfLatestToast());
        assertEquals("", store.getListMask());

        HttpServer refusing = answering("{\"status\":\"100\"}");
        // editText marks a change before open, whose setText leaves the mark, so onCreate's
        // retrySync uploads. Status 100 refuses the upload, so the mark stays and the general
        // error is shown.
        store.editText("milk(done)");
        open("refuse1", "milk(done)");
        assertTrue(store.hasChanges());
        assertEquals(app.getString(R.string.sync_error), ShadowToast.getTextOfLatestToast());
        refusing.stop(0);
    }

    @Test
    public void joinReplacesListWithServerCopy() throws IOException {
        // Seeds the server copy under join1 before the screen opens.
        server("update=1&listmask=join1&text=eggs(8enter)tea");
        MethodActivity activity = open("", "milk");
        shadowOf(activity).clickMenuItem(R.id.action_join);
        ListScreenTest.clickOk("nolist");
        idle();
        // An unknown code gives sync_not_found and keeps the local mask and text.
        assertEquals(app.getString(R.string.sync_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals("", store.getListMask());
        assertEquals("milk", store.getText());

        shadowOf(activity).clickMenuItem(R.id.action_join);
        ListScreenTest.clickOk("join1");
        idle();
        assertEquals("join1", store.getListMask());
        // Joining replaces the local text with the server copy, newlines restored, and builds two
        // boxes.
        assertEquals("eggs\ntea", store.getText());
        assertEquals(2, items(activity));
    }

    @Test
    public void syncedListIsFetchedAndItsEditsReachServer() throws IOException {
        server("update=1&listmask=fetch1&text=milk(8enter)bread");
        // The local "old" has no pending change, so opening fetches the server copy and replaces
        // it.
        MethodActivity activity = open("fetch1", "old");
        assertEquals("milk\nbread", store.getText());
        assertEquals(2, items(activity));

        // Box 1 is "bread", and checking it is sent at once.
        ListScreenTest.box(activity, 1).performClick();
        idle();
        assertEquals("{\"status\":\"ok\",\"text\":\"milk(8enter)bread(done)\"}", serverText("fetch1"));
        // Menu item 2 deletes "milk"; after the upload no change is pending.
        new ItemMenuListener((ItemLongClickListener) shadowOf(ListScreenTest.box(activity, 0)).getOnLongClickListener()).onMenuItemClick(new RoboMenuItem(2));
        idle();
        assertEquals("{\"status\":\"ok\",\"text\":\"bread(done)\"}", serverText("fetch1"));
        assertFalse(store.hasChanges());
    }

    @Test
    public void addedItemFollowsServerCopy() throws IOException {
        server("update=1&listmask=add1&text=milk");
        MethodActivity activity = open("add1", "");
        // The server copy changes after the screen has loaded "milk", so the local copy is now
        // stale.
        server("update=1&listmask=add1&text=milk(8enter)tea");

        shadowOf(activity).clickMenuItem(R.id.action_add);
        ListScreenTest.clickOk("eggs");
        idle();
        // The added item lands after the fresh server copy rather than after the stale local one,
        // both here and on the server.
        assertEquals("milk\ntea\neggs", store.getText());
        assertEquals("{\"status\":\"ok\",\"text\":\"milk(8enter)tea(8enter)eggs\"}", serverText("add1"));
    }

    @Test
    public void uncheckAllStripsMarksFromServerCopy() throws IOException {
        server("update=1&listmask=uncheck1&text=milk(done)(8enter)tea(done)");
        // Opening with an empty local text fetches the marked copy first.
        MethodActivity activity = open("uncheck1", "");

        shadowOf(activity).clickMenuItem(R.id.action_uncheck);
        idle();
        // Both marks are removed locally and on the server.
        assertEquals("milk\ntea", store.getText());
        assertEquals("{\"status\":\"ok\",\"text\":\"milk(8enter)tea\"}", serverText("uncheck1"));
    }

    @Test
    public void editWaitsOfflineAndIsSentOnRetry() throws Exception {
        // With no server running, the opening fetch fails and shows the internet message;
        // resetStatus then also starts the retry timer.
        stopServer();
        MethodActivity activity = open("offline1", "milk");
        assertEquals(app.getString(R.string.inet), ShadowToast.getTextOfLatestToast());
        ListScreenTest.box(activity, 0).performClick();
        idle();
        // The check edit cannot be sent, so it stays marked.
        assertTrue(store.hasChanges());

        // The server restarts on the same port, and advancing the main looper ten seconds lets the
        // retry send the pending edit.
        startServer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(store.hasChanges());
        assertEquals("{\"status\":\"ok\",\"text\":\"milk(done)\"}", serverText("offline1"));
    }

    @Test
    public void textScreenLoadsAndUploadsSyncedList() throws IOException {
        server("update=1&listmask=text1&text=milk(8enter)tea");
        store.setText("milk");
        store.setListMask("text1");
        // The text screen opens with a share of "jam" while the list mask is text1.
        MainActivity text = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "jam")).setup().get();
        idle();
        // Stored "milk" is replaced by the fetched "milk\ntea", and the shared "\njam" stays after
        // it.
        assertEquals("milk\ntea\njam", text.inputText.getText().toString());

        shadowOf(text).clickMenuItem(R.id.action_save);
        idle();
        // Saving uploads the field, clears the change mark and finishes the screen.
        assertTrue(text.isFinishing());
        assertFalse(store.hasChanges());
        assertEquals("{\"status\":\"ok\",\"text\":\"milk(8enter)tea(8enter)jam\"}", serverText("text1"));
        // A fresh list screen with an empty local text fetches the three uploaded lines.
        assertEquals(3, items(open("text1", "")));
    }

    @Test
    public void progressShowsWhileTaskTakesLongerThanItsWait() throws Exception {
        // Real background threads let the task block on the socket while the test drives the main
        // looper by hand.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // A socket that accepts connections but never answers on its own; a backlog of 1 is enough
        // for the single request.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            app.getSharedPreferences("InMemory", 0).edit().putString("sync.url", "http://127.0.0.1:" + silent.getLocalPort() + "/").apply();
            store.setListMask("wait1");
            // accept gives up after 10 s instead of hanging if the app never connects.
            silent.setSoTimeout(10000);
            Robolectric.buildActivity(MethodActivity.class).setup();
            ProgressDialog dialog;
            // Returns once the opening fetch has connected, so the task is now waiting for its
            // answer.
            try (Socket answer = silent.accept()) {
                idle();
                // No progress dialog is up yet; a null latest dialog also fails the instanceof
                // check.
                assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

                // One second of looper time passes the wait, so the progress dialog now shows the
                // loading text.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                assertEquals(app.getString(R.string.sync_loading), shadowOf(dialog).getMessage());

                // An HTTP/1.0 answer without a length ends when the socket closes at the end of
                // this block.
                answer.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{\"status\":\"ok\",\"text\":\"milk\"}".getBytes(StandardCharsets.UTF_8));
            }
            // Polls up to 50 times at 100 ms, running the looper each time, until onPostExecute
            // has dismissed the dialog.
            for (int i = 0; i < 50 && dialog.isShowing(); i++) {
                Thread.sleep(100);
                idle();
            }
            assertFalse(dialog.isShowing());
            // The answered text has been stored.
            assertEquals("milk", store.getText());
        }
    }
}
