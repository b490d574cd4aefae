// Stand-in for Firebase Remote Config (an outside service). It holds the defaults the app sets and
// serves the values a run puts in it (setServerValues) in place of the service's: a fetch takes
// them, activateFetched makes them the ones getString reads.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> server = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * What the service holds from now on; a run puts its values here.
     */
    public synchronized void setServerValues(Map<String, String> values) {
        server.clear();
        server.putAll(values);
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        fetched.clear();
        fetched.putAll(server);
        return Task.forResult(null);
    }

    public synchronized boolean activateFetched() {
        active.clear();
        active.putAll(fetched);
        return !fetched.isEmpty();
    }

    /**
     * The active value, else the default, else "" (as the service answers for an unknown key).
     */
    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }
}
