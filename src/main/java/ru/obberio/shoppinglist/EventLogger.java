/*
 * Logs the event name at info level under the tag EventLogger; the context is not used.
 */
package ru.obberio.shoppinglist;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's events to the Android log.
 */
class EventLogger {
    static void logEvent(String name, Context context) {
        Log.i("EventLogger", name);
    }
}
