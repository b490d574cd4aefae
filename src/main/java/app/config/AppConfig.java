package app.config;

import com.solritra.murglar.BuildConfig;

import prefs.Prefs;

/**
 * Build and storage settings read at start-up.
 */
public final class AppConfig {
    private AppConfig() {
    }

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    public static String getCacheDirPath() {
        return Prefs.getCachePath();
    }
}
