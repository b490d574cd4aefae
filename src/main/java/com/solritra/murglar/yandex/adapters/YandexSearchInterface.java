/*
 * Pairs each result kind with two callbacks: one for a single item, carrying a position beside the
 * full list, and one for showing all.
 */
package com.solritra.murglar.yandex.adapters;

import android.view.View;

import com.solritra.murglar.common.interfaces.SearchInterface;
import com.solritra.murglar.common.library.ArtistYnd;
import com.solritra.murglar.common.library.PlaylistYnd;

import java.util.List;

/**
 * Adds artist and playlist click callbacks for Yandex search results to SearchInterface.
 */
public interface YandexSearchInterface extends SearchInterface {

    void onArtistClick(View view, int position, List<ArtistYnd> artists);

    void onShowAllArtistsClick(View view, List<ArtistYnd> artists);

    /**
     * Playlist callbacks mirror the artist ones above, typed to PlaylistYnd.
     */
    void onPlaylistClick(View view, int position, List<PlaylistYnd> playlists);

    void onShowAllPlaylistsClick(View view, List<PlaylistYnd> playlists);

}
