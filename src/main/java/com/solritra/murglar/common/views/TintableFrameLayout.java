package com.solritra.murglar.common.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatBackgroundHelper;
import androidx.core.view.TintableBackgroundView;

/**
 * Implementing TintableBackgroundView lets ViewCompat.setBackgroundTintList tint this layout on
 * older APIs.
 */
public class TintableFrameLayout extends FrameLayout implements TintableBackgroundView {
    private AppCompatBackgroundHelper backgroundTintHelper;

    public TintableFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TintableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundTintHelper = new AppCompatBackgroundHelper(this);
        // Reads any background tint attributes declared in XML.
        backgroundTintHelper.loadFromAttributes(attrs, defStyleAttr);
    }

    @Override
    public ColorStateList getSupportBackgroundTintList() {
        // Returns null before the helper exists.
        return backgroundTintHelper != null ? backgroundTintHelper.c() : null;
    }

    @Override
    public PorterDuff.Mode getSupportBackgroundTintMode() {
        return backgroundTintHelper != null ? backgroundTintHelper.d() : null;
    }

    @Override
    public void setBackground(Drawable background) {
        // The View constructor sets the background before this class assigns the helper, which is
        // why the helper is null-checked.
        super.setBackground(background);
        if (backgroundTintHelper != null) {
            backgroundTintHelper.onSetBackgroundDrawable(background);
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        if (backgroundTintHelper != null) {
            backgroundTintHelper.onSetBackgroundDrawable(background);
        }
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        backgroundTintHelper.onSetBackgroundResource(resid);
    }

    @Override
    public void setSupportBackgroundTintList(ColorStateList tint) {
        if (backgroundTintHelper != null) {
            backgroundTintHelper.i(tint);
        }
    }

    @Override
    public void setSupportBackgroundTintMode(PorterDuff.Mode tintMode) {
        if (backgroundTintHelper != null) {
            backgroundTintHelper.setSupportBackgroundTintMode(tintMode);
        }
    }
}
