/*
 * Track row for TrackYnd data. The favourite and remove entries are swapped by inLibrary. Clicks
 * open the album or the artist's albums through fragments when hosted by a MusicActivity.
 * Favourite and remove clicks call YandexMusicApi asynchronously, and their callbacks update
 * inLibrary and show a toast. Other ids go to the base item.
 */
package app.ui;

import android.content.Context;
import android.view.Menu;
import android.widget.Toast;

import com.solritra.murglar.R;
import com.solritra.murglar.common.activities.MusicActivity;
import com.solritra.murglar.common.library.AlbumYnd;
import com.solritra.murglar.common.library.ArtistYnd;
import com.solritra.murglar.common.library.TrackYnd;
import com.solritra.murglar.common.library.YandexMusicApi;
import com.solritra.murglar.common.views.BaseTrackItem;
import com.solritra.murglar.yandex.fragments.YandexAlbumTracksFragment;
import com.solritra.murglar.yandex.fragments.YandexArtistAlbumsFragment;

import com.solritra.murglar.common.interfaces.FragmentToActivityAction;

import mpegts2.DeviceInfo;

public class YandexTrackItem extends BaseTrackItem<TrackYnd> {
    /**
     * Starts as the opposite of the constructor's addable (true in lists that offer adding, false
     * in the user's own tracks) and is updated after successful library calls. It decides which
     * favourite entry the menu shows.
     */
    private boolean inLibrary;

    public YandexTrackItem(TrackYnd data, boolean addable) {
        super(data);
        inLibrary = !addable;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.music_yandex_track_menu;
    }

    @Override
    protected String getCopyText(TrackYnd track) {
        // Tracks with an album get a link nested under that album; otherwise a bare track link.
        if (track.hasAlbum()) {
            return String.format("https://music.yandex.com/album/%s/track/%s", track.getAlbumId(), track.getTrackId());
        }
        return String.format("https://music.yandex.com/track/%s", track.getTrackId());
    }

    @Override
    protected void updateMenu(Menu menu, TrackYnd data) {
        super.updateMenu(menu, data);

        // Exactly one of the two entries is visible, depending on inLibrary.
        menu.findItem(R.id.favorite)
                .setVisible(!inLibrary);
        menu.findItem(R.id.remove_favorite)
                .setVisible(inLibrary);
    }

    @Override
    public boolean onMenuItemClick(Context context, TrackYnd data, int itemId) {
        switch (itemId) {
            case R.id.open_album:
                // Navigation happens only from a MusicActivity, which is the host (FragmentToActivityAction).
                // Otherwise the click is consumed with no action.
                if (context instanceof MusicActivity) {
                    // Built only from the track's own album id and name.
                    AlbumYnd album = AlbumYnd.create(data.getAlbumId(), data.getAlbumName());
                    YandexAlbumTracksFragment.openAlbum((FragmentToActivityAction) context, album);
                }
                // Returning true consumes the click whether or not navigation happened.
                return true;

            case R.id.open_artist:
                if (context instanceof MusicActivity) {
                    // Built only from the track's own artist id and name.
                    ArtistYnd artist = ArtistYnd.create(data.getArtistId(), data.getArtistName());
                    YandexArtistAlbumsFragment.openArtistAlbums((FragmentToActivityAction) context, artist);
                }
                return true;

            case R.id.favorite:
                // The callback gets an exception or a result, and onAddResult turns them into one
                // outcome.
                YandexMusicApi.addTrackToLibrary(context, (e, result) -> onAddResult(context, data, e, result), data);
                return true;

            case R.id.remove_favorite:
                YandexMusicApi.removeTrackFromLibrary(context, (e, result) -> onRemoveResult(context, data, e, result), data);
                return true;

            default:
                return super.onMenuItemClick(context, data, itemId);
        }
    }

    //region Show Result

    private void onRemoveResult(Context context, TrackYnd track, Exception e, Boolean result) {
        // Success needs no exception and a true result; on failure inLibrary stays unchanged, so
        // the menu keeps offering the same action.
        result = e == null && result;
        if (result) {
            inLibrary = false;
        }
        Toast.makeText(context, DeviceInfo.getString(result ? R.string.track_removed_from_library : R.string.unsubscribe_fail, track.getTag()), Toast.LENGTH_SHORT).show();
    }

    private void onAddResult(Context context, TrackYnd track, Exception e, Boolean result) {
        result = e == null && result;
        // After a successful add, the next menu shows remove instead of favourite.
        if (result) {
            inLibrary = true;
        }
        Toast.makeText(context, DeviceInfo.getString(result ? R.string.track_added_to_library : R.string.subscribe_fail, track.getTag()), Toast.LENGTH_SHORT).show();
    }

    //endregion
}
