/*
 * Shows four panels from its layout, and each one opens a different VK list fragment through
 * openFragment: recommendations, popular, novelties or history. onViewCreated sets the click
 * listeners after the superclass call, so the four FrameLayout fields must already be bound by
 * then.
 */
package com.solritra.murglar.vk.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseSelectorFragment;

import mpegts2.DeviceInfo;

public class VkRecommendationsSelectorFragment extends BaseSelectorFragment {
    @BindView(R.id.recommendations)
    protected FrameLayout recommendations;

    @BindView(R.id.popular)
    protected FrameLayout popular;

    @BindView(R.id.novelties)
    protected FrameLayout novelties;

    @BindView(R.id.history)
    protected FrameLayout history;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_vk_recommendations_selector;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The superclass call comes first. The wiring below dereferences the bound panel fields
        // and would throw if they were still null.
        super.onViewCreated(view, savedInstanceState);

        // Each listener ignores the tapped view and only picks the fragment class to open.
        recommendations.setOnClickListener(this::openRecommendations);
        popular.setOnClickListener(this::openPopular);
        novelties.setOnClickListener(this::openNovelties);
        history.setOnClickListener(this::openHistory);
    }

    private void openRecommendations(View view) {
        openFragment(VkRecommendationsFragment.class);
    }

    private void openPopular(View view) {
        openFragment(VkPopularFragment.class);
    }

    private void openNovelties(View view) {
        openFragment(VkNoveltiesFragment.class);
    }

    private void openHistory(View view) {
        openFragment(VkHistoryFragment.class);
    }

    /**
     * Uses the same title string as VkRecommendationsFragment, so the selector and the
     * recommendations list show the same heading.
     */
    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.title_vk_recommendations);
    }
}
