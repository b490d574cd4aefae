/*
 * Drives the search screen's three result rows: tracks at position 0, playlists at 1 and albums at
 * 2. Each row has a title, a nested vertical list of up to three preview items, a show-all button
 * and a loading, empty or error view. Binding a row that has no stored results starts a first-page
 * search for the query. The callback stores the full list in the matching field and gives its
 * first three items to that row's preview adapter. Item clicks and show-all clicks hand the full
 * stored list to the host, not just the preview.
 */
package com.solritra.murglar.sc.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.solritra.murglar.R;
import com.solritra.murglar.common.library.LibrarySC;
import com.solritra.murglar.common.library.PlaylistSC;
import com.solritra.murglar.common.library.TrackSC;
import com.solritra.murglar.common.utils.MultiStateUtil;
import com.solritra.murglar.common.views.BasePlaylistItem;
import com.kennyc.view.MultiStateView;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.ModelAdapter;

import app.ui.ScPlaylistItem;
import app.ui.ScTrackItem;

import java.util.ArrayList;
import java.util.List;

import mpegts2.DeviceInfo;

public class SCSearchResultsAdapter extends RecyclerView.Adapter<SCSearchResultsAdapter.SearchResultViewHolder>{

    private SCSearchInterface host;
    /**
     * With an empty query there are no rows and no searches, as getItemCount and the bind checks
     * show.
     */
    private String query;

    /**
     * Each ModelAdapter turns a model into a row item through its converter method reference.
     * Tracks, albums and playlists use separate adapters, so each row's preview holds its own
     * items.
     */
    @NonNull
    private ModelAdapter<TrackSC, ScTrackItem> tracksAdapter = new ModelAdapter<>(this::toTrackItem);
    @NonNull
    private ModelAdapter<PlaylistSC, BasePlaylistItem<PlaylistSC>> albumsAdapter = new ModelAdapter<>(this::toPlaylistItem);
    @NonNull
    private ModelAdapter<PlaylistSC, BasePlaylistItem<PlaylistSC>> playlistsAdapter = new ModelAdapter<>(this::toPlaylistItem);

    /**
     * Each FastAdapter wraps one ModelAdapter and is set on one row's nested RecyclerView. Its
     * click listener is attached in the constructor.
     */
    @NonNull
    private FastAdapter<ScTrackItem> tracksSection = FastAdapter.with(tracksAdapter);
    @NonNull
    private FastAdapter<BasePlaylistItem<PlaylistSC>> playlistsSection = FastAdapter.with(playlistsAdapter);
    @NonNull
    private FastAdapter<BasePlaylistItem<PlaylistSC>> albumsSection = FastAdapter.with(albumsAdapter);

    /**
     * These are the full result lists of the last successful search, and the load callbacks
     * replace them whole. They start empty, and an empty list at bind time triggers a search.
     */
    @NonNull
    private List<TrackSC> tracks = new ArrayList<>();
    @NonNull
    private List<PlaylistSC> playlists = new ArrayList<>();
    @NonNull
    private List<PlaylistSC> albums = new ArrayList<>();

    public SCSearchResultsAdapter(@NonNull SCSearchInterface host, @NonNull String query) {
        this.host = host;
        this.query = query;

        // A listener reports the position within the preview. The preview holds the first three
        // results in order, so that position also indexes the full stored list. Example: tapping
        // the third preview track calls onTrackClick with position 2 and all stored tracks.
        tracksSection.withOnClickListener((view, models, item, position) -> onTrackItemClick(host, view, models, item, position));
        playlistsSection.withOnClickListener((view, models, item, position) -> onPlaylistItemClick(host, view, models, item, position));
        albumsSection.withOnClickListener((view, models, item, position) -> onAlbumItemClick(host, view, models, item, position));
    }

    private void bindAlbums(@NonNull SearchResultViewHolder holder) {
        // Title
        holder.title.setText(DeviceInfo.getString(R.string.albums_option));

        // Items
        holder.recyclerView.setAdapter(albumsSection);
        // Loading is shown first. It is then replaced either later by the search callback or at
        // once by the else branch for stored results.
        holder.multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);

        // "Show all" button
        holder.button.setOnClickListener(this::onAllAlbumsClick);

        // A search runs only while nothing is stored and the query is non-empty. Rebinding after a
        // successful non-empty result reuses the stored list. An empty result leaves the list
        // empty, so the next bind searches again.
        if (albums.isEmpty() && !query.isEmpty()) {
            // Page 0 is requested. The callback captures this holder, so the outcome is shown in
            // the row that started the search.
            LibrarySC.searchAlbums(holder.itemView.getContext(), (e, results) -> onAlbumsLoaded(holder, e, results), query, 0);
        } else {
            MultiStateUtil.handleMultiStateView(holder.multiStateView, null, albums);
        }
    }

    private void bindPlaylists(@NonNull SearchResultViewHolder holder) {
        // Title
        holder.title.setText(DeviceInfo.getString(R.string.playlists_option));

        // Items
        holder.recyclerView.setAdapter(playlistsSection);
        holder.multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);

        // "Show all" button
        holder.button.setOnClickListener(this::onAllPlaylistsClick);

        if (playlists.isEmpty() && !query.isEmpty()) {
            LibrarySC.searchPlaylists(holder.itemView.getContext(), (e, results) -> onPlaylistsLoaded(holder, e, results), query, 0);
        } else {
            MultiStateUtil.handleMultiStateView(holder.multiStateView, null, playlists);
        }
    }

    private void bindTracks(@NonNull SearchResultViewHolder holder) {
        // Title
        holder.title.setText(DeviceInfo.getString(R.string.tracks));

        // Items
        holder.recyclerView.setAdapter(tracksSection);
        holder.multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);

        // "Show all" button
        holder.button.setOnClickListener(this::onAllTracksClick);

        if (tracks.isEmpty() && !query.isEmpty()) {
            LibrarySC.searchTracks(holder.itemView.getContext(), (e, results) -> onTracksLoaded(holder, e, results), query, 0);
        } else {
            MultiStateUtil.handleMultiStateView(holder.multiStateView, null, tracks);
        }
    }

    /**
     * On success the full list replaces albums and only its first three items go to the preview
     * adapter. On failure albums keeps its old value and the error goes to the state view.
     * Example: 8 results store all 8 and add 3 preview items, while 2 results add both.
     */
    private void onAlbumsLoaded(@NonNull SearchResultViewHolder holder, Exception e, List<PlaylistSC> results) {
        if (e == null) {
            albums = results;
            albumsAdapter.add(
                    Stream.of(results)
                            .limit(3L)
                            .collect(Collectors.toList())
            );
        }
        MultiStateUtil.handleMultiStateView(holder.multiStateView, e, albums);
    }

    private void onPlaylistsLoaded(@NonNull SearchResultViewHolder holder, Exception e, List<PlaylistSC> results) {
        if (e == null) {
            playlists = results;
            playlistsAdapter.add(
                    Stream.of(results)
                            .limit(3L)
                            .collect(Collectors.toList())
            );
        }
        MultiStateUtil.handleMultiStateView(holder.multiStateView, e, playlists);
    }

    private void onTracksLoaded(@NonNull SearchResultViewHolder holder, Exception e, List<TrackSC> results) {
        if (e == null) {
            tracks = results;
            tracksAdapter.add(
                    Stream.of(results)
                            .limit(3L)
                            .collect(Collectors.toList())
            );
        }
        MultiStateUtil.handleMultiStateView(holder.multiStateView, e, tracks);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchResultViewHolder holder, int position) {
        // A new vertical layout manager is set on every bind, before the bind method attaches the
        // section adapter.
        holder.recyclerView.setLayoutManager(
                new LinearLayoutManager(holder.recyclerView.getContext(),
                        RecyclerView.VERTICAL, false)
        );
        // The position picks the category. getItemCount returns only 0 or 3, so positions are
        // always 0 to 2.
        switch (position) {
            case 0:
                bindTracks(holder);
                break;
            case 1:
                bindPlaylists(holder);
                break;
            case 2:
                bindAlbums(holder);
                break;
        }
    }

    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_search_category_suggestion, parent, false);
        return new SearchResultViewHolder(view);
    }

    @NonNull
    private ScTrackItem toTrackItem(@NonNull TrackSC origin) {
        return new ScTrackItem(origin);
    }

    @NonNull
    private ScPlaylistItem toPlaylistItem(@NonNull PlaylistSC source) {
        return new ScPlaylistItem(source);
    }

    /**
     * Returning true tells FastAdapter that the click was handled.
     */
    private boolean onTrackItemClick(@NonNull SCSearchInterface host, View view, IAdapter adapter, ScTrackItem item, int position) {
        host.onTrackClick(view, position, tracks);
        return true;
    }

    private boolean onPlaylistItemClick(@NonNull SCSearchInterface host, View view, IAdapter adapter, BasePlaylistItem<PlaylistSC> item, int position) {
        host.onPlaylistClick(view, position, playlists);
        return true;
    }

    private boolean onAlbumItemClick(@NonNull SCSearchInterface host, View view, IAdapter adapter, BasePlaylistItem<PlaylistSC> item, int position) {
        host.onAlbumClick(view, position, albums);
        return true;
    }

    /**
     * Show-all passes the whole stored list. That list is still empty if the search failed or has
     * not returned yet.
     */
    private void onAllAlbumsClick(@NonNull View view) {
        host.onShowAllAlbumsClick(view, albums);
    }

    private void onAllPlaylistsClick(@NonNull View view) {
        host.onShowAllPlaylistsClick(view, playlists);
    }

    private void onAllTracksClick(@NonNull View view) {
        host.onShowAllTracksClick(view, tracks);
    }

    @Override
    public int getItemCount() {
        // Three category rows for any non-empty query, none for an empty one.
        return query.isEmpty() ? 0 : 3;
    }

    public class  SearchResultViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.search_category_text) TextView title;
        @BindView(R.id.brief_search_result_recycler_view) RecyclerView recyclerView;
        @BindView(R.id.view_all_button) FrameLayout button;
        @BindView(R.id.multistate_view) MultiStateView multiStateView;
        SearchResultViewHolder(View itemView) {
            super(itemView);
            // The binding must run first, because it fills multiStateView, which the next lines
            // use.
            ButterKnife.bind(this, itemView);
            // Each row shows its own loading, empty and error views, so a category without
            // results says so while the others show theirs.
            multiStateView.setViewForState(R.layout.loading_view, MultiStateView.VIEW_STATE_LOADING);
            multiStateView.setViewForState(R.layout.empty_view, MultiStateView.VIEW_STATE_EMPTY);
            multiStateView.setViewForState(R.layout.error_view, MultiStateView.VIEW_STATE_ERROR);
        }
    }
}
