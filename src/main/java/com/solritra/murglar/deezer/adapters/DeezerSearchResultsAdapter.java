/*
 * Shows search results as a vertical list of four sections (tracks, artists, albums and
 * playlists), and each row holds its own nested RecyclerView. For each section the adapter keeps a
 * full result list, a ModelAdapter that turns models into items, and a FastAdapter that the nested
 * view displays. Binding a row sets its title and attaches that section's FastAdapter. While the
 * stored list is still empty, binding also starts a search for page 0, and its callback keeps the
 * full list and adds the first three entries. Item clicks and the view-all button hand the full
 * stored list to the DeezerSearchInterface callback.
 */
package com.solritra.murglar.deezer.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.ModelAdapter;
import com.solritra.murglar.R;
import com.solritra.murglar.common.library.AlbumDzr;
import com.solritra.murglar.common.library.ArtistDzr;
import com.solritra.murglar.common.library.DeezerApi;
import com.solritra.murglar.common.library.PlaylistDzr;
import com.solritra.murglar.common.library.TrackDzr;
import com.solritra.murglar.common.views.DeezerAlbumItem;
import com.solritra.murglar.common.views.DeezerArtistItem;
import com.solritra.murglar.common.views.DeezerPlaylistItem;
import com.solritra.murglar.common.views.DeezerTrackItem;
import com.kennyc.view.MultiStateView;

import java.util.ArrayList;
import java.util.List;

import mpegts2.DeviceInfo;
import com.solritra.murglar.common.utils.MultiStateUtil;

public class DeezerSearchResultsAdapter extends RecyclerView.Adapter<DeezerSearchResultsAdapter.SearchResultViewHolder>
{
    /**
     * Holds one section row. ButterKnife.bind in the constructor fills the four annotated fields
     * from the inflated view by id, so they are set before any bind method reads them.
     */
    class SearchResultViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.view_all_button)
        FrameLayout button;

        @BindView(R.id.multistate_view)
        MultiStateView multiStateView;

        @BindView(R.id.brief_search_result_recycler_view)
        RecyclerView recyclerView;

        @BindView(R.id.search_category_text)
        TextView title;

        SearchResultViewHolder(final View view)
        {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Each section has three parts: the full result list used for clicks and view-all, a
     * ModelAdapter that builds items from models, and the FastAdapter that wraps it and is set on
     * the nested RecyclerView. The lists start as empty ArrayLists so the isEmpty checks in the
     * bind methods work before any search has returned.
     */
    private List<AlbumDzr> albums;
    private ModelAdapter<AlbumDzr, DeezerAlbumItem> albumAdapter;
    private FastAdapter<DeezerAlbumItem> albumSection;
    private List<ArtistDzr> artists;
    private ModelAdapter<ArtistDzr, DeezerArtistItem> artistAdapter;
    private FastAdapter<DeezerArtistItem> artistSection;
    private DeezerSearchInterface callback;
    /**
     * The search text. An empty query gives zero rows, so no section is bound and no request is
     * sent.
     */
    private String query;
    private List<PlaylistDzr> playlists;
    private ModelAdapter<PlaylistDzr, DeezerPlaylistItem> playlistAdapter;
    private FastAdapter<DeezerPlaylistItem> playlistSection;
    private List<TrackDzr> tracks;
    private ModelAdapter<TrackDzr, DeezerTrackItem> trackAdapter;
    private FastAdapter<DeezerTrackItem> trackSection;

    public DeezerSearchResultsAdapter(final DeezerSearchInterface callback, final String q)
    {
        // Each ModelAdapter gets a function from model to item, and FastAdapter.with wraps it. The
        // click listeners below are attached to the FastAdapters, so the positions they receive
        // count within one section.
        trackAdapter = new ModelAdapter<>(dzr -> createTrackItem(dzr));
        albumAdapter = new ModelAdapter<>(dzr -> createAlbumItem(dzr));
        artistAdapter = new ModelAdapter<>(dzr -> createArtistItem(dzr));
        playlistAdapter = new ModelAdapter<>(dzr -> createPlaylistItem(dzr));
        trackSection = FastAdapter.with(trackAdapter);
        artistSection = FastAdapter.with(artistAdapter);
        albumSection = FastAdapter.with(albumAdapter);
        playlistSection = FastAdapter.with(playlistAdapter);
        tracks = new ArrayList<>();
        artists = new ArrayList<>();
        albums = new ArrayList<>();
        playlists = new ArrayList<>();
        this.callback = callback;
        query = q;
        // The lambdas use the constructor argument callback, which is the same object stored in
        // this.callback.
        trackSection.withOnClickListener((v, a, i, p) -> onTrackItemClick(callback, v, a, i, p));
        artistSection.withOnClickListener((v, a, i, p) -> onArtistItemClick(callback, v, a, i, p));
        albumSection.withOnClickListener((v, a, i, p) -> onAlbumItemClick(callback, v, a, i, p));
        playlistSection.withOnClickListener((v, a, i, p) -> onPlaylistItemClick(callback, v, a, i, p));
    }

    /**
     * On success the stored list is replaced by the whole result and only a slice goes into the
     * section adapter. On failure the earlier stored list, empty at first, stays. Either way
     * handleMultiStateView gets the exception and the stored list, not the three-item slice.
     * Example: a search that finds 20 albums leaves albums with 20 entries and shows 3 items.
     */
    private void onAlbumsLoaded(final SearchResultViewHolder holder, final Exception exception, final List<AlbumDzr> albums)
    {
        if (exception == null)
        {
            this.albums = albums;
            // only the first three results are shown in the section
            albumAdapter.add(Stream.of(albums).limit(3).collect(Collectors.toList()));
        }
        MultiStateUtil.handleMultiStateView(holder.multiStateView, exception, this.albums);
    }

    private void onArtistsLoaded(final SearchResultViewHolder holder, final Exception exception, final List<ArtistDzr> artists)
    {
        if (exception == null)
        {
            this.artists = artists;
            artistAdapter.add(Stream.of(artists).limit(3).collect(Collectors.toList()));
        }
        MultiStateUtil.handleMultiStateView(holder.multiStateView, exception, this.artists);
    }

    private void onPlaylistsLoaded(final SearchResultViewHolder holder, final Exception exception, final List<PlaylistDzr> playlists)
    {
        if (exception == null)
        {
            this.playlists = playlists;
            playlistAdapter.add(Stream.of(playlists).limit(3).collect(Collectors.toList()));
        }
        MultiStateUtil.handleMultiStateView(holder.multiStateView, exception, this.playlists);
    }

    private void onTracksLoaded(final SearchResultViewHolder holder, final Exception exception, final List<TrackDzr> tracks)
    {
        if (exception == null)
        {
            this.tracks = tracks;
            trackAdapter.add(Stream.of(tracks).limit(3).collect(Collectors.toList()));
        }
        MultiStateUtil.handleMultiStateView(holder.multiStateView, exception, this.tracks);
    }

    /**
     * The loading state is set before any request, so the row shows it while waiting. The view-all
     * listener is set again on every bind because RecyclerView reuses holders.
     */
    private void bindAlbumsSection(final SearchResultViewHolder holder)
    {
        holder.title.setText(DeviceInfo.getString(R.string.albums));
        holder.recyclerView.setAdapter(albumSection);
        holder.multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
        holder.button.setOnClickListener(v -> onAlbumsMoreClick(v));
        // A request goes out only while the stored list is empty. A search that returned nothing
        // leaves the list empty, so binding this row again sends the request again. In practice
        // query is never empty here, since getItemCount returns 0 for an empty query.
        if (albums.isEmpty() && !query.isEmpty())
        {
            // The callback captures the holder bound now, and the result is applied to that
            // holder's MultiStateView when it arrives.
            DeezerApi.searchAlbums(holder.itemView.getContext(), (exception, list) -> onAlbumsLoaded(holder, exception, list), query, 0);
            return;
        }
        // When results are already stored, no new request is made and the state is settled
        // directly from the stored list with no exception.
        MultiStateUtil.handleMultiStateView(holder.multiStateView, null, albums);
    }

    private void bindArtistsSection(final SearchResultViewHolder holder)
    {
        holder.title.setText(DeviceInfo.getString(R.string.artists));
        holder.recyclerView.setAdapter(artistSection);
        holder.multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
        holder.button.setOnClickListener(v -> onArtistsMoreClick(v));
        if (artists.isEmpty() && !query.isEmpty())
        {
            DeezerApi.searchArtists(holder.itemView.getContext(), (exception, list) -> onArtistsLoaded(holder, exception, list), query, 0);
            return;
        }
        MultiStateUtil.handleMultiStateView(holder.multiStateView, null, artists);
    }

    private void bindPlaylistsSection(final SearchResultViewHolder holder)
    {
        holder.title.setText(DeviceInfo.getString(R.string.playlists));
        holder.recyclerView.setAdapter(playlistSection);
        holder.multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
        holder.button.setOnClickListener(v -> onPlaylistsMoreClick(v));
        if (playlists.isEmpty() && !query.isEmpty())
        {
            DeezerApi.searchPlaylists(holder.itemView.getContext(), (exception, list) -> onPlaylistsLoaded(holder, exception, list), query, 0);
            return;
        }
        MultiStateUtil.handleMultiStateView(holder.multiStateView, null, playlists);
    }

    private void bindTracksSection(final SearchResultViewHolder holder)
    {
        holder.title.setText(DeviceInfo.getString(R.string.tracks));
        holder.recyclerView.setAdapter(trackSection);
        holder.multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
        holder.button.setOnClickListener(v -> onTracksMoreClick(v));
        if (tracks.isEmpty() && !query.isEmpty())
        {
            DeezerApi.searchTracks(holder.itemView.getContext(), (exception, list) -> onTracksLoaded(holder, exception, list), query, 0);
            return;
        }
        MultiStateUtil.handleMultiStateView(holder.multiStateView, null, tracks);
    }

    /**
     * Items built here pass true as the second constructor argument, while the favourites screens
     * build the same item types with false.
     */
    private DeezerAlbumItem createAlbumItem(final AlbumDzr dzr)
    {
        return new DeezerAlbumItem(dzr, true);
    }

    private DeezerArtistItem createArtistItem(final ArtistDzr dzr)
    {
        return new DeezerArtistItem(dzr, true);
    }

    private DeezerPlaylistItem createPlaylistItem(final PlaylistDzr dzr)
    {
        return new DeezerPlaylistItem(dzr, true);
    }

    private DeezerTrackItem createTrackItem(final TrackDzr dzr)
    {
        return new DeezerTrackItem(dzr, true);
    }

    /**
     * position counts within the section, which shows the first three entries of albums, so it
     * indexes the same entry in the full list passed on. Returning true reports the click to
     * FastAdapter as handled.
     */
    private boolean onAlbumItemClick(final DeezerSearchInterface callback, final View view, final IAdapter<DeezerAlbumItem> adapter, final DeezerAlbumItem deezerAlbumItem, final int position)
    {
        callback.onAlbumClick(view, position, albums);
        return true;
    }

    private boolean onArtistItemClick(final DeezerSearchInterface callback, final View view, final IAdapter<DeezerArtistItem> adapter, final DeezerArtistItem deezerArtistItem, final int position)
    {
        callback.onArtistClick(view, position, artists);
        return true;
    }

    private boolean onPlaylistItemClick(final DeezerSearchInterface callback, final View view, final IAdapter<DeezerPlaylistItem> adapter, final DeezerPlaylistItem deezerPlaylistItem, final int position)
    {
        callback.onPlaylistClick(view, position, playlists);
        return true;
    }

    private boolean onTrackItemClick(final DeezerSearchInterface callback, final View view, final IAdapter<DeezerTrackItem> adapter, final DeezerTrackItem deezerTrackItem, final int position)
    {
        callback.onTrackClick(view, position, tracks);
        return true;
    }

    /**
     * View all passes the whole stored list, not just the three entries shown. Before any
     * successful search it is the initial empty list.
     */
    private void onAlbumsMoreClick(final View view)
    {
        callback.onShowAllAlbumsClick(view, albums);
    }

    private void onArtistsMoreClick(final View view)
    {
        callback.onShowAllArtistsClick(view, artists);
    }

    private void onPlaylistsMoreClick(final View view)
    {
        callback.onShowAllPlaylistsClick(view, playlists);
    }

    private void onTracksMoreClick(final View view)
    {
        callback.onShowAllTracksClick(view, tracks);
    }

    // one section each for tracks, artists, albums and playlists
    @Override
    public int getItemCount()
    {
        // Example: query "abc" gives 4 rows, matching the four cases in onBindViewHolder, while
        // query "" gives 0, so nothing is bound or requested.
        int n;
        if (query.isEmpty())
        {
            n = 0;
        }
        else
        {
            n = 4;
        }
        return n;
    }

    @Override
    public void onBindViewHolder(final SearchResultViewHolder vh, final int position)
    {
        final RecyclerView recyclerView = vh.recyclerView;
        // A new vertical LinearLayoutManager is set on every bind, replacing any earlier one on
        // that nested view.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false));
        // Position 0 is tracks, 1 is artists, 2 is albums and 3 is playlists. Any other position
        // binds nothing.
        if (position != 0)
        {
            if (position != 1)
            {
                if (position != 2)
                {
                    if (position == 3)
                    {
                        bindPlaylistsSection(vh);
                    }
                }
                else
                {
                    bindAlbumsSection(vh);
                }
            }
            else
            {
                bindArtistsSection(vh);
            }
        }
        else
        {
            bindTracksSection(vh);
        }
    }

    @Override
    public SearchResultViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new SearchResultViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_search_result_section, viewGroup, false));
    }
}
