package com.solritra.murglar.common.fragments;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.select.SelectExtension;
import com.solritra.murglar.R;
import com.solritra.murglar.common.library.BasePlaylist;
import com.solritra.murglar.common.library.Saver;
import com.solritra.murglar.common.utils.DownloadProvider;
import com.solritra.murglar.common.views.BasePlaylistItem;

import java.util.List;

/**
 * Lists playlists in a list without paging. Clicking one stores it in DownloadProvider and opens
 * the subclass's tracks fragment with the returned id under the same key that
 * BasePlaylistTracksFragment reads. A long click starts selection with the playlist action menu,
 * whose items queue the selected playlists for download or select every playlist.
 */
public abstract class BasePlaylistsFragment<Model extends BasePlaylist<?>, Item extends BasePlaylistItem<Model>>
        extends BaseListFragment<Model, Item> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, which has already configured selection from
        // getActionMenuResId.
        setItemClickListener(this::onPlaylistClicked);
        setActionItemClickListener(this::onPlaylistActionClicked);
    }

    @Override
    protected int getActionMenuResId() {
        return R.menu.action_playlists;
    }

    public abstract Class<? extends BasePlaylistTracksFragment<Model, ?, ?>> getTracksFragmentClass();

    @Override
    protected boolean isPagingEnabled() {
        return false;
    }

    private void onPlaylistClicked(View v, int position, List<Model> modelList) {
        // Without a navigator there is nowhere to open the tracks, so the click does nothing.
        if (navigator == null) return;

        // position indexes modelList directly, because the model adapter comes first in the
        // combined adapter.
        int playlistId = DownloadProvider.getInstance().put(modelList.get(position));
        Bundle args = new Bundle();
        args.putInt("com.solritra.murglar.PLAYLIST", playlistId);

        navigator.openFragment(getTracksFragmentClass(), args);
    }

    private boolean onPlaylistActionClicked(ActionMode actionMode, MenuItem menuItem, FastAdapter<Item> adapter) {
        if (menuItem.getItemId() == R.id.action_download_to_general_folder) {
            Saver.enqueuePlaylists(getSelectedModels());
            // Finishing ends action mode once the downloads are queued.
            actionMode.finish();
        } else if (menuItem.getItemId() == R.id.action_download_to_own_folder) {
            Saver.enqueuePlaylistsToOwnFolder(getSelectedModels());
            actionMode.finish();
        } else if (menuItem.getItemId() == R.id.action_select_all) {
            SelectExtension<Item> selectExtension = adapter.getExtension(SelectExtension.class);
            for (int i = 0; i < modelAdapter.getAdapterItemCount(); i++) {
                // The local index is turned into the global position the select extension works
                // with; the footer is never part of this loop.
                selectExtension.select(modelAdapter.getGlobalPosition(i));
            }
            // Refreshes action mode so its count reflects the new selection.
            actionModeHelper.checkActionMode((AppCompatActivity) getActivity());
        }

        // Every menu item counts as handled, including ids not matched above.
        return true;
    }
}
