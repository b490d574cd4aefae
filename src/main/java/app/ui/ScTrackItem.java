package app.ui;

import android.view.Menu;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.TrackSC;
import com.solritra.murglar.common.views.BaseTrackItem;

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

        // Both download entries are shown only for public tracks.
        menu.findItem(R.id.download)
                .setVisible(data.isPublic());
        menu.findItem(R.id.download_all)
                .setVisible(data.isPublic());
    }
}
