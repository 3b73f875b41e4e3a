package animation;

import android.view.animation.Interpolator;

/**
 * Starts fast and slows down towards the end: 1 - (1 - t)^2, e.g. 0.5 gives 0.75.
 */
public class EaseOutInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        float remaining = 1.0f - input;
        return 1.0f - remaining * remaining;
    }
}
