/*
 * Playback state reaches the items in two ways. syncPlaybackState pulls it from the activity's
 * media controller on resume and before content is shown. While resumed, the host's state
 * observable pushes changes through the TrackChangeInterface callbacks. onTrackChanged sweeps all
 * items and picks the one the pause, resume and stop callbacks act on. Tapping an item queues the
 * whole list from that position in MusicProvider. Action mode menu items download, cache, remove
 * from cache, select all, or fetch bitrate for the selected tracks.
 */
package com.solritra.murglar.common.fragments;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import app.cache.TrackCacheManager;
import app.player.MusicProvider;

import com.annimon.stream.Stream;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.select.SelectExtension;
import com.solritra.murglar.R;
import com.solritra.murglar.common.activities.BaseMediaBrowserActivity;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.interfaces.TrackChangeInterface;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.Saver;
import com.solritra.murglar.common.views.BaseTrackItem;

import java.util.ArrayList;
import java.util.List;

import mpegts2.DeviceInfo;

/**
 * Track list that mirrors the media session's playback state onto its items and handles bulk
 * actions on the selected tracks. While resumed it listens to the host's playback state.
 */
public abstract class BaseTracksListFragment<Model extends BaseTrack, Item extends BaseTrackItem<Model>> extends BaseListFragment<Model, Item> implements TrackChangeInterface {

    /**
     * Last item matched in onTrackChanged. The playback callbacks update only this item.
     * Null when the latest change matched no item of this list.
     */
    private BaseTrackItem currentPlayingItem;

    /**
     * Passed with the list to TrackCacheManager.isCacheEnabled whenever a tapped item starts a
     * queue.
     */
    protected abstract boolean isShuffleEnabled();

    private static boolean isSameTrack(BaseTrack track, BaseTrackItem item) {
        return track.equals(item.getTrack());
    }

    @Override
    protected int getActionMenuResId() {
        return R.menu.menu_action_cab_tracks;
    }

    @Override
    protected void showContent() {
        // Syncing first means items already show their play state when the list becomes visible.
        syncPlaybackState();
        super.showContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener receives the clicked index and the full model list, not just the clicked
        // model.
        setItemClickListener((view, index, models) -> {
            playTrackList(view, index, models);
        });
        setActionItemClickListener((mode, item, adapter) -> {
            return onContextMenuItemClick(mode, item, adapter);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a BaseMediaBrowserActivity host delivers callbacks. Under any other host, items
        // change only through syncPlaybackState.
        if (getActivity() instanceof BaseMediaBrowserActivity) {
            ((BaseMediaBrowserActivity) getActivity()).getStateObservable().register(this);
        }
        // Callbacks are unregistered while paused, so the current state is pulled again to cover
        // changes missed in that time.
        syncPlaybackState();
    }

    @Override
    public void onPause() {
        if (getActivity() instanceof BaseMediaBrowserActivity) {
            ((BaseMediaBrowserActivity) getActivity()).getStateObservable().unregister(this);
        }
        super.onPause();
    }

    @Override
    public void onTrackStopped() {
        // Before any match, or after a change that matched nothing, these callbacks change no
        // item.
        if (currentPlayingItem != null)
            currentPlayingItem.setStopped();
    }

    @Override
    public void onTrackPaused() {
        if (currentPlayingItem != null)
            currentPlayingItem.setPaused();
    }

    @Override
    public void onTrackResumed() {
        if (currentPlayingItem != null)
            currentPlayingItem.setPlaying();
    }

    @Override
    public void onTrackChanged(String newMediaId, boolean isPlaying) {
        // A null id keeps the previous item and states unchanged.
        if (newMediaId == null) {
            return;
        }
        currentPlayingItem = null;

        // Every item is visited: non-matching items and items without a track are set stopped. If
        // two items share the media id, both are marked, and currentPlayingItem ends as the later
        // one.
        for (Item item : modelAdapter.getAdapterItems()) {
            BaseTrack track = item.getTrack();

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

    public void syncPlaybackState() {
        if (getActivity() == null) {
            return;
        }

        // With no controller or no playback state yet, nothing changes.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());

        if (controller != null && controller.getPlaybackState() != null) {
            int state = controller.getPlaybackState().getState();
            MediaMetadataCompat metadataCompat = controller.getMetadata();

            // A stopped state or missing metadata still runs the sweep with isPlaying false,
            // passing "" instead of null, since null would be ignored.
            if (metadataCompat == null || state == PlaybackStateCompat.STATE_STOPPED) {
                onTrackChanged("", false);
            } else {
                String mediaId = metadataCompat.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                // Any state other than playing, such as buffering or paused, marks the matched
                // item paused.
                boolean isPlaying = state == PlaybackStateCompat.STATE_PLAYING;
                onTrackChanged(mediaId, isPlaying);
            }
        }
    }

    private void playTrackList(View view, int position, List<Model> allTracks) {
        // The whole list becomes the queue, starting at the tapped position.
        MusicProvider.setQueue(getActivity(), allTracks, position, TrackCacheManager.isCacheEnabled(isShuffleEnabled(), allTracks));
    }

    /**
     * Returns true for every menu item, including ids not handled here.
     */
    private boolean onContextMenuItemClick(ActionMode mode, MenuItem item, FastAdapter<Item> adapter) {
        if (item.getItemId() == R.id.action_download_selected) {
            Saver.enqueueTracks(getSelectedModels());
            mode.finish();
        } else if (item.getItemId() == R.id.action_cache_selected) {
            Toast.makeText(getActivity(), DeviceInfo.getString(R.string.track_start_cache), Toast.LENGTH_SHORT).show();

            List<Model> tracks = getSelectedModels();
            // Each selected track is added to the music provider before background caching starts.
            // showTrackResult receives an exception, or null, together with a track.
            MusicProvider musicProvider = MurglarApplication.getMusicProvider();
            for (Model track : tracks) {
                musicProvider.addTempTrack(track);
            }
            TrackCacheManager.cacheTracksInBackground(tracks, this::showTrackResult);
            mode.finish();
        } else if (item.getItemId() == R.id.action_decache_selected) {
            for (Model track : getSelectedModels()) {
                TrackCacheManager.removeCachedTrack(track);
            }
            mode.finish();
        } else if (item.getItemId() == R.id.action_select_all) {
            SelectExtension<Item> selectExtension = adapter.getExtension(SelectExtension.class);
            for (int i = 0; i < modelAdapter.getAdapterItemCount(); i++) {
                // i is the index within modelAdapter. getGlobalPosition converts it to the
                // FastAdapter position that the select extension expects.
                selectExtension.select(modelAdapter.getGlobalPosition(i));
            }
            // Unlike the other actions, the mode stays open; it is only updated for the new
            // selection.
            this.actionModeHelper.checkActionMode((AppCompatActivity) getActivity());
        } else if (item.getItemId() == R.id.action_get_bitrate) {
            // Example: with 40 selected, the first 5 already complete and the rest lacking data,
            // items 1 to 35 are handled and the loop stops once the 30th lacking track is counted.
            // Complete tracks are still handled but do not count.
            List<Item> selectedItems = new ArrayList<>(getSelectedItems());
            int counter = 0;
            // At most 30 tracks without bitrate and file size are counted per run
            for (int i = 0; i < selectedItems.size() && counter < 30; i++) {
                BaseTrackItem selectedItem = selectedItems.get(i);
                BaseTrack track = selectedItem.getTrack();
                // An item without a track has nothing to update.
                if (track == null) {
                    continue;
                }

                if (!track.hasBitrateAndFileSize()) {
                    counter++;
                }

                selectedItem.onMenuItemClick(getActivity(), track, R.id.action_get_bitrate);
            }
            mode.finish();
        }
        return true;
    }

    /**
     * Uses the application context for the toast, so it does not depend on the fragment being
     * attached. Afterwards the cache indicator is refreshed on the first item equal to the finished
     * track.
     */
    private void showTrackResult(Exception ex, BaseTrack track) {
        // Success shows the track's tag; failure shows its title and the exception message.
        String message = ex == null ?
                DeviceInfo.getFormattedString(R.string.track_download_completed, track.getTag()) :
                DeviceInfo.getFormattedString(R.string.track_cache_error, track.getTitle(), ex.getMessage());
        Toast.makeText(MurglarApplication.getContext(), message, Toast.LENGTH_SHORT).show();

        Stream.of(modelAdapter.getAdapterItems())
                .filter(item -> isSameTrack(track, item))
                .findFirst()
                .ifPresent(BaseTrackItem::updateCacheIndicator);
    }
}
