/*
 * Menu-driven row for a Deezer track. The menu shows add or delete according to a local subscribed
 * flag. Those two entries call DeezerApi favorite methods, whose callbacks set the flag on success
 * and show a toast either way. Other entries open the album or artist screen, enqueue a download,
 * or fetch file size and bitrate. Ids this class does not handle go to BaseTrackItem.
 */
package com.solritra.murglar.common.views;

import android.content.Context;
import android.view.Menu;
import android.widget.Toast;

import com.annimon.stream.function.BiConsumer;

import com.solritra.murglar.R;
import com.solritra.murglar.common.activities.MusicActivity;
import com.solritra.murglar.common.library.AlbumDzr;
import com.solritra.murglar.common.library.ArtistDzr;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.Saver;
import com.solritra.murglar.common.library.TrackDzr;
import com.solritra.murglar.common.library.DeezerApi;
import com.solritra.murglar.deezer.fragments.DeezerAlbumTracksFragment;
import com.solritra.murglar.deezer.fragments.DeezerArtistAlbumsFragment;

import com.solritra.murglar.common.interfaces.FragmentToActivityAction;

import mpegts2.DeviceInfo;

import java.util.Collections;
import java.util.List;

public class DeezerTrackItem extends BaseTrackItem<TrackDzr> {

    /**
     * The opposite of the constructor's addable (true in lists that offer adding, false in the
     * user's own tracks), then changed only by a successful add or remove callback. It is never
     * re-read from the service.
     */
    private boolean subscribed;

    public DeezerTrackItem(TrackDzr track, boolean addable) {
        super(track);
        this.subscribed = !addable;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.content_track_deezer;
    }

    /**
     * This runs after the parent's setup, so these two lines decide last on delete and add.
     * Exactly one of them is visible, chosen by subscribed.
     */
    @Override
    protected void updateMenu(Menu menu, TrackDzr track) {
        super.updateMenu(menu, track);
        menu.findItem(R.id.action_delete).setVisible(subscribed);
        menu.findItem(R.id.action_add).setVisible(!subscribed);
    }

    /**
     * Each id handled here returns true, even a navigation click outside a MusicActivity that does
     * nothing, so the caller treats the click as consumed. Any other id falls through to the
     * parent.
     */
    @Override
    public boolean onMenuItemClick(Context context, TrackDzr track, int menuItemId) {
        switch (menuItemId) {
            case R.id.action_add: {
                // subscribed is not touched here. Only onAddDone changes it, once DeezerApi calls
                // back, so a menu opened before that still shows add.
                DeezerApi.addTrackFavorite(context, (e, v) -> onAddDone(context, track, e, v), track);
                return true;
            }
            case R.id.action_delete: {
                DeezerApi.removeTrackFavorite(context, (e, v) -> onRemoveDone(context, track, e, v), track);
                return true;
            }
            case R.id.action_go_to_album: {
                // Navigation happens only from a MusicActivity, which is the host
                // (FragmentToActivityAction). In any other context the click is still consumed.
                if (context instanceof MusicActivity) {
                    // The album is rebuilt from just the id and name that the track carries, and
                    // that is all the album screen receives. The artist case below does the same.
                    AlbumDzr albumDzr = AlbumDzr.create(track.getAlbumId(), track.getAlbumName());
                    DeezerAlbumTracksFragment.openAlbumTracks((FragmentToActivityAction) context, albumDzr);
                }
                return true;
            }
            case R.id.action_go_to_artist: {
                if (context instanceof MusicActivity) {
                    ArtistDzr artistDzr = ArtistDzr.create(track.getArtistId(), track.getArtistName());
                    DeezerArtistAlbumsFragment.openArtistAlbums((FragmentToActivityAction) context, artistDzr);
                }
                return true;
            }
            case R.id.action_download_mp3: {
                // The MP3 entry passes Boolean.TRUE and the FLAC entry passes Boolean.FALSE. Each
                // enqueues a one-element list holding only this track.
                Saver.enqueueTracksWithPreference(Collections.singletonList(track), Boolean.TRUE);
                return true;
            }
            case R.id.action_download_flac: {
                Saver.enqueueTracksWithPreference(Collections.singletonList(track), Boolean.FALSE);
                return true;
            }
            case R.id.action_get_bitrate: {
                // The menu does not pick the format here; Saver's default does. If FLAC is on by
                // default, the FLAC size and bitrate is requested, otherwise the other one. Both
                // report to onSizeInfo.
                BiConsumer<Exception, BaseTrack> callback = this::onSizeInfo;
                if (Saver.isFlacEnabledByDefault()) {
                    track.getFlacFileSizeAndBitrate(context, callback);
                } else {
                    track.getFileSizeAndBitrate(context, callback);
                }
                return true;
            }
        }
        return super.onMenuItemClick(context, track, menuItemId);
    }

    /**
     * An error or a null track is dropped without notice. Only a successful result reaches
     * updateFileSizeAndBitrate, with the track the callback handed back.
     */
    private void onSizeInfo(Exception e, BaseTrack track) {
        if (e == null && track != null) {
            updateFileSizeAndBitrate(track);
        }
    }

    private void onRemoveDone(Context context, TrackDzr track, Exception exception, Boolean removed) {
        // If there is an exception, && stops before the Boolean is read, so a failed call counts
        // as not removed whatever value came back. The flag moves only on success, and a toast
        // with the track's tag reports either outcome.
        removed = (exception == null) && removed;
        if (removed) {
            this.subscribed = false;
        }
        Toast.makeText(context, DeviceInfo.getString(removed ? R.string.unsubscribe_done : R.string.unsubscribe_error, track.getTag()), Toast.LENGTH_SHORT).show();
    }

    private void onAddDone(Context context, TrackDzr track, Exception exception, Boolean added) {
        // The same rule as for removal applies: only a call with no exception and a true result
        // sets subscribed to true.
        added = (exception == null) && added;
        if (added) {
            this.subscribed = true;
        }
        Toast.makeText(context, DeviceInfo.getString(added ? R.string.subscribe_done : R.string.subscribe_fail, track.getTag()), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected String getCopyText(TrackDzr track) {
        // The share text is the track id appended to the track path of the service's web address.
        return String.format("https://www.deezer.com/track/%s", track.getTrackId());
    }

    @Override
    public void bindView(BaseTrackViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
    }

    @Override
    public void unbindView(BaseTrackViewHolder holder) {
        super.unbindView(holder);
    }
}
