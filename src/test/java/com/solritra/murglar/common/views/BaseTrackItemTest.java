/*
 * Binds track rows of two kinds, a local track and an online one, to one recycled view holder in
 * turn. The test checks that each bind sets every view the previous bind may have changed: the
 * download button, the size and bitrate label and the title. It also checks that a play marker set
 * on an old item leaves the holder alone once another item has bound it.
 */
package com.solritra.murglar.common.views;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.ListsTracks;
import com.solritra.murglar.common.library.ListsTracks.OnlineTrackItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BaseTrackItemTest {

    @Test
    public void recycledRowShowsWhatTheNewTrackHasNotWhatTheOldRowHad() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup, so the views inflated afterwards can resolve the app's
        // attributes.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        FrameLayout parent = new FrameLayout(activity);

        LocalTrackItem local = new LocalTrackItem(ListsTracks.local("1", "On the disk"));
        BaseTrackItem.BaseTrackViewHolder holder = local.getViewHolder(parent);
        // An empty payload list asks for a full bind, not a partial one.
        local.bindView(holder, Collections.emptyList());
        assertEquals("On the disk", holder.title.getText().toString());
        // A local track hides the download button, which the online binds below must show again.
        assertEquals(View.GONE, holder.downloadImageButton.getVisibility());
        assertEquals(View.VISIBLE, holder.menuImageButton.getVisibility());

        // The same holder, recycled for a track of an online source with a known size.
        local.unbindView(holder);
        OnlineTrackItem sized = new OnlineTrackItem(ListsTracks.online("2", 4_500_000L, 320));
        sized.bindView(holder, Collections.emptyList());
        assertEquals(View.VISIBLE, holder.downloadImageButton.getVisibility());
        // The label is the size in millions of bytes and the bitrate: 4_500_000 gives 4.5 and 320,
        // formatted with the same default locale as the row.
        assertEquals(String.format("%.1f/%d", 4.5, 320), holder.fileSizeAndBitrate.getText().toString());

        // Recycled again for a track whose size is not known yet: no stale label.
        sized.unbindView(holder);
        OnlineTrackItem unsized = new OnlineTrackItem(ListsTracks.online("3", null, null));
        unsized.bindView(holder, Collections.emptyList());
        // With a null size and bitrate the label is cleared, not left as "4.5/320".
        assertEquals("", holder.fileSizeAndBitrate.getText().toString());
        assertEquals("Song 3", holder.title.getText().toString());

        // The first row's track starts playing: the holder, now another row's, stays unmarked.
        local.setPlaying();
        // The local item no longer owns this holder, so marking it as playing must not show the
        // indicator.
        assertEquals(View.GONE, holder.playingIndicator.getVisibility());
    }
}
