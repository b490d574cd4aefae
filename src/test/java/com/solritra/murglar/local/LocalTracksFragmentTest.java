/*
 * Tests LocalTracksFragment without MediaStore. The DeviceTracks subclass swaps in a tracks loader
 * that only records the callback, and each test then answers through that callback by hand. The
 * fragment is added to a plain AppCompatActivity with the app theme, and shownState reports which
 * MultiStateView state is visible. The tests check that music is read only once permission is
 * granted, and that an empty list or an error shows the matching state. host has package access so
 * that PlayingRowTest can use the same setup.
 */
package com.solritra.murglar.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.annimon.stream.function.BiConsumer;
import com.kennyc.view.MultiStateView;
import com.solritra.murglar.R;
import com.solritra.murglar.common.library.TrackLocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalTracksFragmentTest {

    /** The device's music, with the MediaStore answer handed in by the test. */
    public static class DeviceTracks extends LocalTracksFragment {
        /**
         * The callback that the fragment handed to the loader. It stays null until the fragment
         * starts loading, which is how the tests tell whether the music was read; it takes either
         * an exception or a list of tracks.
         */
        BiConsumer<Exception, List<TrackLocal>> answer;

        @Override
        protected TracksLoader getTracksLoader() {
            // The loader never queries anything; it only stores the callback for the test to call.
            return (context, callback) -> answer = callback;
        }
    }

    static DeviceTracks host(ActivityController<? extends AppCompatActivity> controller) {
        DeviceTracks fragment = new DeviceTracks();
        // commitNow adds the fragment synchronously, so its view exists as soon as this returns.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static DeviceTracks hostWithPermission() {
        // The permission is granted before the activity is set up, so the fragment starts loading
        // straight away and answer is set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the activity before setup creates its views.
        controller.get().setTheme(R.style.AppTheme);
        return host(controller.setup());
    }

    private static int shownState(DeviceTracks fragment) {
        MultiStateView states = fragment.requireView().findViewById(R.id.multistate_view);
        // -1 stands for "no state visible". The loop fails at once if a second state is also
        // visible.
        int shown = -1;
        for (int state : new int[]{MultiStateView.VIEW_STATE_CONTENT, MultiStateView.VIEW_STATE_ERROR, MultiStateView.VIEW_STATE_EMPTY, MultiStateView.VIEW_STATE_LOADING}) {
            if (states.getView(state).getVisibility() == View.VISIBLE) {
                assertEquals("one state at a time", -1, shown);
                shown = state;
            }
        }
        return shown;
    }

    @Test
    public void readsTheMusicOnlyOnceTheUserAllowsIt() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        DeviceTracks fragment = host(controller.setup());
        // Without the storage permission, the fragment has not asked its loader for anything.
        assertNull(fragment.answer);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission is granted in the shadow first, and then the grant result is delivered to
        // the fragment as the user's answer to its request.
        fragment.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(fragment.answer);
        // While the loader has not answered, the fragment shows its loading state.
        assertEquals(MultiStateView.VIEW_STATE_LOADING, shownState(fragment));
    }

    @Test
    public void showsTheEmptyStateWhenTheDeviceHasNoMusic() {
        DeviceTracks fragment = hostWithPermission();
        // No error and an empty list count as a device with no music.
        fragment.answer.accept(null, Collections.emptyList());
        assertEquals(MultiStateView.VIEW_STATE_EMPTY, shownState(fragment));
    }

    @Test
    public void showsTheErrorStateAndItsDetailsOnTap() {
        DeviceTracks fragment = hostWithPermission();
        // An error with a null list shows the error state.
        fragment.answer.accept(new IOException("storage gone"), null);
        assertEquals(MultiStateView.VIEW_STATE_ERROR, shownState(fragment));

        MultiStateView states = fragment.requireView().findViewById(R.id.multistate_view);
        // Tapping the error view opens a dialog whose message includes the exception's text.
        states.getView(MultiStateView.VIEW_STATE_ERROR).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("storage gone"));
    }
}
