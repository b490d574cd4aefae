/*
 * Shows one artist's albums in a list without paging. openArtistAlbums registers the artist with
 * DownloadProvider and puts the returned int id into the arguments under the artist key, and
 * getArtistFromArguments reverses that chain from arguments to id to the stored object cast to
 * ArtistDzr. loadItems either requests the discography or shows an error when no artist resolves.
 * onArtistLoaded fills the list, and a tapped album opens DeezerAlbumTracksFragment.
 */
package com.solritra.murglar.deezer.fragments;

import android.os.Bundle;
import android.view.View;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseListFragment;
import com.solritra.murglar.common.library.AlbumDzr;
import com.solritra.murglar.common.library.ArtistDzr;
import com.solritra.murglar.common.library.BaseArtist;
import com.solritra.murglar.common.library.DeezerApi;
import com.solritra.murglar.common.views.DeezerAlbumItem;

import com.annimon.stream.Optional;

import mpegts2.DeviceInfo;
import com.solritra.murglar.common.utils.DownloadProvider;

import com.solritra.murglar.common.interfaces.FragmentToActivityAction;

import java.util.List;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

public class DeezerArtistAlbumsFragment extends BaseListFragment<AlbumDzr, DeezerAlbumItem>
{
    /**
     * Bundle.getInt returns 0 when the key is absent, so a missing id reaches the registry as 0
     * rather than ending the chain.
     */
    private static Integer getArtistId(final Bundle bundle)
    {
        return bundle.getInt("com.solritra.murglar.ARTIST");
    }

    /**
     * A first load shows the loading state before the request, while a refresh skips it. The same
     * flag later decides whether hideRefreshing runs.
     */
    private void loadArtistAlbums(final ModelAdapter<AlbumDzr, DeezerAlbumItem> itemAdapter, final boolean refresh, final ArtistDzr artist)
    {
        if (!refresh)
        {
            showLoading();
        }
        DeezerApi.loadArtistDiscography(this.getContext(), (exception, loadedArtist) -> this.onArtistLoaded(refresh, itemAdapter, exception, loadedArtist), artist);
    }

    /**
     * pos indexes the list the base class passes with the click. That album goes to
     * openAlbumTracks with this fragment's navigator, which returns without effect when the
     * navigator is null.
     */
    private void onAlbumClick(final View view, final int pos, final List<AlbumDzr> list)
    {
        DeezerAlbumTracksFragment.openAlbumTracks(this.navigator, list.get(pos));
    }

    /**
     * The albums come from the artist returned by the request. An empty album list only shows the
     * empty state. Otherwise resetList runs before the albums are added, and showContent follows.
     */
    private void onArtistLoaded(final boolean refresh, final ModelAdapter<AlbumDzr, DeezerAlbumItem> itemAdapter, final Exception exception, final ArtistDzr artist)
    {
        if (refresh)
        {
            hideRefreshing();
        }
        if (exception == null)
        {
            if (artist.getAlbums().isEmpty())
            {
                showEmptyState();
                return;
            }
            resetList();
            itemAdapter.add(artist.getAlbums());
            showContent();
            return;
        }
        showErrorState(exception);
    }

    public static void openArtistAlbums(final FragmentToActivityAction navigator, final ArtistDzr artist)
    {
        if (navigator == null)
        {
            return;
        }
        final int artistId = DownloadProvider.getInstance().put(artist);
        final Bundle bundle = new Bundle();
        bundle.putInt("com.solritra.murglar.ARTIST", artistId);
        navigator.openFragment(DeezerArtistAlbumsFragment.class, bundle);
    }

    @Override
    protected DeezerAlbumItem createItem(final AlbumDzr dzr)
    {
        return new DeezerAlbumItem(dzr, true);
    }

    @Override
    protected void loadItems(final ModelAdapter<AlbumDzr, DeezerAlbumItem> itemAdapter, final boolean refresh)
    {
        this.getArtistFromArguments().ifPresentOrElse(artist -> this.onArtistResolved(itemAdapter, refresh, artist), () -> this.onArtistMissing());
    }

    @Override
    protected boolean isPagingEnabled()
    {
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setItemClickListener((view, pos, list) -> this.onAlbumClick(view, pos, list));
    }

    private Optional<ArtistDzr> getArtistFromArguments()
    {
        // ofNullable turns missing arguments into an empty result, which loadItems answers with
        // the error state and getTitle with an empty string. ArtistDzr.class::cast throws
        // ClassCastException if the object stored under that id is of another type.
        return Optional.ofNullable(this.getArguments())
                .map(DeezerArtistAlbumsFragment::getArtistId)
                .map(id -> DownloadProvider.getInstance().get(id))
                .map(ArtistDzr.class::cast);
    }

    private void onArtistMissing()
    {
        this.showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.no_data)));
    }

    private void onArtistResolved(final ModelAdapter<AlbumDzr, DeezerAlbumItem> itemAdapter, final boolean refresh, final ArtistDzr artist)
    {
        this.loadArtistAlbums(itemAdapter, refresh, artist);
    }

    @Override
    public String getTitle()
    {
        return this.getArtistFromArguments()
                .map(BaseArtist::getName)
                .orElse("");
    }
}
