/*
 * Extends SearchInterface with Deezer search callbacks: a click on one artist or playlist, passed
 * with a position and the full list, and a request to show all of them.
 */
package com.solritra.murglar.deezer.adapters;

import android.view.View;

import com.solritra.murglar.common.interfaces.SearchInterface;
import com.solritra.murglar.common.library.ArtistDzr;
import com.solritra.murglar.common.library.PlaylistDzr;

import java.util.List;

public interface DeezerSearchInterface extends SearchInterface {

    void onArtistClick(View view, int position, List<ArtistDzr> artists);

    void onShowAllArtistsClick(View view, List<ArtistDzr> artists);

    void onPlaylistClick(View view, int position, List<PlaylistDzr> playlists);

    void onShowAllPlaylistsClick(View view, List<PlaylistDzr> playlists);

}
