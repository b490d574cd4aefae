/*
 * Starts the application process and holds the shared objects the rest of the app reads through
 * static getters. onCreate sets the static instance first, so those getters only work once it has
 * run. It then wraps the uncaught-exception handler, registers the settings screens, builds the
 * music provider, track cache and cache data source factory, creates the session manager and
 * finishes library setup. The crash handler reports through Crashlytics and always passes the
 * crash on to the handler that was installed before it.
 */
package com.solritra.murglar.common.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import app.auth.SessionManager;
import app.cache.CacheDataSourceFactory;
import app.cache.TrackCache;
import app.config.AppConfig;
import app.player.MusicProvider;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.AppUtils;
import com.solritra.murglar.common.library.DeezerApi;
import com.solritra.murglar.common.library.VkApi;
import com.solritra.murglar.common.library.YandexMusicApi;
import com.ftinc.scoop.Scoop;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.FirebaseDatabase;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.koushikdutta.ion.Ion;

import java.io.File;

import mpegts2.AppInit;
import mpegts2.DeviceInfo;
import mpegts2.SystemUtils;

public class MurglarApplication extends MultiDexApplication {

    /**
     * Set once in onCreate and never cleared; every static getter in this class reads through it.
     */
    private static MurglarApplication instance;

    public static Context getContext() {
        return getInstance().getApplicationContext();
    }

    /**
     * Returns null until onCreate has run, so getContext and the other static getters throw a
     * NullPointerException if called earlier.
     */
    public static MurglarApplication getInstance() {
        return instance;
    }

    private MusicProvider musicProvider;
    private TrackCache musicCache;
    private CacheDataSourceFactory cacheDataSourceFactory;
    /**
     * The handler that was installed before ours; the crash handler chains to it so the platform's
     * own crash handling still runs.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private SessionManager sessionManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other setup so code started from the steps below can already use
        // getInstance and getContext.
        instance = this;

        // Installed before the rest of the setup, so a crash in any later step of onCreate is
        // reported too.
        setupDefaultExceptionHandler();

        AppInit.init();

        setupUi();

        setupMusicInfrastructure();

        sessionManager = new SessionManager(this);

        AndroidThreeTen.init(this);

        Ion.getDefault(this).configure().setGson(SystemUtils.createGson());

        // Notification channels exist only from API 26 (Android O); older versions post
        // notifications without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }
        if (AppConfig.isDebug()) {
            SystemUtils.setDebug(true);
        }
        // Firebase only accepts this call before the database instance is used in any other way,
        // so none of the steps above may touch it.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
    }

    private void createNotificationChannels() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification service there is nowhere to register channels, so none are created.
        if (notificationManager == null) return;

        // Creating a channel whose id already exists only updates its name, so running this on
        // every start keeps the settings the user changed; IMPORTANCE_LOW posts without sound.
        notificationManager.createNotificationChannel(new NotificationChannel(
                "com.solritra.murglar.MUSIC_NOTIFICATION",
                getString(R.string.music_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW));

        notificationManager.createNotificationChannel(new NotificationChannel(
                "com.solritra.murglar.SAVER_NOTIFICATION",
                getString(R.string.saver_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW));
    }

    private void setupDefaultExceptionHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
                // For a VerifyError the versions of the three APIs are attached as one key, for
                // example "v:'a', y:'b', d:'c'".
                if (e instanceof VerifyError) {
                    crash.setCustomKey("VerifyError", String.format("v:'%s', y:'%s', d:'%s'",
                            VkApi.getVersion(),
                            YandexMusicApi.getVersion(),
                            DeezerApi.getVersion()));
                }

                // Every buffered line is written out through AppUtils.writeLog before anything is
                // sent to Crashlytics.
                for (String line : AppUtils.logLines) {
                    AppUtils.writeLog(this, line);
                }
                // When the buffer is empty nothing goes to Crashlytics, but the finally block
                // still hands the crash to the previous handler.
                if (AppUtils.logLines.size() > 0) {
                    crash.log(AppUtils.logLines.get(AppUtils.logLines.size() - 1));
                    crash.recordException(e);
                }
            } catch (Exception ignored) {
                // A failure while reporting must not stop the previous handler from running
            } finally {
                // Always hand the crash over to the previously installed handler
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                }
            }
        });
    }

    private void setupMusicInfrastructure() {
        musicProvider = new MusicProvider();
        // With NoOpCacheEvictor the evictor removes nothing, so cached tracks stay in the cache
        // directory.
        musicCache = new TrackCache(new File(AppConfig.getCacheDirPath()), new NoOpCacheEvictor(), this);
        cacheDataSourceFactory = new CacheDataSourceFactory(musicCache);
    }

    private void setupUi() {
        // Registers fifteen entries, each a settings string paired with an xml resource, all bound
        // to the default shared preferences; only the first one passes the extra true flag.
        Scoop.waffleCone().addFlavor(getString(R.string.main_settings_ui), R.xml.preferences_ui, true)
                .addFlavor(getString(R.string.main_settings_security), R.xml.preferences_security)
                .addFlavor(getString(R.string.main_settings_playlists), R.xml.preferences_playlists)
                .addFlavor(getString(R.string.main_settings_content), R.xml.preferences_content)
                .addFlavor(getString(R.string.main_settings_playback), R.xml.preferences_playback)
                .addFlavor(getString(R.string.main_settings_save), R.xml.preferences_save)
                .addFlavor(getString(R.string.main_settings_actions), R.xml.preferences_actions)
                .addFlavor(getString(R.string.main_settings_appearance), R.xml.preferences_appearance)
                .addFlavor(getString(R.string.main_settings_last_fm), R.xml.preferences_last_fm)
                .addFlavor(getString(R.string.main_settings_sources), R.xml.preferences_sources)
                .addFlavor(getString(R.string.main_settings_notifications), R.xml.preferences_notifications)
                .addFlavor(getString(R.string.main_settings_ignored_artists), R.xml.preferences_ignored_artists)
                .addFlavor(getString(R.string.main_settings_ignored_titles), R.xml.preferences_ignored_titles)
                .addFlavor(getString(R.string.main_settings_others), R.xml.preferences_others)
                .addFlavor(getString(R.string.main_settings_debug), R.xml.preferences_debug)
                .setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this)).initialize();

        // Lets AppCompat load vector drawables from resources on platform versions without native
        // vector support.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate, so every context call of the application goes through the
        // context returned by DeviceInfo.wrapContext.
        super.attachBaseContext(DeviceInfo.wrapContext(base));
    }

    public static MusicProvider getMusicProvider() {
        return getInstance().musicProvider;
    }

    public static TrackCache getMusicCache() {
        return getInstance().musicCache;
    }

    public static CacheDataSourceFactory getCacheDataSourceFactory() {
        return getInstance().cacheDataSourceFactory;
    }

    public static SessionManager getSessionManager() {
        return getInstance().sessionManager;
    }
}
