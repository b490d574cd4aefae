/*
 * Deezer track item for a list. On top of the base track item it builds a Deezer track link and
 * shows either an add or a delete menu entry, chosen by a per-item flag. It handles add, delete,
 * bitrate lookup and album or artist navigation clicks, and passes any other menu id to the base
 * class. The flag starts from the constructor and is flipped by the favorite callbacks when they
 * report success.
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
import com.solritra.murglar.common.library.MurglarDzr;
import com.solritra.murglar.common.library.Saver;
import com.solritra.murglar.common.library.TrackDzr;
import com.solritra.murglar.deezer.fragments.DeezerAlbumTracksFragment;
import com.solritra.murglar.deezer.fragments.DeezerArtistAlbumsFragment;

public class DzrTrackItem extends BaseTrackItem<TrackDzr> {
    /**
     * True while the track can be added to favorites. It changes only when a favorite call reports
     * success, so a failed call leaves the menu as it was.
     */
    private boolean isAddable;

    public DzrTrackItem(TrackDzr track, boolean isAddable) {
        super(track);
        this.isAddable = isAddable;
    }

    @Override
    protected String getTrackUrl(TrackDzr track) {
        return String.format("https://www.deezer.com/ru/track/%s", track.getTrackId());
    }

    @Override
    protected void updateMenu(Menu menu, TrackDzr track) {
        super.updateMenu(menu, track);
        // Add and delete are mutually exclusive: each menu update shows one and hides the other.
        menu.findItem(R.id.action_add).setVisible(isAddable);
        menu.findItem(R.id.action_delete).setVisible(!isAddable);
    }

    @Override
    public boolean processMenuClick(Context context, TrackDzr track, int menuItemId) {
        switch (menuItemId) {
            case R.id.action_add:
                MurglarDzr.addTrackToFavorite(
                        context,
                        (e, added) -> {
                            // The flag flips only on success, but the toast is shown either way,
                            // with the title followed by a success or a not-added message. The
                            // exception argument is not read.
                            if (added) {
                                isAddable = false;
                            }
                            Toast.makeText(context, track.getTitle()
                                    + (added ? " добавлено в свои аудиозаписи" : " уже есть в аудиозаписях"), Toast.LENGTH_SHORT).show();
                        },
                        track);
                return true;
            case R.id.action_delete:
                MurglarDzr.removeTrackFromFavorite(
                        context,
                        (e, removed) -> {
                            // Mirrors the add case: a successful removal makes the track addable
                            // again, so the next menu update shows the add entry.
                            if (removed) {
                                isAddable = true;
                            }
                            Toast.makeText(context, track.getTitle()
                                    + (removed ? " удалено из своих аудиозаписей" : " - произошла ошибка при удалении"), Toast.LENGTH_SHORT).show();
                        },
                        track);
                return true;
            case R.id.action_get_bitrate:
                // Shared by both loaders. Results are passed on only when there is no error and a
                // track came back, so a failed lookup shows nothing.
                BiConsumer<Exception, BaseTrack> consumer = (e, loaded) -> {
                    if (e == null && loaded != null) {
                        onFileSizeAndBitrateLoaded(loaded);
                    }
                };
                // The saved FLAC preference chooses which quality's size and bitrate are fetched.
                if (Saver.isFlacEnabledByDefault()) {
                    track.getFlacFileSizeAndBitrate(context, consumer);
                } else {
                    track.getFileSizeAndBitrate(context, consumer);
                }
                return true;
            case R.id.action_go_to_album:
                // Navigation needs the activity's fragment action. From any other context the
                // click does nothing but is still reported as handled.
                if (context instanceof MusicActivity) {
                    DeezerAlbumTracksFragment.openAlbumTracksFragment(
                            ((MusicActivity) context).createFragmentToActivityAction(),
                            AlbumDzr.create(track.getAlbumId(), track.getAlbumName())
                    );
                }
                return true;
            case R.id.action_go_to_artist:
                if (context instanceof MusicActivity) {
                    DeezerArtistAlbumsFragment.openArtistAlbumsFragment(
                            ((MusicActivity) context).createFragmentToActivityAction(),
                            ArtistDzr.create(track.getArtistId(), track.getArtistName())
                    );
                }
                return true;

            default:
                return super.processMenuClick(context, track, menuItemId);
        }
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_track_popup_deezer;
    }
}
