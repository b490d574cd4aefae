/*
 * Lets the user choose what to browse for one group: tracks, playlists or wall tracks. Each tile
 * opens its own fragment class through openFragment. The title resolves the group from the int key
 * in the arguments.
 */
package com.solritra.murglar.vk.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseSelectorFragment;
import com.solritra.murglar.common.library.GroupVk;

import com.annimon.stream.Optional;

import com.solritra.murglar.common.utils.DownloadProvider;

public class VkGroupSelectorFragment extends BaseSelectorFragment {
    /**
     * Injected by the generated view binding from the layout ids before onViewCreated attaches the
     * listeners.
     */
    @BindView(R.id.tracks) protected FrameLayout tracks;
    @BindView(R.id.playlists) protected FrameLayout playlists;
    @BindView(R.id.wall) protected FrameLayout wall;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_selector_vk_group;
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        // super runs first so the bound tiles exist before listeners are set on them.
        super.onViewCreated(view, savedInstanceState);
        tracks.setOnClickListener(this::openTracks);
        playlists.setOnClickListener(this::openPlaylists);
        wall.setOnClickListener(this::openWall);
    }

    @Override
    public String getTitle() {
        // No arguments or a null store entry yields an empty title. An entry of another type
        // throws on the GroupVk cast.
        return Optional.ofNullable(getArguments())
                .map(VkGroupSelectorFragment::readGroupId)
                .map(DownloadProvider.getInstance()::get)
                .map(GroupVk.class::cast)
                .map(GroupVk::getName)
                .orElse("");
    }

    /**
     * A missing key reads as 0, the Bundle.getInt default.
     */
    private static Integer readGroupId(final Bundle bundle) {
        return bundle.getInt("com.solritra.murglar.GROUP");
    }

    private void openTracks(final View v) {
        openFragment(VkGroupTracksFragment.class);
    }

    private void openPlaylists(final View v) {
        openFragment(VkGroupPlaylistsFragment.class);
    }

    private void openWall(final View v) {
        openFragment(VkGroupWallTracksFragment.class);
    }
}
