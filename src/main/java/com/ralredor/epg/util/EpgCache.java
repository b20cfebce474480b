package com.ralredor.epg.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The providers' store of one day's JSON text per channel key and date.
 */
public class EpgCache {
    private static final String PREFS_NAME = "epg_cache";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored text, or "" when the day is not stored.
     */
    public static String get(Context context, String key, String date) {
        // The stored key is the key and date joined by "_", e.g. "cctv1_20261212".
        return prefs(context).getString(key + "_" + date, "");
    }

    public static void put(Context context, String text, String key, String date) {
        // apply writes to disk later, but a get right after this already sees the text.
        prefs(context).edit().putString(key + "_" + date, text).apply();
    }
}
