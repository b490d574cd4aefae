/*
 * Sets the inner cover image's rotation, scale and horizontal offset from each page's scroll
 * position, where 0 is centred and ±1 is one page away. Every effect whose factor is 0 is skipped.
 */
package app.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.solritra.murglar.R;

public class CoverFlowTransformer implements ViewPager.PageTransformer {
    private float translationFactor;
    private float rotationFactor;
    public float scaleFactor;
    private float extraTranslation;

    public CoverFlowTransformer(float scaleFactor, float translationFactor, float extraTranslation, float rotationFactor) {
        this.scaleFactor = scaleFactor;
        this.translationFactor = translationFactor;
        this.extraTranslation = extraTranslation;
        this.rotationFactor = rotationFactor;

    }

    /**
     * Bounds val to [min, max]; for example, clamp(0.1, 0.3, 1) gives 0.3.
     */
    public static float clamp(float val, float min, float max) {
        return Math.min(max, Math.max(min, val));
    }

    @Override
    public void transformPage(View page, float position) {
        View imageView = page.findViewById(R.id.cover_image_view);

        if (position < -1) {
            // This page is way off-screen to the left.
        } else if (position <= 0) { // (-1,0]

            page.setTranslationX(-position);
            if (imageView != null) {

                imageView.setTranslationX(position);
            }

        } else if (position <= 1) { // (0,1]
            page.setTranslationX(-position);
            if (imageView != null) {
                imageView.setTranslationX(position);
            }
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
        }

        if (rotationFactor != 0) {
            // Grows with distance but is capped at rotationFactor. With factor 30 and position 0.5
            // the offset is 15, and the image turns -15 because the page is to the right.
            float rotationOffset = Math.min(rotationFactor, Math.abs(position * rotationFactor));
            imageView.setRotationY(position < 0 ? rotationOffset : -rotationOffset);
        }

        if (scaleFactor != 0) {
            // The image shrinks with distance and never goes below 0.3. With factor 0.5, position
            // 1 gives 0.5, and position 2 gives 0 before the clamp lifts it to 0.3.
            float scaleValue = clamp(1 - Math.abs(scaleFactor * position), 0.3f, 1);
            imageView.setScaleX(scaleValue);
            imageView.setScaleY(scaleValue);
        }

        if (translationFactor != 0) {
            // When set, this replaces the image offset applied in the position branches above.
            float translationValue = position * translationFactor;

            if (extraTranslation != 0) {
                // The extra push is capped at 50 and points away from centre. With extra 100 and
                // position 0.8, 80 is clamped to 50 and added.
                float extraTranslationValue = clamp(Math.abs(extraTranslation * position), 0, 50);
                translationValue += position > 0 ? extraTranslationValue : -extraTranslationValue;
            }

            imageView.setTranslationX(translationValue);
        }
    }


}
