/*
 * Checks that each activity declared in the manifest can be created, started and resumed under
 * Robolectric, with English material of types 1 and 2 downloaded and the logged-in state set. Each
 * class gets an intent: plain ones for screens that need no input, and ones with the extras a
 * screen reads, such as fid and title, a page path, a lesson page or a media file in the material
 * directory. The declared list from the package manager must be as long as the map, so a newly
 * declared activity without an entry here fails. Only the PDF viewer may be finishing after setup.
 */
package hk.edu.garderio.aic.basic;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.LinkedHashMap;
import java.util.Map;

import app.util.AppUtils;
import hk.edu.garderio.aic.basic.lesson.LessonListActivity;
import hk.edu.garderio.aic.basic.lesson.LessonPageDAO;
import hk.edu.garderio.aic.basic.lesson.LessonQuestionActivity;
import hk.edu.garderio.aic.basic.manual.ManualListPageViewerActivity;
import hk.edu.garderio.aic.basic.manual.ManualPageViewerActivity;
import hk.edu.garderio.aic.basic.manual.ManualTouchImageActivity;
import hk.edu.garderio.aic.basic.manual.ManualVideoView;

/** Every activity of the manifest opens, with the extras its callers give, on downloaded material. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    @Test
    public void everyManifestActivityOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both kinds of English material are downloaded before any activity reads them.
        Fixtures.download(1, AppUtils.englishLanguage);
        Fixtures.download(2, AppUtils.englishLanguage);
        AboutMenuTest.loggedIn();
        // Overlay permission is granted so the CPR trainer starts without asking for it.
        ShadowSettings.setCanDrawOverlays(true);
        String material = MyApplication.getMaterialDir(AppUtils.englishLanguage);
        // Lookups below go by class, so the insertion order kept by LinkedHashMap only affects
        // iteration, which the test does not use.
        Map<Class<?>, Intent> intents = new LinkedHashMap<>();
        for (Class<?> cls : new Class<?>[]{LoadingActivity.class, LoginActivity.class, MenuActivity.class,
                AboutActivity.class, ELectureListActivity.class, NotificationActivity.class, SettingsActivity.class,
                LessonListActivity.class, ManualListPageViewerActivity.class, hk.edu.garderio.aic.cpr.MainActivity.class}) {
            intents.put(cls, new Intent(app, cls));
        }
        // From here on, each intent carries the extras that its screen reads at start-up.
        intents.put(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab_id", 2));
        intents.put(AlgorithmActivity.class, new Intent(app, AlgorithmActivity.class).putExtra("fid", 3).putExtra("title", "Adult cardiac arrest"));
        intents.put(CalculateActivity.class, new Intent(app, CalculateActivity.class).putExtra("fid", 7).putExtra("title", "PaCO2"));
        intents.put(CalculateProActivity.class, new Intent(app, CalculateProActivity.class).putExtra("fid", 9).putExtra("title", "A-a gradient"));
        intents.put(Calculate2Activity.class, new Intent(app, Calculate2Activity.class).putExtra("fid", 10).putExtra("title", "GCS"));
        intents.put(VideoPlayerActivity.class, new Intent(app, VideoPlayerActivity.class).putExtra("fid", 5).putExtra("title", "Video"));
        intents.put(ViewPdfActivity.class, new Intent(app, ViewPdfActivity.class).putExtra("fid", 1).putExtra("title", "PDF"));
        intents.put(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra("title", "Introduction")
                .putExtra("path", MyApplication.eLecturePath + "web/introduction.html"));
        intents.put(LessonQuestionActivity.class, new Intent(app, LessonQuestionActivity.class).putExtra("title", "Lesson")
                .putExtra("lessonPage", new LessonPageDAO(AppUtils.englishLanguage).getLessonPage(app, 1)));
        intents.put(ManualPageViewerActivity.class, new Intent(app, ManualPageViewerActivity.class).putExtra("lid", 1)
                .putExtra("lang", AppUtils.englishLanguage));
        intents.put(ManualTouchImageActivity.class, new Intent(app, ManualTouchImageActivity.class)
                .putExtra("img", material + "manual_1_hands.png").putExtra("description", "Hands"));
        intents.put(ManualVideoView.class, new Intent(app, ManualVideoView.class)
                .putExtra("video", material + "manual_1_compressions.mp4").putExtra("description", "Compressions"));

        ActivityInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        // Equal sizes make a declared activity with no intent here fail the test.
        assertEquals(declared.length, intents.size());
        for (ActivityInfo info : declared) {
            // Manifest class names are loaded by reflection and must be Activity subclasses.
            Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intents.get(cls)).setup().get();
            // Lets posted work run, so an activity that finishes itself during start-up has done
            // so before the check.
            AppRunner.idle(100);
            // The PDF viewer hands the file to a PDF app and closes.
            assertEquals(info.name, cls == ViewPdfActivity.class, activity.isFinishing());
        }
    }
}
