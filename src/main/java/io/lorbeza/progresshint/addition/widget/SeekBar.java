/*
 * Horizontal seek bar that hands progress-hint display to a SeekBarHintDelegate. Each constructor
 * first runs the superclass constructor and then creates the delegate with the same attributes and
 * default style. Listeners are registered through the delegate's wrapper rather than directly. In
 * the layout editor no delegate is created and hintDelegate stays null.
 */
package io.lorbeza.progresshint.addition.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.google.firebase.HintDelegate;
import com.google.firebase.SeekBarHintDelegate;

public class SeekBar extends AppCompatSeekBar implements HintDelegate.Host
{

    /**
     * This is set only by initHintDelegate and stays null in edit mode.
     */
    public HintDelegate hintDelegate;

    public SeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initHintDelegate(attrs, 0);
    }

    public HintDelegate getHintDelegate()
    {
        return hintDelegate;
    }

    @Override
    public void setOnSeekBarChangeListener(android.widget.SeekBar.OnSeekBarChangeListener l)
    {
        // The base class receives the wrapped listener, so the delegate sees progress events along
        // with the caller's listener.
        super.setOnSeekBarChangeListener(hintDelegate.wrapListener(l));
    }

    public final void initHintDelegate(AttributeSet attrs, int defStyleAttr)
    {
        // isInEditMode is true in layout-editor previews, where no delegate is built.
        if (!isInEditMode())
        {
            hintDelegate = new SeekBarHintDelegate(this, attrs, defStyleAttr);
        }
    }

    public SeekBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initHintDelegate(attrs, defStyleAttr);
    }
}
