/*
 * Lets the user choose what to browse for one friend: tracks, playlists or wall tracks. Each of
 * the three tiles opens its own fragment class through openFragment. The title resolves the friend
 * from the int key stored in the arguments.
 */
package com.solritra.murglar.vk.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseSelectorFragment;
import com.solritra.murglar.common.library.UserVk;

import com.annimon.stream.Optional;

import com.solritra.murglar.common.utils.DownloadProvider;

public class VkFriendSelectorFragment extends BaseSelectorFragment {
    /**
     * Filled in by the generated view binding from the layout ids before onViewCreated runs.
     */
    @BindView(R.id.tracks) protected FrameLayout tracks;
    @BindView(R.id.playlists) protected FrameLayout playlists;
    @BindView(R.id.wall) protected FrameLayout wall;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_selector_vk_friend;
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are attached here, after super, because the bound views exist only once the
        // view has been created.
        tracks.setOnClickListener(this::openTracks);
        playlists.setOnClickListener(this::openPlaylists);
        wall.setOnClickListener(this::openWall);
    }

    @Override
    public String getTitle() {
        // Same lookup as in the friend list fragments. No arguments or a null store entry yields
        // an empty title, and a non-UserVk entry throws on the cast.
        return Optional.ofNullable(getArguments())
                .map(VkFriendSelectorFragment::readFriendId)
                .map(DownloadProvider.getInstance()::get)
                .map(UserVk.class::cast)
                .map(UserVk::getName)
                .orElse("");
    }

    /**
     * Yields 0 when the key is missing, since Bundle.getInt defaults to 0.
     */
    private static Integer readFriendId(final Bundle bundle) {
        return bundle.getInt("com.solritra.murglar.FRIEND");
    }

    private void openTracks(final View v) {
        openFragment(VkFriendTracksFragment.class);
    }

    private void openPlaylists(final View v) {
        openFragment(VkFriendPlaylistsFragment.class);
    }

    private void openWall(final View v) {
        openFragment(VkFriendWallTracksFragment.class);
    }
}
