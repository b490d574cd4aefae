/*
 * Click callbacks for search results: one album or track at a position, or show-all for albums or
 * tracks, each given the full result list.
 */
package com.solritra.murglar.common.interfaces;

import android.view.View;

import com.solritra.murglar.common.library.BasePlaylist;
import com.solritra.murglar.common.library.BaseTrack;

import java.util.List;

public interface SearchInterface {
    void onAlbumClick(View v, int pos, List<? extends BasePlaylist> allAlbums);

    void onShowAllAlbumsClick(View v, List<? extends BasePlaylist> allAlbums);

    void onShowAllTracksClick(View v, List<? extends BaseTrack> allTracks);

    void onTrackClick(View v, int pos, List<? extends BaseTrack> allTracks);
}
