package com.solritra.murglar.common.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.solritra.murglar.common.interfaces.FragmentToActivityAction;

/**
 * A screen of the main activity: its title, its part in the toolbar search, and the link to the
 * host that opens other screens.
 */
public abstract class BaseFragment extends Fragment {
    protected FragmentToActivityAction navigator;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentToActivityAction) {
            navigator = (FragmentToActivityAction) context;
        }
    }

    @Override
    public void onDetach() {
        navigator = null;
        super.onDetach();
    }

    /**
     * The toolbar title while the screen is shown; a screen without one leaves it empty.
     */
    public String getTitle() {
        return "";
    }

    public boolean isSearchable() {
        return false;
    }

    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    public boolean onQueryTextChange(String newText) {
        return false;
    }

    public boolean onSearchClose() {
        return false;
    }
}
