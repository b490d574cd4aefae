package com.solritra.murglar.common.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.transition.TransitionFactory;

/**
 * A factory class that produces a generic {@link Transition}
 * that creates a {@link TransitionDrawable} to animate between the previous resource
 * and the current resource.
 */
public class CustomCrossfadeTransitionFactory implements TransitionFactory<Drawable> {

    private final int duration;
    private final boolean isCrossFadeEnabled;
    private Drawable currentDrawable = null;
    private CustomCrossfadeTransition resourceTransition;

    /**
     * The drawable passed here reaches only the transition made on the first build; to change it
     * later, call setCurrentDrawable on that transition.
     */
    protected CustomCrossfadeTransitionFactory(int duration,
                                               boolean isCrossFadeEnabled,
                                               Drawable currentDrawable) {
        this.duration = duration;
        this.isCrossFadeEnabled = isCrossFadeEnabled;
        this.currentDrawable = currentDrawable;
    }

    @Override
    public Transition<Drawable> build(DataSource dataSource, boolean isFirstResource) {
        // The data source and first-resource flag are ignored: every request built from this
        // factory gets the same transition instance.
        return getResourceTransition();
    }

    private Transition<Drawable> getResourceTransition() {
        // Created lazily on the first build and then reused, so its duration, cross-fade flag and
        // drawable are fixed from that point on.
        if (resourceTransition == null) {
            resourceTransition = new CustomCrossfadeTransition(duration, isCrossFadeEnabled, currentDrawable);
        }
        return resourceTransition;
    }

    /**
     * Returns null until build has been called at least once.
     */
    public CustomCrossfadeTransition getCustomCrossfadeTransition() {
        return resourceTransition;
    }

    /**
     * A Builder class for {@link CustomCrossfadeTransitionFactory}.
     */
    public static class Builder {
        private static final int DEFAULT_DURATION_MS = 300;

        private final int durationMillis;

        private boolean isCrossFadeEnabled;
        private Drawable currentDrawable;

        /**
         * Constructor for a new Builder, sets a default animation time duration to 300ms.
         */
        public Builder() {
            this(DEFAULT_DURATION_MS);
        }

        /**
         * Constructor for a new Builder, takes in a transition time duration(in ms).
         *
         * @param durationMillis The transition time duration in millis to be passed into
         *                       each {@link android.graphics.drawable.TransitionDrawable}
         *                       that's created.
         */
        public Builder(int durationMillis) {
            this.durationMillis = durationMillis;
        }

        public Builder setCrossFadeEnabled(boolean crossFadeEnabled) {
            isCrossFadeEnabled = crossFadeEnabled;
            return this;
        }

        /**
         * Returns a {@link CustomCrossfadeTransitionFactory} using current parameters.
         *
         * @return a new {@link CustomCrossfadeTransitionFactory}.
         */
        public CustomCrossfadeTransitionFactory build() {
            return new CustomCrossfadeTransitionFactory(durationMillis, isCrossFadeEnabled, currentDrawable);
        }

        public Builder setCurrentDrawable(Drawable currentDrawable) {
            this.currentDrawable = currentDrawable;
            return this;
        }
    }

    /**
     * Inner class, so every instance belongs to an enclosing factory.
     */
    public class CustomCrossfadeTransition implements Transition<Drawable> {
        private final int duration;
        private final boolean isCrossFadeEnabled;
        private Drawable currentDrawable;

        public CustomCrossfadeTransition(int duration, boolean isCrossFadeEnabled, Drawable currentDrawable) {
            this.duration = duration;
            this.isCrossFadeEnabled = isCrossFadeEnabled;
            this.currentDrawable = currentDrawable;
        }

        public void setCurrentDrawable(Drawable currentDrawable) {
            this.currentDrawable = currentDrawable;
        }

        @Override
        public boolean transition(Drawable current, Transition.ViewAdapter adapter) {
            // The drawable the view shows now wins over the stored one; if neither exists, a
            // transparent layer keeps the TransitionDrawable at two layers.
            Drawable previous = currentDrawable;
            if (adapter.getCurrentDrawable() != null) {
                previous = adapter.getCurrentDrawable();
            } else if (previous == null) {
                previous = new ColorDrawable(Color.TRANSPARENT);
            }
            TransitionDrawable result = new TransitionDrawable(new Drawable[] { previous, current });
            // With cross-fade off, the first layer stays fully drawn while the second fades in
            // over it.
            result.setCrossFadeEnabled(isCrossFadeEnabled);
            result.startTransition(duration);
            adapter.setDrawable(result);
            // True tells Glide the drawable has already been set on the view, so it does not set
            // the resource itself.
            return true;
        }
    }
}
