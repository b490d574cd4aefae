/*
 * Frame layout that keeps its own background tint list and mode and lays them on its background as
 * a colour filter. The constructor reads the tint from appcompat's backgroundTint and
 * backgroundTintMode attributes. Every later change to the background, the tint, the mode or the
 * drawable state ends in applySupportBackgroundTint, which picks the colour for the current state.
 */
package com.solritra.murglar.common.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.appcompat.widget.DrawableUtils;
import androidx.core.view.TintableBackgroundView;

/**
 * Implementing TintableBackgroundView lets ViewCompat.setBackgroundTintList tint this layout on
 * older APIs: the tint is laid on the background as a colour filter for the current state.
 */
public class TintableFrameLayout extends FrameLayout implements TintableBackgroundView {
    private ColorStateList backgroundTint;
    /**
     * SRC_IN replaces the background's colours with the tint while keeping the background's alpha
     * shape.
     */
    private PorterDuff.Mode backgroundTintMode = PorterDuff.Mode.SRC_IN;

    public TintableFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TintableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, androidx.appcompat.R.styleable.ViewBackgroundHelper, defStyleAttr, 0);
        if (a.hasValue(androidx.appcompat.R.styleable.ViewBackgroundHelper_backgroundTint)) {
            backgroundTint = a.getColorStateList(androidx.appcompat.R.styleable.ViewBackgroundHelper_backgroundTint);
        }
        if (a.hasValue(androidx.appcompat.R.styleable.ViewBackgroundHelper_backgroundTintMode)) {
            // parseTintMode returns the current default when the attribute holds an unknown value,
            // such as the -1 fallback.
            backgroundTintMode = DrawableUtils.parseTintMode(a.getInt(androidx.appcompat.R.styleable.ViewBackgroundHelper_backgroundTintMode, -1), backgroundTintMode);
        }
        a.recycle();
        // Applied once here because the tint attributes are read only after the super constructor
        // has already set the background.
        applySupportBackgroundTint();
    }

    @Override
    public ColorStateList getSupportBackgroundTintList() {
        return backgroundTint;
    }

    @Override
    public PorterDuff.Mode getSupportBackgroundTintMode() {
        return backgroundTintMode;
    }

    @Override
    public void setBackground(Drawable background) {
        // The View constructor sets the background before this class has a tint, which
        // applySupportBackgroundTint allows for.
        super.setBackground(background);
        applySupportBackgroundTint();
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        applySupportBackgroundTint();
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        applySupportBackgroundTint();
    }

    @Override
    public void setSupportBackgroundTintList(ColorStateList tint) {
        backgroundTint = tint;
        applySupportBackgroundTint();
    }

    @Override
    public void setSupportBackgroundTintMode(PorterDuff.Mode tintMode) {
        backgroundTintMode = tintMode;
        applySupportBackgroundTint();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressed, selected and similar state changes pick another colour from the list.
        applySupportBackgroundTint();
    }

    private void applySupportBackgroundTint() {
        Drawable background = getBackground();
        // The mode check also covers calls from the super constructor, which run before the field
        // initializer, while backgroundTintMode is still null; a null tint, whether passed in or
        // never set, skips tinting.
        if (background != null && backgroundTint != null && backgroundTintMode != null) {
            // mutate() keeps the filter off other drawables that share this background's state; a
            // state missing from the list uses the list's default colour.
            background.mutate().setColorFilter(backgroundTint.getColorForState(getDrawableState(), backgroundTint.getDefaultColor()), backgroundTintMode);
        }
    }
}
