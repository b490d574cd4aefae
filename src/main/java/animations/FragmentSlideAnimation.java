package animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves the bottom edge of the target up or down: its bottom margin goes from its current value to
 * the given offset, so a sheet of that height below it does not cover it.
 */
public class FragmentSlideAnimation extends Animation {
    private final View target;
    private final int fromOffset;
    private final int toOffset;

    public FragmentSlideAnimation(View target, int toOffset) {
        this.target = target;
        this.fromOffset = ((ViewGroup.MarginLayoutParams) target.getLayoutParams()).bottomMargin;
        this.toOffset = toOffset;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        params.bottomMargin = (int) (fromOffset + (toOffset - fromOffset) * interpolatedTime);
        target.requestLayout();
    }
}
