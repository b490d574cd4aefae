package com.solritra.murglar;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.IBinder;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solritra.murglar.common.activities.MusicActivity;
import com.solritra.murglar.common.activities.SplashActivity;
import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Consumer;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solritra.murglar.common.library.DeezerApi;
import com.solritra.murglar.common.library.SoundCloudApi;
import com.solritra.murglar.common.library.VkApi;
import com.solritra.murglar.common.library.YandexMusicApi;
import com.solritra.murglar.common.services.MusicService;
import com.solritra.murglar.common.utils.PreferenceUtil;
import com.solritra.murglar.common.utils.player.BlacklistStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import prefs.Prefs;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user starts it, the host's part included: the services pointed at the stand-in
 * server, the launcher, the agreement, the main screen with the music service bound to it.
 */
public class AppRun {
    public final StubServer server;
    public final Application app;
    public ServiceController<MusicService> service;
    public MusicActivity activity;

    public AppRun(StubServer server) {
        this.server = server;
        app = RuntimeEnvironment.getApplication();
        String base = server.getBaseUrl() + "/";
        Prefs.setVkBaseUrl(base);
        Prefs.setSoundCloudBaseUrl(base);
        YandexMusicApi.setBaseUrl(base);
        DeezerApi.setBaseUrl(base);
        if (Boolean.getBoolean("updates")) {
            serveUpdates(base);
        }
        installMp3Decoder();
        DeviceMusic.install();
        // A new process: the preference singletons of an earlier run, bound to its preferences, are gone.
        ReflectionHelpers.setStaticField(PreferenceUtil.class, "sInstance", null);
        ReflectionHelpers.setStaticField(BlacklistStore.class, "sInstance", null);
    }

    /**
     * Robolectric starts no services: the service is created here and its binder handed to
     * whoever binds it, as the system would.
     */
    public MusicService bindService() {
        if (service == null) {
            service = Robolectric.buildService(MusicService.class).create();
            IBinder binder = service.get().onBind(new Intent(app, MusicService.class));
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), binder);
        }
        return service.get();
    }

    /**
     * The launcher, as on a tap of the app's icon; returns the dialog it shows, or null.
     */
    public AlertDialog launch() {
        bindService();
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The main screen as the launcher starts it: from the launcher's intent, or, after an
     * accepted agreement, directly.
     */
    public MusicActivity main() {
        bindService();
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            intent = new Intent(app, MusicActivity.class);
        }
        ActivityController<MusicActivity> controller = Robolectric.buildActivity(MusicActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * Signs in to a service (vk, yandex, soundcloud, deezer) through the app's own sign-in, the
     * call its settings entry makes; the stand-in's sign-in page answers the web view.
     */
    public boolean login(MusicActivity activity, String service) {
        boolean[] result = new boolean[2];
        Consumer<Boolean> done = ok -> {
            result[0] = true;
            result[1] = ok;
        };
        switch (service) {
            case "vk": VkApi.login(activity, done); break;
            case "yandex": YandexMusicApi.login(activity, done); break;
            case "soundcloud": SoundCloudApi.login(activity, done); break;
            case "deezer": DeezerApi.login(activity, done); break;
            default: throw new IllegalArgumentException("no service " + service);
        }
        waitFor(() -> result[0], 10000);
        return result[1];
    }

    public View startFromLauncher(boolean accept, String open) {
        return startFromLauncher(accept, null, open);
    }

    public View startFromLauncher(boolean accept, String logins, String open) {
        AlertDialog dialog = launch();
        if (dialog != null && dialog.isShowing()) {
            if (!accept) {
                return dialog.getWindow().getDecorView();
            }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        activity = main();
        if (logins != null) {
            for (String service : logins.split(",")) {
                System.out.println("sign-in " + service + ": " + (login(activity, service.trim()) ? "done" : "failed"));
            }
        }
        if (open != null) {
            openDrawerEntry(activity, open);
            allowPermissions(activity);
        }
        return activity.getWindow().getDecorView();
    }

    /**
     * Taps the drawer entry with the given title and waits until the screen has loaded.
     */
    public void openDrawerEntry(MusicActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.material_drawer_recycler_view);
        View entry = null;
        for (int position = 0; entry == null && position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            idle();
            entry = findText(list, title);
        }
        if (entry == null) {
            throw new IllegalArgumentException("no drawer entry " + title);
        }
        while (!(entry.getParent() instanceof RecyclerView)) {
            entry = (View) entry.getParent();
        }
        entry.performClick();
        settle();
    }

    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper while requests to the stand-in server come back, for a short while.
     */
    public static void settle() {
        waitFor(() -> false, 1500);
    }

    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);
        idle();
        return condition.getAsBoolean();
    }

    /**
     * The address of a stand-in server that has stopped, so every request to it fails.
     */
    public static String goneServerUrl() {
        StubServer gone = StubServer.start(0);
        gone.stop();
        return gone.getBaseUrl() + "/";
    }

    /**
     * What the update service holds (stubs/data/remote-config.json: a newer release and news), and
     * its file host on the stand-in server, so the start shows the update and news dialogs.
     */
    public static void serveUpdates(String base) {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data/remote-config.json"))) {
            Map<String, String> values = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() {
            }.getType());
            FirebaseRemoteConfig.getInstance().setServerValues(values);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FirebaseStorage.getInstance().setBaseUrl(base);
    }

    /**
     * The main screen as startFromLauncher leaves it: the agreement accepted, signed in to the
     * given services (or none) and showing the drawer entry (or none).
     */
    public MusicActivity startMain(String logins, String open) {
        AlertDialog dialog = launch();
        if (dialog != null && dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        MusicActivity activity = main();
        if (logins != null) {
            for (String service : logins.split(",")) {
                login(activity, service.trim());
            }
        }
        if (open != null) {
            openDrawerEntry(activity, open);
        }
        // The screen's frames: lists lay out their rows.
        runFor(500);
        return activity;
    }

    /**
     * Lets the time pass: the player plays on threads of its own, so real time passes along with
     * the main looper's.
     */
    public static void runFor(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * An mp3 decoder for the player, as a device has: Robolectric has none of its own. It
     * decodes every frame to silence.
     */
    public static void installMp3Decoder() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build());
        ShadowMediaCodec.addDecoder("test.mp3.decoder", new ShadowMediaCodec.CodecConfig(100000, 100000, (in, out) -> {
            out.put(new byte[Math.min(out.remaining(), 4096)]);
            in.position(in.limit());
        }));
    }

    /**
     * Robolectric starts no services: the intents started for the music service (a media button
     * through MediaButtonReceiver, the service's own start) reach the running one, as the system
     * would hand them over.
     */
    public void deliverStartedServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.get().onStartCommand(intent, 0, 1);
        }
        idle();
    }

    /**
     * The view that shows the text in the newest open window that has one (popup menus and
     * dialogs included), or null.
     */
    public static View findTextInWindows(Activity activity, String text) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = findText(windows.get(i), text);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    /**
     * Taps the entry of a list (a popup menu's, a list dialog's) that holds the view.
     */
    public static void clickListEntry(View view) {
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Answers the screen's last permission request with "Allow", as the user would in the system's
     * dialog; does nothing when nothing was asked.
     */
    public static void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        settle();
    }

    /** The row of a list that shows the given text. */
    public static View row(View list, String text) {
        View row = findText(list, text);
        while (row != null && !(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps the entry with the given title in the popup menu that is shown. */
    public static void tapPopupItem(String title) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        View item = findText(content, title);
        if (item == null) {
            throw new IllegalArgumentException("no popup entry " + title + " in " + texts(content));
        }
        clickListEntry(item);
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "; ";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** Lets the main looper's clock run on by a frame, so that views changed since the last one are laid out again. */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /** The screen the activity shows in its container. */
    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the preference with the key on the settings screen shown, and returns the screen shown then. */
    public static PreferenceFragmentCompat openPreference(FragmentActivity activity, String key) {
        ((PreferenceFragmentCompat) shown(activity)).findPreference(key).performClick();
        idle();
        return (PreferenceFragmentCompat) shown(activity);
    }

    /** Opens the toolbar's search box and types the query into it, submitting it or not; returns the box's menu item. */
    public static MenuItem typeSearch(Activity activity, String query, boolean submit) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, submit);
        return item;
    }

    /** Taps the row's menu button (an album's or playlist's row opens its menu from the download button). */
    public static void openRowMenu(View row) {
        View button = row.findViewById(R.id.menu_image_button);
        (button != null ? button : row.findViewById(R.id.download_image_button)).performClick();
        idle();
    }

    /** The first view of the type in the tree under the view (the view itself included), or null. */
    public static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findView(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Makes a client's call and runs the main looper, where Ion answers, until its callback came: {error, value}. */
    public static <T> Object[] answer(Consumer<BiConsumer<Exception, T>> call) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        call.accept((e, value) -> answer.set(new Object[]{e, value}));
        if (!waitFor(() -> answer.get() != null, 10000)) {
            throw new AssertionError("no answer");
        }
        return answer.get();
    }
}
