package hk.edu.garderio.aic.basic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Runs the app under Robolectric the way Android would: the launcher activity from the manifest,
 * then each activity that the one on screen starts, with the main looper let run meanwhile.
 */
public final class AppRunner {

    private AppRunner() {
    }

    /**
     * Starts the manifest's content providers (WorkManager's start-up among them), then its
     * launcher activity, and follows it to the first screen it opens.
     */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
            try {
                Robolectric.setupContentProvider(Class.forName(provider.name)
                        .asSubclass(ContentProvider.class), provider.authority);
            } catch (RuntimeException startedInAnEarlierTest) {
                // WorkManager keeps its instance for the JVM and refuses a second start-up.
            }
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, info.activityInfo.name);
        start(intent);
        return next(10000);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Lets the main looper and background threads run, in real time, until an activity is
     * started, then starts it; null if none is started within the time given.
     */
    public static Activity next(long millis) throws Exception {
        Intent started = waitForIntent(millis);
        return started == null ? null : start(started);
    }

    /** The next activity intent started within the time given, or null. */
    public static Intent waitForIntent(long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null || System.currentTimeMillis() > end) {
                return started;
            }
            Thread.sleep(50);
        }
    }

    /** Lets the main looper and background threads run for the time given. */
    public static void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts of the activity's window, one a line. */
    public static String screen(Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    /** The visible texts under the view, one a line. */
    public static String screen(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
