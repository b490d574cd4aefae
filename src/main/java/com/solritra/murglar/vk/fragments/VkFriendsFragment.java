/*
 * Shows the user's VK friends as a single unpaged list loaded by VkApi.loadFriends. Tapping a
 * friend stores that UserVk in the shared DownloadProvider store and passes only the returned int
 * key under the FRIEND name. The key goes to VkFriendSelectorFragment, whose child fragments read
 * it back the same way. Loading and refresh states are switched around the asynchronous callback.
 */
package com.solritra.murglar.vk.fragments;

import android.os.Bundle;
import android.view.View;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseListFragment;
import com.solritra.murglar.common.library.UserVk;
import com.solritra.murglar.common.library.VkApi;
import com.solritra.murglar.common.views.VkUserItem;

import java.util.List;

import mpegts2.DeviceInfo;
import com.solritra.murglar.common.utils.DownloadProvider;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

public class VkFriendsFragment extends BaseListFragment<UserVk, VkUserItem> {

    @Override
    protected VkUserItem createItem(final UserVk object) {
        return new VkUserItem(object);
    }

    @Override
    protected void loadItems(final ModelAdapter<UserVk, VkUserItem> adapter, final boolean requested) {
        // Loads that were not requested show the loading view before the call starts.
        if (!requested) {
            showLoading();
        }
        VkApi.loadFriends(getContext(), (exception, data) ->
                onFriendsLoaded(requested, adapter, exception, data)
        );
    }

    /**
     * requested marks a pull-to-refresh, so only that path hides the refresh indicator. An error
     * shows the error state and leaves the adapter untouched. A non-empty result clears the list
     * first, so a refresh replaces the rows instead of appending a second copy.
     */
    private void onFriendsLoaded(final boolean requested, final ModelAdapter<UserVk, VkUserItem> adapter,
                                 final Exception exception, final List<UserVk> data) {
        if (requested) {
            hideRefreshing();
        }
        if (exception == null) {
            if (data.isEmpty()) {
                showEmptyState();
            } else {
                resetList();
                adapter.add(data);
                showContent();
            }
        } else {
            showErrorState(exception);
        }
    }

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.friends);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is set in onCreate so it is in place before any item can be tapped.
        setItemClickListener(this::onFriendClicked);
    }

    /**
     * The click is ignored while navigator is null. If the tap is at position 2 and put returns 5,
     * the bundle carries FRIEND=5 and the selector later calls get(5) to recover the same UserVk.
     */
    private void onFriendClicked(final View view, final int position, final List<UserVk> data) {
        if (navigator != null) {
            final int friendId = DownloadProvider.getInstance().put(data.get(position));
            final Bundle bundle = new Bundle();
            bundle.putInt("com.solritra.murglar.FRIEND", friendId);
            navigator.openFragment(VkFriendSelectorFragment.class, bundle);
        }
    }

    @Override
    protected boolean isPagingEnabled() {
        // The whole friend list comes back from one call, so no more pages are requested.
        return false;
    }
}
