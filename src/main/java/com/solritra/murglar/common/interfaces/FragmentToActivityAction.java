/*
 * Actions a fragment can ask its host to perform: open a fragment with arguments, open settings,
 * or set the search query.
 */
package com.solritra.murglar.common.interfaces;

import android.os.Bundle;

import com.solritra.murglar.common.fragments.BaseFragment;

public interface FragmentToActivityAction {
    void openFragment(Class<? extends BaseFragment> cls, Bundle args);

    void openSettings();

    void setSearchQuery(String searchQuery);
}
