package hk.edu.garderio.aic.basic;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

/** Finding and tapping what a screen shows, by its text. */
final class Ui {

    private Ui() {
    }

    /** The visible view showing exactly this text, or null. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the button, or the (list) row holding the text; returns the screen it opens, or null. */
    static Activity tap(Activity a, String text) throws Exception {
        View view = find(a.getWindow().getDecorView(), text);
        assertNotNull(text + " in\n" + AppRunner.screen(a), view);
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            (view instanceof Button ? view : (View) view.getParent()).performClick();
        }
        return AppRunner.next(300);
    }

    /** Clicks the view with this id and lets the screen settle. */
    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        AppRunner.idle(600);
    }

    static void shows(Activity a, String text) {
        assertTrue(AppRunner.screen(a), AppRunner.screen(a).contains(text));
    }
}
