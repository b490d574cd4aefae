package app.ui;

import android.content.Context;
import android.view.Menu;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.Saver;
import com.solritra.murglar.common.library.TrackSC;
import com.solritra.murglar.common.views.BaseTrackItem;

import java.util.Collections;

public class ScTrackItem extends BaseTrackItem<TrackSC> {
    public ScTrackItem(TrackSC data) {
        super(data);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.music_sc_track_menu;
    }

    @Override
    protected String getCopyText(TrackSC track) {
        return track.getPermalink();
    }

    @Override
    protected void updateMenu(Menu menu, TrackSC data) {
        // The base setup runs first, so these visibility settings are applied last.
        super.updateMenu(menu, data);

        // Both download entries (saving the file, and keeping it in the cache) are shown only for
        // public tracks; the cache entry keeps the base's rule (hidden once fully cached).
        menu.findItem(R.id.action_download_mp3)
                .setVisible(data.isPublic());
        menu.findItem(R.id.action_add_to_cache)
                .setVisible(data.isPublic() && menu.findItem(R.id.action_add_to_cache).isVisible());
    }

    @Override
    public boolean onMenuItemClick(Context context, TrackSC data, int itemId) {
        if (itemId == R.id.action_download_mp3) {
            Saver.enqueueTracks(Collections.singletonList(data));
            return true;
        }
        return super.onMenuItemClick(context, data, itemId);
    }
}
