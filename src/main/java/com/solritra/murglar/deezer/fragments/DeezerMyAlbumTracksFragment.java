/*
 * Album tracks screen as in DeezerAlbumTracksFragment, with shuffle enabled.
 */
package com.solritra.murglar.deezer.fragments;

public class DeezerMyAlbumTracksFragment extends DeezerAlbumTracksFragment
{
    @Override
    protected boolean isShuffleEnabled()
    {
        return true;
    }
}
