package com.solritra.murglar.common.fragments;

import a7.a_2;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.cache.TrackCacheManager;
import app.player.MusicProvider;

import callbacks.PlaybackStateListener;

import com.solritra.murglar.R;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.Saver;
import com.solritra.murglar.common.views.BaseTrackItem;

import d.b_2;

import java.util.ArrayList;
import java.util.List;

import mpegts2.DeviceInfo;

/**
 * Track list that mirrors the media session's playback state onto its items and handles bulk
 * actions on the selected tracks.
 */
public abstract class BaseTracksListFragment<Model extends BaseTrack, Item extends BaseTrackItem<Model>> extends BaseListFragment<Model, Item> implements PlaybackStateListener {

    /**
     * Last item matched in onMediaChanged. The playback callbacks update only this item.
     */
    private BaseTrackItem currentPlayingItem;

    protected abstract boolean isShuffleEnabled();

    /**
     * Matches by BaseTrack.equals, not by media id.
     */
    private static boolean isSameTrack(BaseTrack track, BaseTrackItem item) {
        return track.equals(item.getTrack());
    }

    @Override
    protected int getSelectionIndex() {
        return R.menu.menu_action_cab_tracks;
    }

    @Override
    protected void showContent() {
        // Marks the playing item before the list becomes visible.
        syncPlaybackState();
        super.showContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tapping a track queues the whole list, starting at the tapped position.
        setItemClickListener((view, index, models) -> {
            playTrackList(view, index, models);
        });
        setActionItemClickListener((mode, item, helper) -> {
            return onContextMenuItemClick(mode, item, helper);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        syncPlaybackState();
    }

    @Override
    public void onPlaybackStopped() {
        if (currentPlayingItem != null)
            currentPlayingItem.setStopped();
    }

    @Override
    public void onPlaybackPaused() {
        if (currentPlayingItem != null)
            currentPlayingItem.setPaused();
    }

    @Override
    public void onPlaybackStarted() {
        if (currentPlayingItem != null)
            currentPlayingItem.setPlaying();
    }

    @Override
    public void onMediaChanged(String newMediaId, boolean isPlaying) {
        // A null id changes nothing. syncPlaybackState passes an empty id when playback is stopped
        // or there is no metadata.
        if (newMediaId == null) {
            return;
        }

        for (Item item : modelAdapter.c()) {
            BaseTrack track = item.getTrack();

            // Every item that does not match, including one without a track, is set to stopped.
            if (track != null && track.getMediaId().equals(newMediaId)) {
                currentPlayingItem = item;
                if (isPlaying) {
                    item.setPlaying();
                } else {
                    item.setPaused();
                }
            } else {
                item.setStopped();
            }
        }
    }

    /**
     * Called on resume and before content is shown, so items reflect the session even without a
     * callback. With no activity, no controller or no playback state, items stay as they are.
     */
    public void syncPlaybackState() {
        if (getActivity() == null) {
            return;
        }

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());

        if (controller != null && controller.getPlaybackState() != null) {
            int state = controller.getPlaybackState().getState();
            MediaMetadataCompat metadataCompat = controller.getMetadata();

            if (metadataCompat == null || state == PlaybackStateCompat.STATE_STOPPED) {
                onMediaChanged("", false);
            } else {
                String mediaId = metadataCompat.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                // Any state other than STATE_PLAYING, such as buffering, shows the matched item as
                // paused.
                boolean isPlaying = state == PlaybackStateCompat.STATE_PLAYING;
                onMediaChanged(mediaId, isPlaying);
            }
        }
    }

    private void playTrackList(View view, int position, List<Model> allTracks) {
        MusicProvider.setQueue(getActivity(), allTracks, position, TrackCacheManager.isCacheEnabled(isShuffleEnabled(), allTracks));
    }

    /**
     * Returns true for every menu item, including unknown ones.
     */
    private boolean onContextMenuItemClick(b_2 mode, MenuItem item, u6.b_2 helper) {
        if (item.getItemId() == R.id.action_download) {
            Saver.enqueueTracks(getSelectedModels());
            mode.a();
        } else if (item.getItemId() == R.id.action_cache) {
            Toast.makeText(getActivity(), DeviceInfo.getString(R.string.track_start_cache), Toast.LENGTH_SHORT).show();

            List<Model> tracks = getSelectedModels();
            MusicProvider musicProvider = MurglarApplication.getMusicProvider();
            for (Model track : tracks) {
                musicProvider.addTempTrack(track);
            }
            // Results arrive through showTrackResult, which gets the exception, or null, and the
            // track.
            TrackCacheManager.cacheTracksInBackground(tracks, this::showTrackResult);
            mode.a();
        } else if (item.getItemId() == R.id.action_remove_cache) {
            for (Model track : getSelectedModels()) {
                TrackCacheManager.removeCachedTrack(track);
            }
            mode.a();
        } else if (item.getItemId() == R.id.action_select_all) {
            a_2 selectionHelper = helper.q(a_2.class);
            for (int i = 0; i < modelAdapter.j(); i++) {
                selectionHelper.v(modelAdapter.s(i));
            }
            this.actionModeHelper.h((AppCompatActivity) getActivity());
        } else if (item.getItemId() == R.id.action_update_info) {
            // Copied so the loop works on a fixed snapshot of the selection.
            List<Item> selectedItems = new ArrayList<>(getSelectedItems());
            int counter = 0;
            // At most 30 tracks without bitrate and file size are counted per run
            for (int i = 0; i < selectedItems.size() && counter < 30; i++) {
                BaseTrackItem selectedItem = selectedItems.get(i);
                BaseTrack track = selectedItem.getTrack();

                // Only tracks lacking bitrate and file size count toward the limit. Tracks that
                // already have them are still updated. With 100 selected and the first 10
                // complete, 10 + 30 = 40 are processed.
                if (!track.hasBitrateAndFileSize()) {
                    counter++;
                }

                selectedItem.onMenuItemClick(getActivity(), track, R.id.action_update_info);
            }
            mode.a();
        }
        return true;
    }

    /**
     * Uses the application context for the toast, so it does not depend on the fragment being
     * attached. Afterwards the cache indicator is refreshed on every item equal to the finished
     * track.
     */
    private void showTrackResult(Exception ex, BaseTrack track) {
        String message = ex == null ?
                DeviceInfo.getFormattedString(R.string.track_download_completed, track.getTag()) :
                DeviceInfo.getFormattedString(R.string.track_cache_error, track.getTitle(), ex.getMessage());
        Toast.makeText(MurglarApplication.getContext(), message, Toast.LENGTH_SHORT).show();

        j0.e_2.c0(modelAdapter.c())
                .v(item -> isSameTrack(track, item))
                .F()
                .d(BaseTrackItem::updateCacheIndicator);
    }
}
