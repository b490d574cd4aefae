package com.solritra.murglar.common.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.solritra.murglar.R;
import com.kennyc.view.MultiStateView;

import g0.a_2;

public class BaseSearchFragment_ViewBinding implements Unbinder {
    private BaseSearchFragment target;

    public BaseSearchFragment_ViewBinding(BaseSearchFragment target, View source) {
        this.target = target;

        target.recyclerView = a_2.c(source, R.id.list, "field 'recyclerView'", RecyclerView.class);
        target.multiStateView = a_2.c(source, R.id.multiStateView, "field 'multiStateView'", MultiStateView.class);
    }
}
