package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solritra.murglar.common.app.MurglarApplication;

import java.io.File;

/**
 * The app's settings, stored in the default shared preferences under the keys of the settings
 * screen.
 */
public final class Prefs {
    private Prefs() {
    }

    private static SharedPreferences get() {
        return PreferenceManager.getDefaultSharedPreferences(MurglarApplication.getContext());
    }

    private static void put(String key, boolean value) {
        get().edit().putBoolean(key, value).apply();
    }

    public static boolean isUseSystemEqualizer() {
        return get().getBoolean("use_system_equalizer", false);
    }

    public static void setUseSystemEqualizer(boolean value) {
        put("use_system_equalizer", value);
    }

    public static boolean isPauseOnAudioFocusChange() {
        return get().getBoolean("pause_on_audiofocus_change", true);
    }

    public static void setPauseOnAudioFocusChange(boolean value) {
        put("pause_on_audiofocus_change", value);
    }

    public static boolean isPlayAfterSpeakerAudioFocusChange() {
        return get().getBoolean("play_after_speaker_audiofocus_change", false);
    }

    public static void setPlayAfterSpeakerAudioFocusChange(boolean value) {
        put("play_after_speaker_audiofocus_change", value);
    }

    public static boolean isPlayAfterHeadsetAudioFocusChange() {
        return get().getBoolean("play_after_headset_audiofocus_change", true);
    }

    public static void setPlayAfterHeadsetAudioFocusChange(boolean value) {
        put("play_after_headset_audiofocus_change", value);
    }

    public static boolean isPauseOnHeadsetDisconnect() {
        return get().getBoolean("pause_on_headset_disconnect", true);
    }

    public static void setPauseOnHeadsetDisconnect(boolean value) {
        put("pause_on_headset_disconnect", value);
    }

    public static boolean isShowArtOnLockscreen() {
        return get().getBoolean("show_art_on_lockscreen", true);
    }

    public static void setShowArtOnLockscreen(boolean value) {
        put("show_art_on_lockscreen", value);
    }

    public static boolean isProxyEnabled() {
        return get().getBoolean("enable_proxy", false);
    }

    public static void setProxyEnabled(boolean value) {
        put("enable_proxy", value);
    }

    /**
     * What SoundCloud's host names are put after: "https://" for the real service, or a local
     * stand-in's address such as "http://localhost:8089/".
     */
    public static String getSoundCloudBaseUrl() {
        return get().getString("sc_base_url", "https://");
    }

    public static void setSoundCloudBaseUrl(String baseUrl) {
        get().edit().putString("sc_base_url", baseUrl).apply();
    }

    /**
     * The identifier of the drawer entry opened at start (the list preference stores it as text),
     * or -1 where none was chosen.
     */
    public static long getDefaultFragment() {
        return Long.parseLong(get().getString("default_fragment", "-1"));
    }

    /**
     * Defaults to the "cache" folder of the app's external files directory, or of its internal one
     * where there is no external storage.
     */
    public static String getCachePath() {
        String path = get().getString("cache_path", null);
        if (path == null) {
            Context context = MurglarApplication.getContext();
            File base = context.getExternalFilesDir(null);
            path = (base != null ? base : context.getFilesDir()).getPath() + "/cache";
        }
        return path;
    }

    /**
     * Stored at once (commit), because a new cache path is followed by a restart of the process.
     */
    public static void setCachePath(String path) {
        get().edit().putString("cache_path", path).commit();
    }

    /**
     * What VkApi puts before each real host and path: "https://" reaches VK itself, and e.g.
     * "http://localhost:8089/" a local stand-in that serves each host under its name.
     */
    public static String getVkBaseUrl() {
        return get().getString("vk_base_url", "https://");
    }

    public static void setVkBaseUrl(String baseUrl) {
        get().edit().putString("vk_base_url", baseUrl).apply();
    }
}
