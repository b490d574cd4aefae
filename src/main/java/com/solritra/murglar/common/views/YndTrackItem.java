/*
 * Yandex Music track item that follows the Deezer item's flow. A per-item flag picks whether add
 * or delete is shown, and the favorite callbacks flip it on success. Album and artist entries open
 * fragments only when the context is the music activity. The track link depends on whether the
 * track has an album, and other menu ids go to the base class.
 */
package com.solritra.murglar.common.views;

import android.content.Context;
import android.view.Menu;
import android.widget.Toast;

import com.solritra.murglar.R;
import com.solritra.murglar.common.activities.MusicActivity;
import com.solritra.murglar.common.library.AlbumYnd;
import com.solritra.murglar.common.library.ArtistYnd;
import com.solritra.murglar.common.library.MurglarYnd;
import com.solritra.murglar.common.library.TrackYnd;
import com.solritra.murglar.yandex.fragments.YandexAlbumTracksFragment;
import com.solritra.murglar.yandex.fragments.YandexArtistAlbumsFragment;

public class YndTrackItem extends BaseTrackItem<TrackYnd> {
    /**
     * Set by the constructor; only successful add or remove callbacks change it.
     */
    private boolean isAddable;

    public YndTrackItem(TrackYnd track, boolean isAddable) {
        super(track);
        this.isAddable = isAddable;
    }

    @Override
    protected String getTrackUrl(TrackYnd track) {
        // With an album, the link path holds the album id and then the track id; without one, it
        // holds only the track id.
        return track.hasAlbum()
                ? String.format("https://music.yandex.ru/album/%s/track/%s", track.getAlbumId(), track.getTrackId())
                : String.format("https://music.yandex.ru/track/%s", track.getTrackId());
    }

    @Override
    protected void updateMenu(Menu menu, TrackYnd track) {
        super.updateMenu(menu, track);
        menu.findItem(R.id.action_add).setVisible(isAddable);
        menu.findItem(R.id.action_delete).setVisible(!isAddable);
    }

    @Override
    public boolean processMenuClick(Context context, TrackYnd track, int menuItemId) {
        switch (menuItemId) {
            case R.id.action_add:
                MurglarYnd.addTrackToFavorite(
                        context,
                        (e, added) -> {
                            // On failure the flag stays, so the menu keeps offering add. The toast
                            // shows the title with a success or error suffix either way.
                            if (added) {
                                isAddable = false;
                            }
                            Toast.makeText(context, track.getTitle()
                                    + (added ? " добавлено в свои аудиозаписи" : " - произошла ошибка при добавление"), Toast.LENGTH_SHORT).show();
                        },
                        track);
                return true;
            case R.id.action_delete:
                MurglarYnd.removeTrackFromFavorite(
                        context,
                        (e, removed) -> {
                            // A successful removal makes the add entry visible on the next menu
                            // update.
                            if (removed) {
                                isAddable = true;
                            }
                            Toast.makeText(context, track.getTitle()
                                    + (removed ? " удалено из своих аудиозаписей" : " - произошла ошибка при удалении"), Toast.LENGTH_SHORT).show();
                        },
                        track);
                return true;
            case R.id.action_go_to_album:
                // From any context other than the music activity the click has no effect but still
                // counts as handled.
                if (context instanceof MusicActivity) {
                    // The album passed on is built from just the track's album id and name.
                    YandexAlbumTracksFragment.openAlbumTracksFragment(
                            ((MusicActivity) context).createFragmentToActivityAction(),
                            AlbumYnd.fromIdAndName(track.getAlbumId(), track.getAlbumName())
                    );
                }
                return true;
            case R.id.action_go_to_artist:
                if (context instanceof MusicActivity) {
                    YandexArtistAlbumsFragment.openArtistAlbumsFragment(
                            ((MusicActivity) context).createFragmentToActivityAction(),
                            ArtistYnd.fromIdAndName(track.getArtistId(), track.getArtistName())
                    );
                }
                return true;
            default:
                return super.processMenuClick(context, track, menuItemId);
        }
    }


    @Override
    protected int getMenuResId() {
        return R.menu.menu_track_popup_yandex;
    }
}
