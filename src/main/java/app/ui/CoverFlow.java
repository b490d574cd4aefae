/*
 * Collects a ViewPager and four float settings through a fluent Builder, then builds a CoverFlow.
 * The constructor copies them and installs a CoverFlowTransformer on the pager. Settings left
 * unset stay 0, which the transformer reads as "effect off". With no pager set, nothing is
 * installed.
 */
package app.ui;

import androidx.viewpager.widget.ViewPager;

public class CoverFlow {
    private final ViewPager viewPager;
    private final float extra;
    private final float scale;
    private final float rotation;
    private final float translation;

    public CoverFlow(CoverFlow.Builder builder) {
        if (builder == null) {
            // Only a null builder is rejected; a builder without a pager still yields an object.
            throw new IllegalArgumentException("A non-null CoverFlow.Builde must be provided");
        }

        viewPager = builder.viewPager;
        scale = builder.scale;
        translation = builder.translation;
        extra = builder.extra;
        rotation = builder.rotation;

        if (viewPager != null) {
            // The first argument false keeps the pager's normal drawing order for pages.
            viewPager.setPageTransformer(false, new CoverFlowTransformer(scale, translation, extra, rotation));
        }
    }

    public static class Builder {
        private ViewPager viewPager;
        private float translation;
        private float extra;
        private float scale;
        private float rotation;


        public CoverFlow.Builder setViewPager(ViewPager viewPager) {
            this.viewPager = viewPager;
            return this;
        }

        public CoverFlow.Builder setExtraTranslation(float extra) {
            this.extra = extra;
            return this;
        }

        public CoverFlow.Builder setScaleFactor(float scale) {
            this.scale = scale;
            return this;
        }

        public CoverFlow.Builder setTranslationFactor(float translation) {
            this.translation = translation;
            return this;
        }

        public CoverFlow.Builder setRotation(float rotation) {
            this.rotation = rotation;
            return this;
        }


        public CoverFlow build() {
            return new CoverFlow(this);
        }
    }

}
