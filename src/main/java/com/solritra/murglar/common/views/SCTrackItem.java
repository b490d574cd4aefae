package com.solritra.murglar.common.views;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.TrackSC;

public class SCTrackItem extends BaseTrackItem<TrackSC> {
    public SCTrackItem(TrackSC originalItem) {
        super(originalItem);
    }

    @Override
    protected String getTrackUrl(TrackSC originalItem) {
        // The track's permalink is used as the link without change.
        return originalItem.getPermalink();
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_track_popup_sc;
    }
}
