/*
 * Wraps the app's default SharedPreferences in one shared instance and stores a single flag for
 * whether the blacklist has been initialized. The flag reads false until it is set, and no method
 * here clears it.
 */
package com.solritra.murglar.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;

public class PreferenceUtil {

    public static final String INITIALIZED_BLACKLIST = "initialized_blacklist";
    private static PreferenceUtil sInstance;
    private final SharedPreferences mPreferences;

    private PreferenceUtil(@NonNull final Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Built once from the application context, so the instance does not hold an activity and later
     * calls ignore the context they pass.
     */
    public static PreferenceUtil getInstance(@NonNull final Context context) {
        if (sInstance == null) {
            sInstance = new PreferenceUtil(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setInitializedBlacklist() {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(INITIALIZED_BLACKLIST, true);
        // apply writes to disk in the background, but initializedBlacklist sees true right away.
        editor.apply();
    }

    public final boolean initializedBlacklist() {
        return mPreferences.getBoolean(INITIALIZED_BLACKLIST, false);
    }
}
