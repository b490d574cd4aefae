/*
 * Playlist row for PlaylistSC data that supplies its own menu resource and the text copied for the
 * playlist.
 */
package app.ui;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.PlaylistSC;
import com.solritra.murglar.common.views.BasePlaylistItem;

public class ScPlaylistItem extends BasePlaylistItem<PlaylistSC> {
    public ScPlaylistItem(PlaylistSC data) {
        super(data);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.music_sc_playlist_menu;
    }

    @Override
    protected String getClipText(PlaylistSC playlist) {
        // The copy action yields the playlist's page address.
        return playlist.getPermalink();
    }
}
