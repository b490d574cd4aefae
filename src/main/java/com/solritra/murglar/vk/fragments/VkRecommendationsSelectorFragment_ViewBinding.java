/*
 * Fills the selector fragment's four panel fields from a view by id, and clears them again on
 * unbind. The constructor does the lookups and keeps the target. unbind works only once, because
 * it nulls the target and a second call throws.
 */
package com.solritra.murglar.vk.fragments;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;

import com.solritra.murglar.R;

import butterknife.internal.Utils;

public class VkRecommendationsSelectorFragment_ViewBinding implements Unbinder {
    private VkRecommendationsSelectorFragment target;

    public VkRecommendationsSelectorFragment_ViewBinding(VkRecommendationsSelectorFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if an id is missing or if the view is not a FrameLayout.
        // The quoted field name is used in that message.
        target.recommendations = Utils.findRequiredViewAsType(source, R.id.recommendations, "field 'recommendations'", FrameLayout.class);
        target.popular = Utils.findRequiredViewAsType(source, R.id.popular, "field 'popular'", FrameLayout.class);
        target.novelties = Utils.findRequiredViewAsType(source, R.id.novelties, "field 'novelties'", FrameLayout.class);
        target.history = Utils.findRequiredViewAsType(source, R.id.history, "field 'history'", FrameLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        VkRecommendationsSelectorFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before the fields, so any later unbind fails the check above.
        this.target = null;

        target.recommendations = null;
        target.popular = null;
        target.novelties = null;
        target.history = null;
    }
}
