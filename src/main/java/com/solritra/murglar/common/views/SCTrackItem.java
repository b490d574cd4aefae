/*
 * Track item whose share link is the track's permalink, used as is, and whose popup menu comes
 * from its own resource.
 */
package com.solritra.murglar.common.views;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.TrackSC;

public class SCTrackItem extends BaseTrackItem<TrackSC> {
    public SCTrackItem(TrackSC track) {
        super(track);
    }

    @Override
    protected String getTrackUrl(TrackSC track) {
        return track.getPermalink();
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_track_popup_sc;
    }
}
