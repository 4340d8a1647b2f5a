/*
 * Keeps two times in the shared preferences file: the first run, written once by the constructor,
 * and the last shown ad, written by isAllowed.
 */
package ru.obberio.shoppinglist;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Decides when an ad may be shown: never during the first day after the first run, and at most
 * one in 3 minutes.
 */
class AdGate {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final long PAUSE = 3 * 60 * 1000L;
    private final SharedPreferences prefs;

    AdGate(Context context) {
        prefs = context.getSharedPreferences("InMemory", Context.MODE_PRIVATE);
        // Запоминаем время первого запуска
        if (!prefs.contains("ad.first_run")) prefs.edit().putLong("ad.first_run", System.currentTimeMillis()).apply();
    }

    boolean isBlocked() {
        // Right after the first construction the age is about 0 ms, under the 86400000 ms day, so
        // ads stay blocked.
        return System.currentTimeMillis() - prefs.getLong("ad.first_run", 0) < DAY;
    }

    // Пропускает рекламу и запоминает время, если после прошлой прошло 3 минуты
    boolean isAllowed() {
        long now = System.currentTimeMillis();
        // A missing last_shown counts as 0, so the first ad passes. Against the 180000 ms pause,
        // 181000 ms after the last ad passes and 179000 ms does not.
        if (now - prefs.getLong("ad.last_shown", 0) < PAUSE) return false;
        prefs.edit().putLong("ad.last_shown", now).apply();
        return true;
    }
}
