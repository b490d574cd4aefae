/*
 * Shows Yandex Music search results as four fixed sections: tracks, artists, albums and playlists.
 * Each row has a title, a short nested list, a view-all button and a state view. When a row binds
 * and its category's cached list is empty, a search starts at offset 0. The loaded list is kept
 * whole for clicks and view-all, while only its first three items go into the nested adapter. Each
 * category has a full list, a ModelAdapter of items and a FastAdapter that wraps it, and the row's
 * RecyclerView shows that FastAdapter. Clicks and view-all taps go to the YandexSearchInterface
 * listener along with the full list.
 */
package com.solritra.murglar.yandex.adapters;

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
import com.solritra.murglar.common.library.AlbumYnd;
import com.solritra.murglar.common.library.ArtistYnd;
import com.solritra.murglar.common.library.PlaylistYnd;
import com.solritra.murglar.common.library.TrackYnd;
import com.solritra.murglar.common.library.YandexMusicApi;
import com.solritra.murglar.common.utils.MultiStateUtil;
import com.solritra.murglar.common.views.YandexAlbumItem;
import com.solritra.murglar.common.views.YandexArtistItem;
import com.solritra.murglar.common.views.YandexPlaylistItem;
import com.kennyc.view.MultiStateView;

import app.ui.YandexTrackItem;

import java.util.ArrayList;
import java.util.List;

import mpegts2.DeviceInfo;

public class YandexSearchResultsAdapter extends RecyclerView.Adapter<YandexSearchResultsAdapter.SearchResultViewHolder> {
    /**
     * Full result lists, one per category. They start empty, only a successful load replaces them,
     * and nothing here clears them.
     */
    private List<TrackYnd> tracks = new ArrayList<>();
    private List<ArtistYnd> artists = new ArrayList<>();
    private List<AlbumYnd> albums = new ArrayList<>();
    private List<PlaylistYnd> playlists = new ArrayList<>();

    /**
     * Item adapters that hold the preview rows. The load handlers add to them, and nothing here
     * removes items.
     */
    private ModelAdapter<TrackYnd, YandexTrackItem> trackItems = new ModelAdapter<>(this::createTrackItem);
    private ModelAdapter<AlbumYnd, YandexAlbumItem> albumItems = new ModelAdapter<>(this::createAlbumItem);
    private ModelAdapter<ArtistYnd, YandexArtistItem> artistItems = new ModelAdapter<>(this::createArtistItem);
    private ModelAdapter<PlaylistYnd, YandexPlaylistItem> playlistItems = new ModelAdapter<>(this::createPlaylistItem);

    /**
     * Each FastAdapter wraps its category's ModelAdapter and is set on the nested RecyclerView
     * when that category's row binds.
     */
    private FastAdapter<YandexTrackItem> trackAdapter = FastAdapter.with(trackItems);
    private FastAdapter<YandexArtistItem> artistAdapter = FastAdapter.with(artistItems);
    private FastAdapter<YandexAlbumItem> albumAdapter = FastAdapter.with(albumItems);
    private FastAdapter<YandexPlaylistItem> playlistAdapter = FastAdapter.with(playlistItems);

    private YandexSearchInterface listener;
    /**
     * Fixed for the adapter's lifetime. An empty query makes the adapter show no rows and start no
     * searches.
     */
    private String query;

    public YandexSearchResultsAdapter(YandexSearchInterface listener, String query) {
        this.listener = listener;
        this.query = query;

        // The listeners are set in the constructor, so they are in place before any row binds.
        // Each handler returns true.
        trackAdapter.withOnClickListener((v, a, item, p) -> onTrackAction(listener, v, a, item, p));
        artistAdapter.withOnClickListener((v, a, item, p) -> onArtistAction(listener, v, a, item, p));
        albumAdapter.withOnClickListener((v, a, item, p) -> onAlbumAction(listener, v, a, item, p));
        playlistAdapter.withOnClickListener((v, a, item, p) -> onPlaylistAction(listener, v, a, item, p));
    }

    @Override
    public int getItemCount() {
        // Four rows, one per category, or none when the query is empty.
        return query.isEmpty() ? 0 : 4;
    }

    @Override
    public void onBindViewHolder(SearchResultViewHolder holder, int position) {
        // Every bind sets a new vertical layout manager on the nested list, whatever the row is.
        holder.recyclerView.setLayoutManager(new LinearLayoutManager(holder.recyclerView.getContext(), RecyclerView.VERTICAL, false));

        // The position picks the category: 0 tracks, 1 artists, 2 albums, 3 playlists. Any other
        // position gets only the layout manager.
        switch (position) {
            case 0:
                bindTracks(holder);
                break;
            case 1:
                bindArtists(holder);
                break;
            case 2:
                bindAlbums(holder);
                break;
            case 3:
                bindPlaylists(holder);
                break;
        }
    }

    private void bindTracks(SearchResultViewHolder holder) {
        holder.title.setText(DeviceInfo.getString(R.string.tracks));
        holder.recyclerView.setAdapter(trackAdapter);

        // The row shows loading until the request returns or the cached list is passed to
        // handleMultiStateView below.
        holder.multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
        holder.button.setOnClickListener(this::showTracks);
        // A non-empty cached list is shown again without a new request. An empty one, including
        // the result of a search with no hits, is fetched again on every bind.
        if (tracks.isEmpty() && !query.isEmpty()) {
            YandexMusicApi.loadSearchTracks(holder.itemView.getContext(),
                    (e, tracks) -> onTracksLoaded(holder, e, tracks),
                    query, 0);
        } else {
            // The error argument is null here, so the state view is chosen from the cached list
            // alone.
            MultiStateUtil.handleMultiStateView(holder.multiStateView, null, tracks);
        }
    }

    /**
     * Same steps as bindTracks, using the artists list, the artist adapter and the artist search.
     */
    private void bindArtists(SearchResultViewHolder holder) {
        holder.title.setText(DeviceInfo.getString(R.string.artists));
        holder.recyclerView.setAdapter(artistAdapter);

        holder.multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
        holder.button.setOnClickListener(this::showArtists);
        if (artists.isEmpty() && !query.isEmpty()) {
            YandexMusicApi.loadSearchArtists(holder.itemView.getContext(),
                    (e, artists) -> onArtistsLoaded(holder, e, artists),
                    query, 0);
        } else {
            MultiStateUtil.handleMultiStateView(holder.multiStateView, null, artists);
        }
    }

    /**
     * Same steps as bindTracks, using the albums list, the album adapter and the album search.
     */
    private void bindAlbums(SearchResultViewHolder holder) {
        holder.title.setText(DeviceInfo.getString(R.string.albums));
        holder.recyclerView.setAdapter(albumAdapter);

        holder.multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
        holder.button.setOnClickListener(this::showAlbums);
        if (albums.isEmpty() && !query.isEmpty()) {
            YandexMusicApi.loadSearchAlbums(holder.itemView.getContext(),
                    (e, albums) -> onAlbumsLoaded(holder, e, albums),
                    query, 0);
        } else {
            MultiStateUtil.handleMultiStateView(holder.multiStateView, null, albums);
        }
    }

    /**
     * Same steps as bindTracks, using the playlists list, the playlist adapter and the playlist
     * search.
     */
    private void bindPlaylists(SearchResultViewHolder holder) {
        holder.title.setText(DeviceInfo.getString(R.string.playlists));
        holder.recyclerView.setAdapter(playlistAdapter);

        holder.multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
        holder.button.setOnClickListener(this::showPlaylists);
        if (playlists.isEmpty() && !query.isEmpty()) {
            YandexMusicApi.loadSearchPlaylists(holder.itemView.getContext(),
                    (e, playlists) -> onPlaylistsLoaded(holder, e, playlists),
                    query, 0);
        } else {
            MultiStateUtil.handleMultiStateView(holder.multiStateView, null, playlists);
        }
    }

    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same section layout, and the holder binds its views in its own
        // constructor.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result_section, parent, false);
        return new SearchResultViewHolder(v);
    }

    // the preview list shows only the first three results
    private void onTracksLoaded(SearchResultViewHolder holder, Exception e, List<TrackYnd> tracks) {
        // On error the previous list is kept and passed to handleMultiStateView with the error.
        if (e == null) {
            // The whole list becomes the cache for clicks and view-all, and only the preview goes
            // into the nested adapter. For example, 25 tracks give 25 cached and 3 shown.
            this.tracks = tracks;
            trackItems.add(Stream.of(tracks).limit(3).collect(Collectors.toList()));
        }
        MultiStateUtil.handleMultiStateView(holder.multiStateView, e, this.tracks);
    }

    /**
     * Same as onTracksLoaded for artists. On error the old artists list is kept and shown with the
     * error.
     */
    private void onArtistsLoaded(SearchResultViewHolder holder, Exception e, List<ArtistYnd> artists) {
        if (e == null) {
            this.artists = artists;
            artistItems.add(Stream.of(artists).limit(3).collect(Collectors.toList()));
        }
        MultiStateUtil.handleMultiStateView(holder.multiStateView, e, this.artists);
    }

    /**
     * Same as onTracksLoaded for albums. On error the old albums list is kept and shown with the
     * error.
     */
    private void onAlbumsLoaded(SearchResultViewHolder holder, Exception e, List<AlbumYnd> albums) {
        if (e == null) {
            this.albums = albums;
            albumItems.add(Stream.of(albums).limit(3).collect(Collectors.toList()));
        }
        MultiStateUtil.handleMultiStateView(holder.multiStateView, e, this.albums);
    }

    /**
     * Same as onTracksLoaded for playlists. On error the old playlists list is kept and shown with
     * the error.
     */
    private void onPlaylistsLoaded(SearchResultViewHolder holder, Exception e, List<PlaylistYnd> playlists) {
        if (e == null) {
            this.playlists = playlists;
            playlistItems.add(Stream.of(playlists).limit(3).collect(Collectors.toList()));
        }
        MultiStateUtil.handleMultiStateView(holder.multiStateView, e, this.playlists);
    }

    private boolean onTrackAction(YandexSearchInterface listener, View v, IAdapter<?> adapter, YandexTrackItem item, int pos) {
        // pos is the row's place in the nested preview and is passed with the full list. It points
        // at the same track as long as the preview holds the list's first items in order.
        listener.onTrackClick(v, pos, tracks);
        return true;
    }

    private boolean onArtistAction(YandexSearchInterface listener, View v, IAdapter<?> adapter, YandexArtistItem item, int pos) {
        // Same as onTrackAction, using the cached artists list.
        listener.onArtistClick(v, pos, artists);
        return true;
    }

    private boolean onAlbumAction(YandexSearchInterface listener, View v, IAdapter<?> adapter, YandexAlbumItem item, int pos) {
        // Same as onTrackAction, using the cached albums list.
        listener.onAlbumClick(v, pos, albums);
        return true;
    }

    private boolean onPlaylistAction(YandexSearchInterface listener, View v, IAdapter<?> adapter, YandexPlaylistItem item, int pos) {
        // Same as onTrackAction, using the cached playlists list.
        listener.onPlaylistClick(v, pos, playlists);
        return true;
    }

    private void showTracks(View view) {
        // View-all passes the cached list, which is still empty if no load has succeeded.
        listener.onShowAllTracksClick(view, tracks);
    }

    private void showArtists(View view) {
        listener.onShowAllArtistsClick(view, artists);
    }

    private void showAlbums(View view) {
        listener.onShowAllAlbumsClick(view, albums);
    }

    private void showPlaylists(View view) {
        listener.onShowAllPlaylistsClick(view, playlists);
    }

    /**
     * Every preview item in this adapter is built with true as its second argument.
     */
    private YandexTrackItem createTrackItem(TrackYnd track) {
        return new YandexTrackItem(track, true);
    }

    private YandexArtistItem createArtistItem(ArtistYnd artist) {
        return new YandexArtistItem(artist, true);
    }

    private YandexAlbumItem createAlbumItem(AlbumYnd album) {
        return new YandexAlbumItem(album, true);
    }

    private YandexPlaylistItem createPlaylistItem(PlaylistYnd playlist) {
        return new YandexPlaylistItem(playlist, true);
    }

    /**
     * Holds one section row's views. ButterKnife.bind in the constructor fills the annotated
     * fields through the generated binding class.
     */
    class SearchResultViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.multistate_view)
        MultiStateView multiStateView;

        @BindView(R.id.search_category_text)
        TextView title;

        @BindView(R.id.view_all_button)
        FrameLayout button;

        @BindView(R.id.brief_search_result_recycler_view)
        RecyclerView recyclerView;

        SearchResultViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
