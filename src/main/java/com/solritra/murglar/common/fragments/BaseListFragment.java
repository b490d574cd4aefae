/*
 * Builds a list screen in which subclasses load models into modelAdapter and a single ProgressItem
 * footer in progressAdapter marks that more pages can come. Both adapters sit in one FastAdapter
 * with the models first, so a model's global position equals its index. The scroll listener turns
 * reaching the end into onLoadMore(page) calls, which resetList and reset start and stop again.
 * Selection runs through ActionModeHelper, and typing in the search box filters items by tag while
 * pull-to-refresh is turned off. The adapters are fields, so loaded models survive view recreation
 * and are only loaded again when the adapter is empty.
 */
package com.solritra.murglar.common.fragments;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.IModelItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.adapters.ModelAdapter;
import com.mikepenz.fastadapter.select.SelectExtension;
import com.mikepenz.fastadapter_extensions.ActionModeHelper;
import com.mikepenz.fastadapter_extensions.items.ProgressItem;
import com.mikepenz.fastadapter_extensions.scroll.EndlessRecyclerOnScrollListener;
import com.solritra.murglar.R;
import com.kennyc.view.MultiStateView;
import com.turingtechnologies.materialscrollbar.DragScrollBar;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import mpegts2.DeviceInfo;
import mpegts2.ViewUtils;

/**
 * Base list screen built on a model adapter and a progress adapter. Subclasses supply loadItems
 * and createItem. Selection mode is on whenever getActionMenuResId returns something other than -1.
 */
public abstract class BaseListFragment<Model, Item extends IModelItem<Model, ?, ?>> extends BaseFragment {
    /**
     * Carries the swipe-refresh enabled state from the old view to the new one; null means no
     * saved state, so isSwipeRefreshEnabled decides.
     */
    private Boolean savedSwipeEnabled;

    @BindView(R.id.recycler_view)
    protected RecyclerView recyclerView;
    @BindView(R.id.multistate_view)
    protected MultiStateView multiStateView;
    @BindView(R.id.drag_scroll_bar)
    public DragScrollBar dragScrollBar;
    @BindView(R.id.swipe_refresh_layout)
    protected SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The method reference only binds createItem here; the subclass override runs later, each time
     * a model is turned into an item.
     */
    protected ModelAdapter<Model, Item> modelAdapter = new ModelAdapter<>(this::createItem);
    protected ItemAdapter<ProgressItem> progressAdapter;
    protected FastAdapter<Item> fastAdapter;

    protected ActionModeHelper<Item> actionModeHelper;
    protected EndlessRecyclerOnScrollListener endlessScrollListener;
    protected OnItemClickListener<Model> itemClickListener;
    protected OnActionItemClicked<Item> actionItemClickListener;

    /**
     * Holds the last error passed to showErrorState; tapping the error view shows it.
     */
    private Exception loadError;

    public BaseListFragment() {
        progressAdapter = ItemAdapter.items();
        // The order matters: the model adapter comes first, so the progress footer always comes
        // after the last model.
        fastAdapter = FastAdapter.with(Arrays.asList(new ModelAdapter[]{modelAdapter, progressAdapter}));
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The filter keeps an item when its tag contains the query, ignoring case (see
        // matchesQuery).
        modelAdapter.getItemFilter().withFilterPredicate(BaseListFragment::matchesQuery);

        // All three selection flags depend on getActionMenuResId, which is already called here in
        // onCreate, so an override must not need the view.
        fastAdapter.withSelectable(hasSelectionMode());
        fastAdapter.withMultiSelect(hasSelectionMode());
        fastAdapter.withSelectOnLongClick(hasSelectionMode());

        fastAdapter.withOnClickListener(this::onItemSelected);

        if (isPagingEnabled()) {
            endlessScrollListener = new EndlessRecyclerOnScrollListener(progressAdapter) {
                @Override
                public void onLoadMore(int currentPage) {
                    // Page 0 is the first page, which loadItems loads; resetPageCount() reports it
                    // here when the count starts again.
                    if (currentPage > 0) {
                        BaseListFragment.this.onLoadMore(modelAdapter, currentPage);
                    }
                }
            };
            // Adds the first footer, so a list that pages already shows it while the first page
            // loads.
            setupEndlessScroll();
        }
        if (hasSelectionMode()) {
            fastAdapter.withOnPreClickListener(this::onPreClick);
            fastAdapter.withOnPreLongClickListener(this::onPreLongClick);
            // Created only when a menu resource is given; with -1 actionModeHelper stays null and
            // the pre-click listeners are never set.
            actionModeHelper = new ActionModeHelper<>(fastAdapter, getActionMenuResId(), new ActionBarCallBack() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Tint the status bar while the action mode is shown
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        TypedValue value = new TypedValue();
                        requireContext().getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, value, true);
                        int statusBarColor = value.data;
                        requireActivity().getWindow().setStatusBarColor(statusBarColor);
                    }
                    return super.onCreateActionMode(mode, menu);
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        TypedValue value = new TypedValue();
                        requireContext().getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, value, true);
                        int statusBarColor = value.data;
                        requireActivity().getWindow().setStatusBarColor(statusBarColor);
                    }
                    super.onDestroyActionMode(mode);
                }
            });
            // Formats the selected count against modelAdapter.getAdapterItemCount(), for example
            // 3 and 20 give "3/20".
            actionModeHelper.withTitleProvider(this::formatCount);
        }
    }

    private boolean onItemSelected(View v, IAdapter<Item> adapter, Item item, int position) {
        // We only want to allow the user to select items from modelAdapter
        if (adapter == modelAdapter && itemClickListener != null && !(hasSelectionMode() && actionModeHelper.isActive())) {
            itemClickListener.onItemClick(v, position, modelAdapter.getModels());
            return true;
        }
        return false;
    }

    private boolean onPreClick(View v, IAdapter<Item> adapter, Item item, int position) {
        if (adapter == modelAdapter) {
            // A non-null result means the helper handled the click as a selection change;
            // returning true then stops the normal click listener.
            return actionModeHelper.onClick(item) != null;
        }
        return false;
    }

    private boolean onPreLongClick(View v, IAdapter<Item> adapter, Item item, int position) {
        if (adapter == modelAdapter) {
            // A long click on a model item starts action mode through the helper, using the item's
            // global position.
            return actionModeHelper.onLongClick((AppCompatActivity) getActivity(), position) != null;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // When the fragment still holds a view it is reused instead of inflating f_list again.
        if (getView() != null) {
            view = getView();
        } else {
            view = inflater.inflate(R.layout.f_list, container, false);
        }
        // Remember the swipe state of the previous view before rebinding
        if (swipeRefreshLayout != null) {
            savedSwipeEnabled = swipeRefreshLayout.isEnabled();
        }

        // Binding replaces the view fields, which is why the swipe state had to be read from the
        // old layout first.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ViewUtils.clearRecyclerView(recyclerView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean portrait = requireActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Portrait shows a single vertical column; any other orientation shows a two-column grid.
        recyclerView.setLayoutManager(portrait ? new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false) : new GridLayoutManager(getContext(), 2));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(fastAdapter);
        dragScrollBar.setRecyclerView(recyclerView);

        setupStateViews();

        TypedValue value = new TypedValue();
        Resources.Theme theme = requireContext().getTheme();
        // The refresh spinner uses the theme accent color and the window background behind it.
        theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true);

        int accentColor = value.data;
        swipeRefreshLayout.setColorSchemeColors(accentColor);
        theme.resolveAttribute(android.R.attr.windowBackground, value, true);

        int windowBackGround = value.data;
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(windowBackGround);
        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);

        // The saved state is used only once and then cleared, so the next fresh view falls back to
        // isSwipeRefreshEnabled again.
        swipeRefreshLayout.setEnabled(savedSwipeEnabled != null ? savedSwipeEnabled : isSwipeRefreshEnabled());
        savedSwipeEnabled = null;

        if (isPagingEnabled()) {
            // Removing first keeps the listener from being attached twice when the same
            // RecyclerView is set up again.
            recyclerView.removeOnScrollListener(endlessScrollListener);
            recyclerView.addOnScrollListener(endlessScrollListener);
        }

        if (!isScrollBarEnabled()) {
            dragScrollBar.setVisibility(View.GONE);
        }

        // Loads only when the adapter has no models, so coming back to a filled list does not
        // reload it.
        if (modelAdapter.getAdapterItemCount() == 0) {
            loadItems(modelAdapter, false);
        }

        if (navigator != null) {
            // Gives the current filter text back to the search box; an empty or missing constraint
            // is passed on as null.
            CharSequence query = modelAdapter.getItemFilter().getConstraint();
            navigator.setSearchQuery(query != null && query.length() > 0 ? query.toString() : null);
        }
    }

    protected void setupStateViews() {
        multiStateView.setViewForState(R.layout.loading_view, MultiStateView.VIEW_STATE_LOADING);
        multiStateView.setViewForState(R.layout.empty_view, MultiStateView.VIEW_STATE_EMPTY);
        multiStateView.setViewForState(R.layout.error_view, MultiStateView.VIEW_STATE_ERROR);
        final View errorView = multiStateView.getView(MultiStateView.VIEW_STATE_ERROR);
        if (errorView != null) {
            errorView.setOnClickListener(this::showErrorDialog);
        }
    }

    private void showErrorDialog(View view) {
        // Nothing is shown when no error was recorded.
        if (loadError == null) return;
        new AlertDialog.Builder(requireActivity())
                .setTitle(DeviceInfo.getString(R.string.error))
                .setMessage(loadError.toString())
                .show();
    }

    protected void showErrorState(Exception e) {
        this.loadError = e;
        multiStateView.setViewState(MultiStateView.VIEW_STATE_ERROR);
    }

    /**
     * Called when a first page arrives, before it is added. Paging starts again: the footer is
     * shown and the next scroll to the end loads page 1.
     */
    protected void resetList() {
        modelAdapter.clear();
        recyclerView.scrollToPosition(0);
        if (isPagingEnabled()) {
            // The old footer is removed before a new one is added, so exactly one ProgressItem
            // remains.
            clearStates();
            setupEndlessScroll();
            endlessScrollListener.enable();
            endlessScrollListener.resetPageCount();
        }
    }

    /**
     * Called when a page comes back empty (or fails): there is nothing more to load, so paging
     * stops and the footer goes until the list is loaded again.
     */
    protected void reset() {
        stopLoading();
        clearStates();
    }

    protected Optional<String> getSearchQuery() {
        // Empty when there are no arguments or the key is not set in them.
        return Optional
                .ofNullable(getArguments())
                .map(BaseListFragment::readSearchQuery);
    }

    private static String readSearchQuery(Bundle args) {
        return args.getString("com.solritra.murglar.SEARCH_QUERY");
    }

    private String formatCount(int count) {
        return String.format("%d/%d", count, modelAdapter.getAdapterItemCount());
    }

    private static boolean matchesQuery(IItem item, CharSequence constraint) {
        if (constraint == null) {
            return true;
        }
        String queryString = constraint.toString().toLowerCase();
        // Case-insensitive substring match on the tag, for example tag "Hello World" with query
        // "WOR" matches; a null constraint keeps every item.
        return item.getTag().toString().toLowerCase().contains(queryString);
    }

    protected void clearStates() {
        progressAdapter.clear();
    }

    protected void stopLoading() {
        // Needs paging to be enabled, since endlessScrollListener is only created in that case.
        endlessScrollListener.disable();
    }

    protected void hideRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    protected void showContent() {
        multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
    }

    protected void showEmptyState() {
        multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
    }

    protected void showLoading() {
        multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing more, since filtering already happens on every text change.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Swipe refresh stays off while a query is typed; onSearchClose turns it back on.
        modelAdapter.filter(newText);
        if (isSwipeRefreshEnabled()) {
            swipeRefreshLayout.setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public boolean onSearchClose() {
        // The closed box no longer filters the list.
        modelAdapter.filter(null);
        if (isSwipeRefreshEnabled()) {
            swipeRefreshLayout.setEnabled(true);
        }

        return false;
    }

    protected void onRefresh() {
        loadItems(modelAdapter, true);
    }

    protected void setupEndlessScroll() {
        // The footer is disabled and not selectable, so it can neither be clicked nor end up in
        // getSelectedItems.
        progressAdapter.add(new ProgressItem()
                .withEnabled(false)
                .withSelectable(false));
    }

    protected int getActionMenuResId() {
        return -1;
    }

    protected Set<Item> getSelectedItems() {
        return fastAdapter.getExtension(SelectExtension.class).getSelectedItems();
    }

    protected List<Model> getSelectedModels() {
        // The order of the models follows the iteration order of the selected-item set.
        return Stream.of(getSelectedItems()).map(Item::getModel).toList();
    }

    public void setItemClickListener(OnItemClickListener<Model> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setActionItemClickListener(OnActionItemClicked<Item> itemClickListener) {
        this.actionItemClickListener = itemClickListener;
    }

    protected boolean hasSelectionMode() {
        // The default of -1 means selection mode is off.
        return getActionMenuResId() != -1;
    }

    protected boolean isPagingEnabled() {
        return true;
    }

    protected boolean isScrollBarEnabled() {
        return true;
    }

    protected boolean isSwipeRefreshEnabled() {
        return true;
    }

    protected void onLoadMore(ModelAdapter<Model, Item> adapter, int page) {
        // please override me
    }

    /**
     * isSwiped is true when the load comes from pull-to-refresh and false when the view first
     * finds an empty adapter.
     */
    protected abstract void loadItems(ModelAdapter<Model, Item> sender, boolean isSwiped);

    protected abstract Item createItem(Model model);

    @FunctionalInterface
    public interface OnItemClickListener<Model> {
        /**
         * position is the index of the clicked model in models.
         */
        void onItemClick(View view, int position, List<Model> models);
    }

    @FunctionalInterface
    public interface OnActionItemClicked<Item extends IItem> {
        boolean onActionItemClicked(ActionMode actionMode, MenuItem item, FastAdapter<Item> adapter);
    }

    private class ActionBarCallBack implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Pull-to-refresh is turned off while items are being selected and turned on again in
            // onDestroyActionMode.
            if (isSwipeRefreshEnabled()) {
                swipeRefreshLayout.setEnabled(false);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the platform the menu did not change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Without a listener every action item click counts as unhandled.
            return actionItemClickListener != null && actionItemClickListener.onActionItemClicked(mode, item, fastAdapter);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (isSwipeRefreshEnabled()) {
                swipeRefreshLayout.setEnabled(true);
            }
        }
    }
}
