// Stand-in for kennyc's MultiStateView (com.kennyc:multistateview, not served): a frame that
// shows one of its content, loading, empty and error views.
package com.kennyc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solritra.murglar.R;

/**
 * Stands for kennyc's MultiStateView (com.kennyc.view.MultiStateView, 1.x int API; not served): a
 * FrameLayout that shows one of its content, loading, empty and error views at a time. The content
 * is the child given in the layout; the other views come from setViewForState or from the
 * msv_loadingView / msv_emptyView / msv_errorView layout attributes.
 */
public class MultiStateView extends FrameLayout {
    public static final int VIEW_STATE_CONTENT = 0;
    public static final int VIEW_STATE_ERROR = 1;
    public static final int VIEW_STATE_EMPTY = 2;
    public static final int VIEW_STATE_LOADING = 3;

    private final SparseArray<View> views = new SparseArray<>();
    private int viewState = VIEW_STATE_CONTENT;

    public MultiStateView(Context context) {
        this(context, null);
    }

    public MultiStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiStateView);
        viewState = a.getInt(R.styleable.MultiStateView_msv_viewState, VIEW_STATE_CONTENT);
        int[] layouts = {a.getResourceId(R.styleable.MultiStateView_msv_loadingView, 0),
                a.getResourceId(R.styleable.MultiStateView_msv_emptyView, 0),
                a.getResourceId(R.styleable.MultiStateView_msv_errorView, 0)};
        int[] states = {VIEW_STATE_LOADING, VIEW_STATE_EMPTY, VIEW_STATE_ERROR};
        a.recycle();
        for (int i = 0; i < layouts.length; i++) {
            if (layouts[i] != 0) setViewForState(layouts[i], states[i]);
        }
    }

    public void setViewForState(int layoutRes, int state) {
        View previous = views.get(state);
        if (previous != null) removeView(previous);
        View view = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        views.put(state, view);
        addView(view);
    }

    /** A child that is not one of the state views is the content. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (views.indexOfValue(child) < 0) views.put(VIEW_STATE_CONTENT, child);
        super.addView(child, index, params);
        child.setVisibility(views.get(viewState) == child ? VISIBLE : GONE);
    }

    public View getView(int state) {
        return views.get(state);
    }

    public void setViewState(int state) {
        viewState = state;
        for (int i = 0; i < views.size(); i++) {
            views.valueAt(i).setVisibility(views.keyAt(i) == state ? VISIBLE : GONE);
        }
    }
}
