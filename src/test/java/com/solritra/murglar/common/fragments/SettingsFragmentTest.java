/*
 * Walks the settings screen as a user reaches it. Each test starts the main activity, opens the
 * drawer, taps Settings, and steps into nested preference screens by key. It then clicks
 * preferences and dialogs and checks where the effect lands: stored values, saver and updater
 * state, cache state, started intents and system properties. Remote Config server values are
 * emptied before and after every test, so releases and news served by one test do not reach the
 * next. Every helper that navigates reads the activity field, which a test must set from start()
 * first, and the main looper is advanced by hand through idle() after each action.
 */
package com.solritra.murglar.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ftinc.scoop.ui.ScoopSettingsActivity;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solritra.murglar.AppRun;
import com.solritra.murglar.R;
import com.solritra.murglar.common.activities.MusicActivity;
import com.solritra.murglar.common.activities.SplashActivity;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.Saver;
import com.solritra.murglar.common.library.TestTracks;
import com.solritra.murglar.common.services.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.cache.TrackCacheManager;
import mpegts2.DeviceInfo;
import stubserver.StubServer;

/**
 * The settings screen as the user reaches it: from the drawer of the main screen, through its
 * nested screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Set by each test from start(); current(), openSettingsFromDrawer() and open() all read it.
     */
    private MusicActivity activity;

    @Before
    public void setUp() {
        // With nothing served, the updater sees no releases or news unless a test serves some.
        FirebaseRemoteConfig.getInstance().setServerValues(Collections.emptyMap());
    }

    @After
    public void tearDown() {
        FirebaseRemoteConfig.getInstance().setServerValues(Collections.emptyMap());
        // Puts the storage base back, so a storage host set during a test does not carry over.
        FirebaseStorage.getInstance().setBaseUrl("https://");
    }

    private static void idle() {
        // Runs the main looper's tasks due within one second of looper time, including short
        // delayed posts such as fragment transactions and start-up dialogs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private MusicActivity start() {
        // Each call builds a brand-new activity through create, start and resume. The tests use
        // this to stand for the app's next launch.
        MusicActivity started = Robolectric.buildActivity(MusicActivity.class).setup().get();
        idle();
        return started;
    }

    private SettingsFragment current() {
        // Whatever fragment the activity shows is cast; the cast throws if it is not a settings
        // screen.
        return (SettingsFragment) AppRun.shown(activity);
    }

    private SettingsFragment openSettingsFromDrawer() {
        DrawerLayout drawerLayout = activity.findViewById(R.id.material_drawer_layout);
        drawerLayout.openDrawer(activity.findViewById(R.id.material_drawer_slider_layout), false);
        idle();
        RecyclerView list = activity.findViewById(R.id.material_drawer_recycler_view);
        // Settings is the drawer's last item.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        // Only laid-out children can be searched, hence the scroll to the end first. A row is
        // clicked if any text inside it equals the Settings label. If none matches, nothing is
        // clicked and the title check below fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(activity.getString(R.string.settings))) {
                list.getChildAt(i).performClick();
            }
        }
        // The drawer closes with an animation, which does not run here.
        drawerLayout.closeDrawer(activity.findViewById(R.id.material_drawer_slider_layout), false);
        idle();
        // The activity title proves navigation happened, not just the click.
        assertEquals(activity.getString(R.string.settings), activity.getTitle().toString());
        return current();
    }

    private SettingsFragment open(SettingsFragment screen, String key) {
        // The key must name a preference on this screen that opens a nested screen. Otherwise
        // findPreference returns null and the click throws.
        screen.findPreference(key).performClick();
        idle();
        // A nested screen sets the activity title to its preference's title, which confirms it
        // opened.
        assertEquals(screen.findPreference(key).getTitle().toString(), activity.getTitle().toString());
        return current();
    }

    /**
     * Collects text depth-first, parent before children, from the view and all its descendants,
     * including TextView subclasses such as buttons.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static AlertDialog latestDialog() {
        // The cast throws if the last dialog shown is not an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idling after the positive button lets the work posted by its handler run before the test
     * checks the result.
     */
    private static void confirm() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The served release differs by version only. It is offered through URL with an empty APK
     * link, an SDK range of 17 to 100, and no forced update.
     */
    private static JsonObject release(int versionCode, String versionName, String changeLog) {
        JsonObject release = new JsonObject();
        release.addProperty("versionCode", versionCode);
        release.addProperty("versionName", versionName);
        release.addProperty("changeLogEn", changeLog);
        release.addProperty("updateSources", "URL");
        release.addProperty("apkUrl", "");
        release.addProperty("minSdk", 17);
        release.addProperty("maxSdk", 100);
        release.addProperty("forceUpdate", false);
        return release;
    }

    /**
     * Serves a one-item news array as its JSON string.
     */
    private static String news(String date, String text) {
        JsonObject item = new JsonObject();
        item.addProperty("date", date);
        item.addProperty("text", text);
        JsonArray news = new JsonArray();
        news.add(item);
        return news.toString();
    }

    /**
     * The language is stored and the app restarts from its launcher, whose contexts then
     * use it; the theme opens the Scoop picker; the start screen is one of the drawer's entries,
     * with its service's quality word, and the next start opens it.
     */
    @Test
    public void languageThemeAndStartScreen() {
        activity = start();
        SettingsFragment ui = open(openSettingsFromDrawer(), "screen_ui");

        ui.findPreference("theme").performClick();
        assertEquals(ScoopSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ListPreference startScreen = ui.findPreference("default_fragment");
        // Picks the last entry value. As a ListPreference does on a user's pick, the value is
        // stored only if the change listener accepts it.
        String chosen = startScreen.getEntryValues()[startScreen.getEntryValues().length - 1].toString();
        if (startScreen.callChangeListener(chosen)) {
            startScreen.setValue(chosen);
        }
        MusicActivity.DrawerEntry entry = null;
        // Finds the drawer entry whose identifier, as a string, equals the chosen value. If none
        // matches, entry stays null and the next assertion throws.
        for (MusicActivity.DrawerEntry drawerEntry : MusicActivity.DRAWER_ENTRIES) {
            if (String.valueOf(drawerEntry.identifier).equals(chosen)) {
                entry = drawerEntry;
            }
        }
        // The last entry is a Deezer screen: its block of identifiers is the lossless one.
        assertEquals(activity.getString(entry.title) + " (" + activity.getString(R.string.lossless) + ")",
                startScreen.getSummary().toString());
        // The first entry of the start-screen list is the local lists screen.
        assertEquals(activity.getString(R.string.lists_title_local), startScreen.getEntries()[0].toString());
        // A fresh activity reads the stored start screen, so the fragment it shows must be of the
        // entry's class.
        MusicActivity next = start();
        assertTrue(entry.fragment.isInstance(AppRun.shown(next)));

        // The restart ends the process; here the exit is stopped at the security manager.
        SecurityManager previous = System.getSecurityManager();
        // checkPermission is left empty so every other check, including putting the previous
        // manager back, goes through. checkExit throws, so the process exit in the restart path
        // surfaces as a SecurityException that the catch swallows.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ((ListPreference) ui.findPreference("language")).callChangeListener("ru");
            // Reaching this line means no exit was attempted, so no restart happened.
            fail("no restart");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
        // The language is stored before the exit.
        assertEquals("ru", DeviceInfo.getLanguage());
        Intent restart = shadowOf(MurglarApplication.getInstance()).getNextStartedActivity();
        // The app's one launcher.
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the relaunch replace the existing task.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // A freshly started activity's first configuration locale is the stored language.
        assertEquals("ru", start().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /**
     * With "pause on headset disconnect" off, unplugging the headphones leaves the playback
     * running.
     */
    @Test
    public void headsetSwitchOffKeepsPlayingWhenHeadphonesAreUnplugged() throws Exception {
        activity = start();
        SettingsFragment playback = open(openSettingsFromDrawer(), "screen_playback");
        // The switch starts on, and one click turns it off.
        SwitchPreferenceCompat pause = playback.findPreference("pause_on_headset_disconnect");
        assertTrue(pause.isChecked());
        pause.performClick();
        assertFalse(pause.isChecked());

        // The service is built directly, and its queue is replaced with one local track, id "5",
        // at index 0 without starting playback.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        MurglarApplication.getMusicProvider().replaceQueue(Collections.singletonList(
                TestTracks.local("5", new File("stubs/data/audio/tone-a.mp3").getAbsolutePath())), 0, false);
        // The private session callback is reached by reflection, so playback starts by media id as
        // a media controller would start it.
        Field callback = MusicService.class.getDeclaredField("sessionCallback");
        callback.setAccessible(true);
        ((MediaSessionCompat.Callback) callback.get(service)).onPlayFromMediaId("5", null);
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, service.getPlaybackState());

        // The becoming-noisy broadcast stands for unplugged headphones; with the switch off, the
        // state stays playing.
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, service.getPlaybackState());
    }

    /**
     * The music folder comes from the host's picker and is what the saver writes to; the
     * download switches reach the saver.
     */
    @Test
    public void musicFolderFromThePickerAndDownloadSwitches() throws Exception {
        activity = start();
        SettingsFragment save = open(openSettingsFromDrawer(), "screen_save");

        save.findPreference("music_directory").performClick();
        // The click launches the system folder picker for a result, and its intent is read back
        // here.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music/Murglar");
        // The tree URI comes back as the picker's result, with "primary:Music/Murglar" meaning
        // Music/Murglar under external storage.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        String folder = new File(Environment.getExternalStorageDirectory(), "Music/Murglar").getPath();
        assertEquals(folder, save.findPreference("music_directory").getSummary().toString());
        // The saver holds the folder URL-encoded, so it is decoded before comparing.
        assertEquals(folder, URLDecoder.decode(Saver.getMusicDirectory(), "UTF-8"));

        // One click on the overwrite switch turns it on in the saver.
        save.findPreference("overwrite_existing").performClick();
        assertTrue(Saver.isOverwriteExisting());
        ListPreference coverSize = save.findPreference("cover_size");
        // Uses the second entry value. The saver's cover size enum then has that name, and the
        // summary shows its title.
        String smallest = coverSize.getEntryValues()[1].toString();
        assertTrue(coverSize.callChangeListener(smallest));
        assertEquals(smallest, Saver.getCoverSize().name());
        assertEquals(Saver.getCoverSize().getTitle(), coverSize.getSummary().toString());
    }

    /**
     * "clear all cache" asks first, then empties the cache, and its summary shows the new
     * size.
     */
    @Test
    public void clearAllCacheAfterConfirming() throws Exception {
        File audio = new File("stubs/data/audio/tone-a.mp3");
        BaseTrack track = TestTracks.soundCloud("7");
        MurglarApplication.getMusicProvider().addTempTrack(track);
        // Writes a real audio file through CacheWriter into the app's music cache under the
        // track's cache key. This makes the track fully cached without any network request.
        new CacheWriter(new CacheDataSource(MurglarApplication.getMusicCache(), new FileDataSource(), CacheDataSource.FLAG_BLOCK_ON_CACHE),
                new DataSpec.Builder().setUri(Uri.fromFile(audio)).setKey(TrackCacheManager.getCacheKey(track)).build(),
                null, null).cache();
        assertEquals(TrackCacheManager.CacheState.FULLY_CACHED, TrackCacheManager.getCacheState(track));

        activity = start();
        SettingsFragment cache = open(openSettingsFromDrawer(), "screen_cache");
        Preference clearAll = cache.findPreference("clear_all_cache");
        // The summary text expected for an empty cache, with zero bytes formatted for the device.
        String empty = activity.getString(R.string.used) + ": " + Formatter.formatFileSize(activity, 0);
        assertNotEquals(empty, clearAll.getSummary().toString());

        clearAll.performClick();
        // The negative button cancels, so the track stays cached.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(TrackCacheManager.CacheState.FULLY_CACHED, TrackCacheManager.getCacheState(track));

        clearAll.performClick();
        // Confirming empties the cache and refreshes the summary to the zero size.
        confirm();
        assertEquals(TrackCacheManager.CacheState.NOT_CACHED, TrackCacheManager.getCacheState(track));
        assertEquals(empty, clearAll.getSummary().toString());
    }

    /**
     * A SoundCloud login by token shows in both SoundCloud login summaries; "reset all
     * logins" signs out of it.
     */
    @Test
    public void soundCloudTokenLoginAndResetOfAllLogins() {
        activity = start();
        SettingsFragment sources = open(openSettingsFromDrawer(), "screen_sources");
        SettingsFragment soundCloud = open(sources, "screen_sc");
        Preference byToken = soundCloud.findPreference("login_sc_via_token");
        assertEquals(activity.getString(R.string.sc_not_logged_in), byToken.getSummary().toString());

        byToken.performClick();
        AlertDialog dialog = latestDialog();
        EditText token = null;
        // Searches every view in the dialog's decor view. The last EditText found is kept, and if
        // there is none, setText throws.
        for (View view : all(dialog.getWindow().getDecorView())) {
            if (view instanceof EditText) {
                token = (EditText) view;
            }
        }
        // Any non-empty text serves as a token. After OK, both SoundCloud login summaries show
        // logged in.
        token.setText("1-2-3");
        confirm();
        assertEquals(activity.getString(R.string.sc_logged_in), byToken.getSummary().toString());
        assertEquals(activity.getString(R.string.sc_logged_in), soundCloud.findPreference("login_sc").getSummary().toString());

        // Back returns to the sources screen. The shown fragment is read again rather than reusing
        // the old reference.
        activity.onBackPressed();
        idle();
        sources = current();
        // Resetting all logins asks first, and confirm() accepts.
        sources.findPreference("reset_auth_data").performClick();
        confirm();
        // Reopening the SoundCloud screen rebuilds its summaries from the now-empty login state.
        soundCloud = open(sources, "screen_sc");
        assertEquals(activity.getString(R.string.sc_not_logged_in), soundCloud.findPreference("login_sc").getSummary().toString());
    }

    /**
     * Returns the view and all its descendants in pre-order.
     */
    private static List<View> all(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(all(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /**
     * About, news and changelog show what Remote Config serves; the update switch reaches
     * the updater; the proxy switch routes the connections through the relay and back.
     */
    @Test
    public void dialogsShowTheServedContentAndSwitchesApply() {
        // Builds one changelog entry with a single added item and empty fixed, changed and removed
        // lists.
        JsonArray changeLog = new JsonArray();
        JsonObject entry = new JsonObject();
        entry.addProperty("date", "2024-05-01T12:00");
        entry.addProperty("version", "1.8.1");
        JsonArray added = new JsonArray();
        added.add("Equalizer presets");
        entry.add("added", added);
        entry.add("fixed", new JsonArray());
        entry.add("changed", new JsonArray());
        entry.add("removed", new JsonArray());
        changeLog.add(entry);
        Map<String, String> served = new HashMap<>();
        // The changelog travels as a string inside the stable release.
        served.put("stable", release(165, "1.8.1", changeLog.toString()).toString());
        served.put("newsEn", news("2024-05-02T10:00", "Deezer search is back"));
        served.put("about", "{\"contactEmail\":\"team@mail.example\"}");
        FirebaseRemoteConfig.getInstance().setServerValues(served);

        activity = start();
        SettingsFragment others = open(openSettingsFromDrawer(), "screen_others");

        others.findPreference("about").performClick();
        assertTrue(message(latestDialog()).contains("team@mail.example"));
        others.findPreference("news").performClick();
        assertTrue(message(latestDialog()).contains("Deezer search is back"));
        others.findPreference("changelog").performClick();
        assertTrue(message(latestDialog()).contains("Equalizer presets"));

        others.findPreference("enable_update_notifications").performClick();
        // The update switch starts on, and one click turns notifications off in the updater.
        assertFalse(activity.getAppUpdater().isUpdateNotificationsEnabled());

        SwitchPreferenceCompat proxy = others.findPreference("enable_proxy");
        // Proxy settings are process-wide system properties, so the finally clicks the switch
        // again to turn the proxy off even if the assertion fails.
        try {
            proxy.performClick();
            assertEquals("3128", System.getProperty("https.proxyPort"));
        } finally {
            proxy.performClick();
        }
        // Turning the proxy off clears the property again.
        assertNull(System.getProperty("https.proxyPort"));
    }

    /**
     * The beta and "two" switches: while "two" is on and the "2" app is announced, that is
     * offered instead of an update; with it off and beta on, a newer beta is offered over stable.
     */
    @Test
    public void betaAndTwoSwitchesChooseWhatIsOffered() {
        Map<String, String> served = new HashMap<>();
        // Stable 166, beta 170, and a minimal "2" release announcement.
        served.put("stable", release(166, "1.9.0", "[]").toString());
        served.put("beta", release(170, "2.0.0", "[]").toString());
        served.put("stable2", "{\"apkUrl\":\"\",\"versionCode\":1,\"minSdk\":21}");
        FirebaseRemoteConfig.getInstance().setServerValues(served);

        activity = start();
        // At the first start, "two" notifications are on and the "2" release is served, so the
        // start dialog offers subscribing to it instead of an update.
        assertEquals(activity.getString(R.string.updater_subscribing_for_2), message(latestDialog()));
        latestDialog().dismiss();

        SettingsFragment others = open(openSettingsFromDrawer(), "screen_others");
        // Turns "two" off and beta on. A fresh start then offers the beta, 170 over stable's 166,
        // shown as versionName_versionCode_channel, here 2.0.0_170_beta.
        others.findPreference("enable_2_notifications").performClick();
        others.findPreference("enable_beta_notifications").performClick();
        activity = start();
        assertTrue(message(latestDialog()).contains("2.0.0_170_beta"));
    }

    /**
     * At start a release newer than this build (165) is offered and unseen news shown (what
     * the start command serves with -Dupdates=true); news closed with OK are not shown again; the
     * offered APK comes from the storage host on the local server.
     */
    @Test
    public void newerReleaseAndUnseenNewsAreShownAtStart() {
        // This test runs its own server and stops it in the finally.
        StubServer server = StubServer.start(0);
        try {
            AppRun.serveUpdates(server.getBaseUrl() + "/");

            activity = start();
            // The start dialogs are told apart by title, and any other dialog is ignored.
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            Dialog news = null;
            Dialog update = null;
            for (Dialog dialog : dialogs) {
                if (title(dialog).equals(activity.getString(R.string.updater_news_header))) {
                    news = dialog;
                } else if (title(dialog).equals(activity.getString(R.string.updater_the_new_update))) {
                    update = dialog;
                }
            }
            // Both dialogs are expected: 1.9.0 is release 166, newer than this build's 165.
            assertTrue(message(news).contains("Version 1.9.0 is out"));
            assertTrue(message(update).contains("1.9.0_166_stable"));

            ((AlertDialog) news).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Only the dialogs shown after this count come from the second start, and none of them
            // may be the news dialog.
            int shown = ShadowDialog.getShownDialogs().size();
            start();
            for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
                assertNotEquals(activity.getString(R.string.updater_news_header), title(dialog));
            }

            ((AlertDialog) update).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            File apk = new File(activity.getExternalFilesDir(null), "ota.apk");
            // Other screens may have been started before (the storage permission request of the
            // start screen); the install screen is the one that shows the package.
            Intent install = null;
            // Polls at most 50 rounds, each running one second of looper time. When no intent is
            // queued, it also sleeps 100 ms of real time so the download can progress. Intents
            // that are not for a package archive are skipped.
            for (int i = 0; i < 50 && install == null; i++) {
                idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && "application/vnd.android.package-archive".equals(next.getType())) {
                    install = next;
                } else if (next == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // If no install screen came, install is still null and this line throws.
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(apk.length() > 0);
        } finally {
            server.stop();
        }
    }
}
