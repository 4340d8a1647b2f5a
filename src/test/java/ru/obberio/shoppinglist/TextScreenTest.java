package ru.obberio.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.app.Activity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The text screen of a list kept on this device only. */
@RunWith(RobolectricTestRunner.class)
public class TextScreenTest {
    final Context app = RuntimeEnvironment.getApplication();
    final ListStore store = new ListStore(app);

    MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String field(MainActivity activity) {
        return activity.inputText.getText().toString();
    }

    static void assertOpensListScreen(Activity activity) {
        assertEquals(MethodActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editAsTextSavesAndReturnsToListScreen() {
        store.setText("milk\nbread");
        MethodActivity list = Robolectric.buildActivity(MethodActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_edit);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertTrue(list.isFinishing());

        MainActivity text = open(edit);
        assertEquals("milk\nbread", field(text));
        text.inputText.setText("\neggs\ntea");
        shadowOf(text).clickMenuItem(R.id.action_save);
        assertEquals("eggs\ntea", store.getText());
        assertOpensListScreen(text);
        list = Robolectric.buildActivity(MethodActivity.class).setup().get();
        assertEquals("tea", ((CheckBox) ((LinearLayout) list.findViewById(R.id.list_items)).getChildAt(1)).getText().toString());

        text = open(edit);
        shadowOf(text).clickMenuItem(android.R.id.home);
        assertOpensListScreen(text);
        text = open(edit);
        text.onBackPressed();
        assertOpensListScreen(text);
    }

    @Test
    public void sortOrdersLinesCaseSensitive() {
        store.setText("bread\napple\nTea");
        MainActivity text = open(new Intent(app, MainActivity.class));
        shadowOf(text).clickMenuItem(R.id.action_sort);

        assertEquals("Tea\napple\nbread\n", field(text));
        assertEquals(app.getString(R.string.toast_sorted_list), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voiceInputAddsSplitLinesOrSaysNotSupported() {
        store.setText("milk");
        MainActivity text = open(new Intent(app, MainActivity.class));
        shadowOf(text).clickMenuItem(R.id.action_voice);
        assertEquals(app.getString(R.string.notsupport), ShadowToast.getTextOfLatestToast());

        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(speech, new ResolveInfo());
        shadowOf(text).clickMenuItem(R.id.action_voice);
        Intent asked = shadowOf(text).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("eggs and bread")));
        shadowOf(text).receiveResult(asked, Activity.RESULT_OK, result);

        assertEquals("milk\neggs\nbread", field(text));
    }

    @Test
    public void sharedTextIsAppendedAndSavedInPlace() {
        store.setText("milk");
        MainActivity text = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "eggs"));
        assertEquals("milk\neggs", field(text));

        shadowOf(text).clickMenuItem(R.id.action_save);
        assertEquals("milk\neggs", store.getText());
        assertEquals(app.getString(R.string.toast_save_list), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(text).getNextStartedActivity());
    }
}
