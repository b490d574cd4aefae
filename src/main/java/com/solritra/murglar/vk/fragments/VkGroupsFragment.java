/*
 * Shows the user's VK groups as a single unpaged list loaded by VkApi.loadGroups. Tapping a group
 * puts that GroupVk into the shared DownloadProvider store and passes only the returned int key
 * under the GROUP name. The key goes to VkGroupSelectorFragment, and the group fragments it opens
 * look the object up again.
 */
package com.solritra.murglar.vk.fragments;

import android.os.Bundle;
import android.view.View;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseListFragment;
import com.solritra.murglar.common.library.GroupVk;
import com.solritra.murglar.common.library.VkApi;
import com.solritra.murglar.common.views.VkGroupItem;

import java.util.List;

import mpegts2.DeviceInfo;
import com.solritra.murglar.common.utils.DownloadProvider;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

public class VkGroupsFragment extends BaseListFragment<GroupVk, VkGroupItem> {

    @Override
    protected VkGroupItem createItem(final GroupVk object) {
        return new VkGroupItem(object);
    }

    @Override
    protected void loadItems(final ModelAdapter<GroupVk, VkGroupItem> adapter, final boolean requested) {
        // Loads that were not requested show the loading view before the call starts.
        if (!requested) {
            showLoading();
        }
        VkApi.loadGroups(getContext(), (exception, data) ->
                onGroupsLoaded(requested, adapter, exception, data)
        );
    }

    /**
     * Only a requested refresh hides the refresh indicator. An error shows the error state and
     * keeps the current rows. A non-empty result clears the list before adding, so reloading
     * replaces the groups instead of duplicating them.
     */
    private void onGroupsLoaded(final boolean requested, final ModelAdapter<GroupVk, VkGroupItem> adapter,
                                 final Exception exception, final List<GroupVk> data) {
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
        return DeviceInfo.getString(R.string.groups);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is registered in onCreate, before any row can be clicked.
        setItemClickListener(this::onGroupClicked);
    }

    /**
     * Does nothing while navigator is null. For a tap at position 0 where put returns 3, the
     * bundle carries GROUP=3, and the selector calls get(3) to recover that GroupVk.
     */
    private void onGroupClicked(final View view, final int position, final List<GroupVk> data) {
        if (navigator != null) {
            final int groupId = DownloadProvider.getInstance().put(data.get(position));
            final Bundle bundle = new Bundle();
            bundle.putInt("com.solritra.murglar.GROUP", groupId);
            navigator.openFragment(VkGroupSelectorFragment.class, bundle);
        }
    }

    @Override
    protected boolean isPagingEnabled() {
        // All groups arrive in one call, so no further pages are requested.
        return false;
    }

}
