/*
 * Keeps a set of excluded folder paths in the default shared preferences. One instance is created
 * on the first getInstance call. Its constructor seeds the set only once, guarded by a flag in
 * PreferenceUtil. getPaths returns a new list copied from the stored set.
 */
package com.solritra.murglar.common.utils.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.solritra.murglar.common.utils.PreferenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Folders whose files are left out of the device's music. On first use it holds the system
 * folders for alarms, notifications and ringtones.
 */
public class BlacklistStore {
    private static final String KEY_PATHS = "blacklist_paths";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static BlacklistStore sInstance;
    private final SharedPreferences mPreferences;

    private BlacklistStore(@NonNull Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        PreferenceUtil preferenceUtil = PreferenceUtil.getInstance(context);
        // The flag lives apart from the set, so if the user empties the set later it is not seeded
        // again.
        if (!preferenceUtil.initializedBlacklist()) {
            Set<String> paths = new HashSet<>();
            for (String type : new String[]{Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_RINGTONES}) {
                // Absolute paths under external storage, for example the storage root plus
                // "/Alarms".
                paths.add(new File(Environment.getExternalStorageDirectory(), type).getAbsolutePath());
            }
            mPreferences.edit().putStringSet(KEY_PATHS, paths).apply();
            preferenceUtil.setInitializedBlacklist();
        }
    }

    /**
     * Synchronized so two threads calling at once cannot build two instances, which would seed
     * twice.
     */
    public static synchronized BlacklistStore getInstance(@NonNull Context context) {
        if (sInstance == null) {
            // The application context is kept, so no activity is held by this instance.
            sInstance = new BlacklistStore(context.getApplicationContext());
        }
        return sInstance;
    }

    public ArrayList<String> getPaths() {
        // The set from getStringSet must not be modified, so callers get their own list. Its order
        // follows the HashSet and is not fixed.
        return new ArrayList<>(mPreferences.getStringSet(KEY_PATHS, new HashSet<>()));
    }
}
