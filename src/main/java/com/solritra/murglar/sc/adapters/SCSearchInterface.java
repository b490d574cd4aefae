/*
 * Extends SearchInterface with playlist callbacks whose lists accept any BasePlaylist subtype: a
 * click on one playlist at a position, and a request to show all.
 */
package com.solritra.murglar.sc.adapters;

import android.view.View;

import com.solritra.murglar.common.interfaces.SearchInterface;
import com.solritra.murglar.common.library.BasePlaylist;

import java.util.List;

public interface SCSearchInterface extends SearchInterface {

    void onPlaylistClick(View view, int position, List<? extends BasePlaylist> playlists);

    void onShowAllPlaylistsClick(View view, List<? extends BasePlaylist> playlists);

}
