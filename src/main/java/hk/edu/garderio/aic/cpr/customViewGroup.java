package hk.edu.garderio.aic.cpr;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * Laid over the status bar during a run so that touches there (pulling the bar down) go nowhere.
 */
public class customViewGroup extends ViewGroup {

    public customViewGroup(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch is taken here and goes no further.
        return true;
    }
}
