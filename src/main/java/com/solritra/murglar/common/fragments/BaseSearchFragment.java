/*
 * Base class for screens that search as the user types. Query changes are debounced on a Timer and
 * then applied on the UI thread. A non-empty query swaps the list adapter for one from
 * createSearchAdapter, and an empty query shows the empty state. Subclasses supply the layout, the
 * default adapter and the search adapter. Opening a result puts the chosen model or list into
 * DownloadProvider, then passes only its int key and the current query to the navigator.
 * searchQuery is shared state, read by applySearchQuery, both open methods and onResume.
 */
package com.solritra.murglar.common.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.AppUtils;
import com.solritra.murglar.common.utils.DownloadProvider;
import com.kennyc.view.MultiStateView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mpegts2.ViewUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseSearchFragment extends BaseFragment {
    @BindView(R.id.recycler) protected RecyclerView recyclerView;
    @BindView(R.id.multistate_view) protected MultiStateView multiStateView;

    /**
     * Last applied query, written only by applySearchQuery. It starts empty, so the first layout
     * shows the empty state.
     */
    private String searchQuery = "";
    /**
     * Replaced on every keystroke, because a cancelled Timer cannot schedule new tasks.
     */
    private Timer searchTimer = new Timer();

    protected abstract int getLayoutId();

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract RecyclerView.Adapter createSearchAdapter(String query);

    private void applySearchQuery(String query) {
        // The comparison ignores case, so "Rock" followed by "rock" starts no new search and
        // searchQuery keeps "Rock".
        if (query.equalsIgnoreCase(searchQuery)) {
            return;
        }

        searchQuery = query;

        // An empty query leaves the current adapter in place and only switches the state view to
        // empty.
        if (searchQuery.isEmpty()) {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
            return;
        }

        RecyclerView.Adapter adapter = createSearchAdapter(searchQuery);
        recyclerView.setAdapter(adapter);
        multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
    }

    /**
     * selectedIndex must be a valid index into models, or models.get throws before anything opens.
     * With no navigator, nothing is stored and nothing opens.
     */
    protected void openSearchResultItem(String argument, List<? extends Parcelable> models, int selectedIndex, Class<? extends BaseFragment> fragment) {
        if (navigator == null) {
            return;
        }

        // Only the int key returned by DownloadProvider goes into the bundle, stored under the
        // caller's argument name.
        int key = DownloadProvider.getInstance().put(models.get(selectedIndex));

        Bundle extras = new Bundle();
        extras.putInt(argument, key);
        extras.putString("com.solritra.murglar.SEARCH_QUERY", searchQuery);
        navigator.openFragment(fragment, extras);
    }

    protected void openSearchResultList(String argument, List<? extends Parcelable> models, Class<? extends BaseListFragment> fragment) {
        if (navigator == null) {
            return;
        }

        // Unlike openSearchResultItem, the whole list is stored under a single key.
        int key = DownloadProvider.getInstance().put(models);

        Bundle extras = new Bundle();
        extras.putInt(argument, key);
        extras.putString("com.solritra.murglar.SEARCH_QUERY", searchQuery);
        navigator.openFragment(fragment, extras);
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Debounce typing: the search runs only after 700 ms without a new query
        searchTimer.cancel();
        // The task runs on the timer's background thread. applySearchQuery touches views, so it is
        // posted to the UI thread.
        searchTimer = new Timer();
        searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppUtils.runOnUiThread(() -> applySearchQuery(query));
            }
        }, 700);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does not search at once; only the debounced change applies the query.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //noinspection ResultOfMethodCallIgnored
        createSearchAdapter(searchQuery);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An existing view is reused rather than inflated again, but it is still rebound to this
        // fragment.
        View view = getView() == null ? inflater.inflate(getLayoutId(), container, false) : getView();
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The default adapter is set on every view creation. With a non-empty query, the state
        // view is left as the layout sets it.
        recyclerView.setAdapter(createAdapter());

        if (StringUtils.isEmpty(searchQuery)) {
            multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A query still waiting for its delay would change the views of the destroyed layout.
        searchTimer.cancel();
        // The timer cancelled above stays unusable until the next onQueryTextChange replaces it.
        ViewUtils.clearRecyclerView(recyclerView);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (navigator != null) {
            // An empty query is passed as null, not as "".
            navigator.setSearchQuery(StringUtils.isEmpty(searchQuery) ? null : searchQuery);
        }
    }
}
