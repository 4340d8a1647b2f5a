/*
 * Drives the list screen under Robolectric without a list mask, so every action only changes the
 * stored text and the check boxes. Each test stores a text, builds the activity and acts through
 * the menu, dialogs or boxes, then checks ListStore and the boxes. The last test also walks
 * through the ad rules on this screen and on the text screen.
 */
package ru.obberio.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The list screen of a list kept on this device only. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same preferences file as the activity, so what is written here is what onCreate
     * reads.
     */
    final ListStore store = new ListStore(app);

    MethodActivity open(String text) {
        store.setText(text);
        // The text is stored before the build because onCreate's refreshList reads it; setup runs
        // create, start and resume.
        return Robolectric.buildActivity(MethodActivity.class).setup().get();
    }

    static CheckBox box(MethodActivity activity, int i) {
        // Index i counts boxes only, so skipped empty lines are not counted.
        return (CheckBox) ((LinearLayout) activity.findViewById(R.id.list_items)).getChildAt(i);
    }

    static Dialog clickOk(String text) {
        // Works on the latest dialog, so it must follow the click that opens one. The dialog is
        // returned so callers can check whether it stayed open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText2add)).setText(text);
        dialog.findViewById(R.id.button1ok).performClick();
        return dialog;
    }

    @Test
    public void showsStoredLinesAsCheckBoxes() {
        // The empty middle line gets no box, and "(done)" is stripped from the label and shown as
        // a check.
        MethodActivity activity = open("milk\n\nbread(done)");

        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.list_items)).getChildCount());
        assertEquals("milk", box(activity, 0).getText().toString());
        assertFalse(box(activity, 0).isChecked());
        assertEquals("bread", box(activity, 1).getText().toString());
        assertTrue(box(activity, 1).isChecked());
    }

    @Test
    public void addsItemFromMenuAndRefusesEmptyText() {
        MethodActivity activity = open("milk");
        shadowOf(activity).clickMenuItem(R.id.action_add);

        // An empty item keeps the dialog open and shows a warning; a real item closes it and is
        // appended as a new line and a new box.
        assertTrue(clickOk("").isShowing());
        assertEquals(app.getString(R.string.warning_text_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(clickOk("eggs").isShowing());
        assertEquals("milk\neggs", store.getText());
        assertEquals("eggs", box(activity, 1).getText().toString());
    }

    @Test
    public void checkAndUncheckToggleDoneMark() {
        MethodActivity activity = open("milk\nbread");

        // Clicking a box toggles the mark straight into the stored text.
        box(activity, 1).performClick();
        assertEquals("milk\nbread(done)", store.getText());
        box(activity, 1).performClick();
        assertEquals("milk\nbread", store.getText());
    }

    @Test
    public void longPressEditsAndDeletesItem() {
        MethodActivity activity = open("milk\nbread(done)");
        assertTrue(box(activity, 1).performLongClick());
        // The menu listener is built from the box's long-click listener; the steps below show that
        // item 1 edits and item 2 deletes.
        ItemMenuListener menu = new ItemMenuListener((ItemLongClickListener) shadowOf(box(activity, 1)).getOnLongClickListener());

        menu.onMenuItemClick(new RoboMenuItem(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The edit field shows the item without its mark.
        assertEquals("bread", ((EditText) dialog.findViewById(R.id.editText2add)).getText().toString());
        dialog.findViewById(R.id.button2cancle).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("milk\nbread(done)", store.getText());

        menu.onMenuItemClick(new RoboMenuItem(1));
        assertTrue(clickOk("").isShowing());
        assertEquals(app.getString(R.string.warning_text_empty), ShadowToast.getTextOfLatestToast());
        clickOk("rye bread");
        // The saved edit replaces the whole line, so the done mark goes too.
        assertEquals("milk\nrye bread", store.getText());

        new ItemMenuListener((ItemLongClickListener) shadowOf(box(activity, 0)).getOnLongClickListener()).onMenuItemClick(new RoboMenuItem(2));
        // Deleting the first item leaves one line and one box.
        assertEquals("rye bread", store.getText());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.list_items)).getChildCount());
    }

    @Test
    public void uncheckAllRemovesMarks() {
        MethodActivity activity = open("milk(done)\nbread\ntea(done)");
        shadowOf(activity).clickMenuItem(R.id.action_uncheck);

        // All marks are removed in one step, and the boxes are rebuilt unchecked.
        assertEquals("milk\nbread\ntea", store.getText());
        assertFalse(box(activity, 2).isChecked());
    }

    @Test
    public void adsWaitADayThenComeAtMostOnceInThreeMinutes() {
        MethodActivity activity = open("milk");
        // The activity's AdGate has just stored the first run, so the day-long block stops even
        // the app's own ad at chance 0.
        MethodActivity.maybeShowAd(activity, 0.0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Первый запуск был два дня назад
        app.getSharedPreferences("InMemory", 0).edit().putLong("ad.first_run", System.currentTimeMillis() - 2 * 86400000L).apply();
        MethodActivity.maybeShowAd(activity, 0.0);
        Intent ad = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyAdActivity.class.getName(), ad.getComponent().getClassName());
        MyAdActivity myAd = Robolectric.buildActivity(MyAdActivity.class, ad).setup().get();
        myAd.findViewById(R.id.my_ad_close).performClick();
        assertTrue(myAd.isFinishing());

        // Logs are cleared so that the later check sees only events from this point on.
        ShadowLog.clear();
        shadowOf(activity).clickMenuItem(R.id.action_add);
        clickOk("eggs");
        // Within the 3-minute pause, adding an item starts no ad and logs nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("EventLogger").isEmpty());

        // Через 3 минуты сохранение в текстовом экране показывает межстраничную рекламу
        app.getSharedPreferences("InMemory", 0).edit().putLong("ad.last_shown", System.currentTimeMillis() - 181000L).apply();
        MainActivity text = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(text).clickMenuItem(R.id.action_save);
        // The first EventLogger line after the clear comes from AdEventListener's open callback.
        assertEquals("ad_opened", ShadowLog.getLogsForTag("EventLogger").get(0).msg);
    }
}
