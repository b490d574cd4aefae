/*
 * Track item for local tracks: it uses the local popup menu and returns empty copy text, and
 * inherits everything else.
 */
package com.solritra.murglar.common.views;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.TrackLocal;

public class LocalTrackItem extends BaseTrackItem<TrackLocal> {
    public LocalTrackItem(TrackLocal track) {
        super(track);
    }


    @Override
    protected int getMenuResId() {
        return R.menu.menu_track_popup_local;
    }

    @Override
    protected String getCopyText(TrackLocal track) {
        return "";
    }
}
