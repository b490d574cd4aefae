package com.solritra.murglar.common.views;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.solritra.murglar.R;

/**
 * Cover-flow style page transformer. Each effect (rotation, scale, margin) runs only when its
 * parameter is non-zero, so zero turns that effect off.
 */
public class CoverTransformer implements ViewPager.PageTransformer {

    public float scale = 0;
    private float
            pagerMargin = 0,
            spaceValue = 0,
            rotationY = 0;

    public CoverTransformer(float scale, float pagerMargin, float spaceValue, float rotationY) {
        this.scale = scale;
        this.pagerMargin = pagerMargin;
        this.spaceValue = spaceValue;
        this.rotationY = rotationY;
    }

    /**
     * Clamps value into [min, max]. The lower bound is applied first, so if min > max the result
     * is max.
     */
    public static float getFloat(float value, float min, float max) {
        return Math.min(max, Math.max(min, value));
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        View view = page.findViewById(R.id.root);

        if (position < -1) {
            // page is off-screen to the left, nothing to translate
        } else if (position <= 0) {
            //its a page from the center to left
            page.setTranslationX(-position);
            if (view != null) {
                view.setTranslationX(position);
            }
        } else if (position <= 1) {
            //its a page from the center to right
            page.setTranslationX(-position);
            if (view != null) {
                view.setTranslationX(position);
            }
        }

        if (rotationY != 0) {
            // Rotation grows with distance from the center and is capped at rotationY. For
            // example, rotationY 30 at position -0.5 gives 15. Left pages turn by +15 and right
            // pages by -15.
            float angle = Math.min(rotationY, Math.abs(rotationY * position));

            // Rotation, scale and margin all need the page layout to contain R.id.root.
            assert view != null;
            view.setRotationY(position < 0 ? angle : -angle);
        }

        if (scale != 0) {
            // scale the page down the further it is from the center, but not below 0.3
            float current = getFloat(1 - Math.abs(scale * position), .3f, 1);

            assert view != null;

            view.setScaleX(current);
            view.setScaleY(current);
        }

        if (pagerMargin != 0) {
            // this will change the distance from the center of the current page to the previous and the next page
            float current = pagerMargin * position;

            if (spaceValue != 0) {
                // this does scale the change of the x translation property
                float extra = getFloat(Math.abs(spaceValue * position), 0, 50);

                current += position > 0 ? extra : -extra;
            }

            assert view != null;
            // This replaces the view translation set above whenever pagerMargin is non-zero.
            view.setTranslationX(current);
        }
    }
}
