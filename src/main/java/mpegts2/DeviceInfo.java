package mpegts2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.solritra.murglar.common.app.MurglarApplication;

import java.util.Locale;

/**
 * The app's language and its strings: wraps contexts in the chosen language and reads string
 * resources with the application context.
 */
public final class DeviceInfo {
    private static final String KEY_LANGUAGE = "language";
    // An empty code follows the system language.
    private static final String[] LANGUAGE_CODES = {"", "en", "ru"};
    private static final String[] LANGUAGE_NAMES = {"System", "English", "Русский"};

    private DeviceInfo() {
    }

    /**
     * Formats only when arguments are given, so a string without them keeps any '%' as it is.
     */
    public static String getString(int resId, Object... formatArgs) {
        Context context = MurglarApplication.getContext();
        return formatArgs.length == 0 ? context.getString(resId) : context.getString(resId, formatArgs);
    }

    public static String getFormattedString(int resId, Object... args) {
        return MurglarApplication.getContext().getString(resId, args);
    }

    public static Context wrapContext(Context base) {
        String language = getLanguage(PreferenceManager.getDefaultSharedPreferences(base));
        if (language.isEmpty()) {
            return base;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }

    public static String getLanguage() {
        return getLanguage(PreferenceManager.getDefaultSharedPreferences(MurglarApplication.getContext()));
    }

    private static String getLanguage(SharedPreferences preferences) {
        return preferences.getString(KEY_LANGUAGE, "");
    }

    /**
     * Stored at once (commit), because a language change is followed by a restart of the process.
     */
    public static void setLanguage(String language) {
        PreferenceManager.getDefaultSharedPreferences(MurglarApplication.getContext())
                .edit().putString(KEY_LANGUAGE, language).commit();
    }

    public static boolean isRussianLocale() {
        return "ru".equals(Locale.getDefault().getLanguage());
    }

    public static String[] getLanguageNames() {
        return LANGUAGE_NAMES.clone();
    }

    public static String[] getLanguageCodes() {
        return LANGUAGE_CODES.clone();
    }

    public static String describe() {
        return Locale.getDefault().toString();
    }
}
