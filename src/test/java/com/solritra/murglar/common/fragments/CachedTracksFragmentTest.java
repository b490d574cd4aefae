package com.solritra.murglar.common.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.kennyc.view.MultiStateView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CachedTracksFragmentTest {

    @Test
    public void showsTheEmptyStateBeforeAnythingIsCached() {
        CachedTracksFragment fragment = BaseListFragmentTest.host(new CachedTracksFragment());
        assertEquals(View.VISIBLE, fragment.multiStateView.getView(MultiStateView.VIEW_STATE_EMPTY).getVisibility());
        assertEquals(View.GONE, fragment.recyclerView.getVisibility());
    }
}
