/*
 * Exercises the CPR trainer under Robolectric, with an accelerometer registered and overlay
 * permission granted before each test. Compressions are simulated by feeding z readings of a
 * cosine around 9.7 at 110 a minute while step advances the system clock 20 ms at a time and runs
 * due looper tasks. Choreographer frames are paused during runs so only the test moves time. The
 * tests cover calibration, the depth setting, a run's summary numbers, the chart, saving an xls
 * workbook, the overlay permission flow, stopping during the countdown, a run paused in the
 * background and saving under a comma-decimal locale.
 */
package hk.edu.garderio.aic.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.IntToDoubleFunction;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.cpr.MainActivity;
import hk.edu.garderio.aic.cpr.customViewGroup;

/** The CPR trainer with Robolectric's accelerometer and overlay permission as the device. */
@RunWith(RobolectricTestRunner.class)
public class CprTest {

    /**
     * Added to the shadow SensorManager in device(); feed sends its events to every registered
     * listener.
     */
    private Sensor sensor;
    private SensorManager sensors;

    @Before
    public void device() {
        ShadowSettings.setCanDrawOverlays(true);
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A fresh accelerometer is registered for each test, so the trainer finds one when it asks
        // the sensor service.
        sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(sensor);
    }

    private void feed(double z) {
        // Only z carries the signal; x and y stay 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{0, 0, (float) z}).build());
    }

    /**
     * Depth-first search for the first TextView whose text equals the string; returns null if
     * none, so callers that click the result need the text on screen.
     */
    static View byText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = byText(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    private static void click(MainActivity cpr, String text) {
        byText(cpr.getWindow().getDecorView(), text).performClick();
    }

    private static String text(MainActivity cpr, int id) {
        return ((TextView) cpr.findViewById(id)).getText().toString();
    }

    /** Clicks Start and lets the "Ready..." countdown run to 100 ms before its end. */
    private static void start(MainActivity cpr) {
        // The run's timer reposts itself at once, so it is stepped 20 ms at a time, with frames
        // kept from moving the clock.
        ShadowChoreographer.setPaused(true);
        click(cpr, "Start");
        // 1400 ms leaves 100 ms of the countdown, which the first five 20 ms steps of step(…, 0,
        // …) cover.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
    }

    /** Moves the clock from ms to ms in 20 ms steps, running what is due and feeding z(t) if any. */
    private void step(IntToDoubleFunction z, int from, int to) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int t = from + 20; t <= to; t += 20) {
            // The clock moves first; at most three due tasks run per step, so a timer that reposts
            // itself at once cannot run without end, and the reading for time t is fed after the
            // tasks due at t.
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            for (int k = 0; k < 3 && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); k++) {
                looper.runOneTask();
            }
            if (z != null) feed(z.applyAsDouble(t));
        }
    }

    /** Compressions 110 times a minute, cm deep; with 0 cm the accelerometer sends nothing. */
    private static IntToDoubleFunction compress(double cm) {
        // w is 110 a minute in rad/s, about 11.52; a = cm / 200 x w² is the acceleration amplitude
        // in m/s² for a motion of cm/2 either side, so 5 cm gives about 3.32 around 9.7.
        double w = 2 * Math.PI * 110 / 60.0, a = cm / 200.0 * w * w;
        // A depth of 0 or less returns null, and step then feeds nothing.
        return cm > 0 ? t -> 9.7 - a * Math.cos(w * t / 1000.0) : null;
    }

    /** Starts a run, compresses as compress(cm) for the time given, and stops. */
    private void run(MainActivity cpr, double cm, int millis) {
        start(cpr);
        step(compress(cm), 0, millis);
        click(cpr, "Stop");
        // Frames run again so later clicks and layout behave as usual.
        ShadowChoreographer.setPaused(false);
    }

    private static MainActivity trainer() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
    }

    @Test
    public void calibrateRunChartSaveStartAgainAndAbout() throws Exception {
        MenuActivity menu = AboutMenuTest.menu();
        menu.findViewById(R.id.menuBtn_cpr).performClick();
        MainActivity cpr = Robolectric.buildActivity(MainActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // A trainer that has not been calibrated opens with this prompt.
        assertEquals("Calibrate gravity sensor", shadowOf(prompt).getTitle().toString());

        click(cpr, "Calibrate");
        // Thirty readings of 9.7 and 1.6 s of looper time let calibration finish and store 9.7 as
        // adjustedGravity.
        for (int i = 0; i < 30; i++) feed(9.7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(9.7, Double.parseDouble(cpr.getPreferences(Context.MODE_PRIVATE)
                .getString("adjustedGravity", "0")), 1e-4);

        click(cpr, "Depth setting");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Choosing item 1 set the depth to 1.0 cm, as the reopened dialog's title shows.
        click(cpr, "Depth setting");
        AlertDialog depth = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Depth Count (Current: 1.0cm)", shadowOf(depth).getTitle().toString());
        depth.dismiss();

        // 6000 ms stepped, less the 100 ms left of the countdown, gives a time of 0:05.9; rate
        // must be 110 within 10 and depth 5 cm within 1.
        run(cpr, 5, 6000);
        assertTrue(text(cpr, R.id.textView12), text(cpr, R.id.textView12).startsWith("0:05."));
        assertEquals(110, Double.parseDouble(text(cpr, R.id.textView14)), 10);
        assertEquals(5, Double.parseDouble(text(cpr, R.id.textView16)), 1);

        click(cpr, "View chart");
        LineChart chart = cpr.findViewById(R.id.chart);
        assertEquals(2, chart.getData().getDataSets().size());
        int samples = chart.getData().getXVals().size();
        // With one sample per 20 ms step, 5.9 s gives about 295 points.
        assertTrue(samples > 250);
        click(cpr, "Hide depth");
        assertFalse(chart.getData().getDataSets().get(1).isVisible());
        click(cpr, "Show depth");
        assertTrue(chart.getData().getDataSets().get(1).isVisible());
        assertNotNull(byText(cpr.getWindow().getDecorView(), "Hide depth"));

        click(cpr, "Save");
        File[] saved = new File(Environment.getExternalStorageDirectory(), "CprRecord").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".xls"));
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(saved[0]))) {
            Sheet sheet = book.getSheet("CPR Result");
            Row summary = sheet.getRow(2);
            assertTrue(summary.getCell(0).getStringCellValue().startsWith("0:05."));
            assertEquals(110, Double.parseDouble(summary.getCell(1).getStringCellValue()), 10);
            // Row 2 holds the summary and the samples follow, so the last row index is 4 plus the
            // sample count.
            assertEquals(4 + samples, sheet.getLastRowNum());
        }

        click(cpr, "Start again");
        click(cpr, "About");
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(about).getMessage().toString().contains("Version: 2.0"));
        // Calibrated once, the trainer no longer asks for it.
        trainer();
        // Compared with the about dialog, the last one shown before the new trainer was built.
        assertSame(about, ShadowDialog.getLatestDialog());
    }

    @Test
    public void overlayPermissionAskedThenRunStartsOnReturn() {
        ShadowSettings.setCanDrawOverlays(false);
        // The controller is kept so the same activity can be paused and resumed after the settings
        // screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity cpr = controller.get();
        click(cpr, "Start");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission required", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(cpr).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The data names this package, so the settings screen opens for this app.
        assertEquals("package:" + cpr.getPackageName(), settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // Resuming with the permission granted starts the run without another click, so Stop is
        // shown.
        controller.pause().resume();
        assertNotNull(byText(cpr.getWindow().getDecorView(), "Stop"));
        cpr.onBackPressed();
        // Back during a run does not close the trainer.
        assertFalse(cpr.isFinishing());
    }

    @Test
    public void runWithoutSamplesOrCompressionsShowsNoNumbers() {
        MainActivity cpr = trainer();
        // A 0 cm run feeds no readings over 500 ms, so there is no rate, depth or record.
        run(cpr, 0, 500);
        assertTrue(text(cpr, R.id.textView12).startsWith("0:00."));
        assertEquals("-----", text(cpr, R.id.textView14));
        assertEquals("-----", text(cpr, R.id.textView16));
        click(cpr, "View chart");
        click(cpr, "Save");
        // Saving with no samples only shows this toast.
        assertEquals("No Record!!", ShadowToast.getTextOfLatestToast());

        click(cpr, "Start again");
        // At 1 cm the rate still reads -----, so motion that shallow yields no counted
        // compression.
        run(cpr, 1, 3000);
        assertEquals("-----", text(cpr, R.id.textView14));
    }

    @Test
    public void stopDuringCountdownLeavesNoTimerRunning() {
        MainActivity cpr = trainer();
        ShadowChoreographer.setPaused(true);
        click(cpr, "Start");
        // Stop comes before any countdown time passes; 2 s of stepping afterwards must leave no
        // task queued and the dialog closed.
        click(cpr, "Stop");
        step(null, 0, 2000);
        ShadowChoreographer.setPaused(false);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("-----", text(cpr, R.id.textView14));
    }

    @Test
    public void runInBackgroundPausesAndGoesOnOnReturn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity cpr = controller.get();
        start(cpr);
        // Three seconds of compressions first, with the overlay on screen during the run.
        step(compress(5), 0, 3000);
        assertTrue(overlay(cpr));
        // 5 s in the background: nothing runs, and the run's clock goes on from 3 s on return.
        controller.pause().stop();
        // z is null while stopped, and the listeners are checked to be gone as well.
        step(null, 3000, 8000);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertFalse(overlay(cpr));
        controller.start().resume();
        assertTrue(overlay(cpr));
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // 2.9 s before plus 3 s after gives 0:05., which shows the 5 s away were not counted.
        step(compress(5), 8000, 11000);
        click(cpr, "Stop");
        ShadowChoreographer.setPaused(false);
        assertTrue(text(cpr, R.id.textView12), text(cpr, R.id.textView12).startsWith("0:05."));
        assertEquals(110, Double.parseDouble(text(cpr, R.id.textView14)), 10);
    }

    private static boolean overlay(MainActivity cpr) {
        // The trainer's overlay is a customViewGroup added through the window manager.
        return ((ShadowWindowManagerImpl) shadowOf(cpr.getWindowManager())).getViews().stream()
                .anyMatch(v -> v instanceof customViewGroup);
    }

    @Test
    public void firstCompressionReadsLikeTheNext() {
        // Velocity steps per 20 ms: a slow sag, a sudden push down and back, the same up, a pause.
        double[] dv = {0, -.02, -.02, -.09, -.09, -.09, .09, .09, .09, .02, .02, .02, .02, .09, .09, .09,
                -.09, -.09, -.09, -.02, -.02, 0, 0, 0, 0, 0, 0};
        MainActivity cpr = trainer();
        start(cpr);
        // The first sample kept is the one fed at 120 ms, when the clock shows 20 ms.
        step(t -> 9.65 + (t < 120 ? 0 : dv[(t - 120) / 20 % dv.length]) / 0.02, 0, 3500);
        click(cpr, "Stop");
        ShadowChoreographer.setPaused(false);
        click(cpr, "View chart");
        List<Entry> v = ((LineChart) cpr.findViewById(R.id.chart)).getData().getDataSets().get(0).getYVals();
        // The adjusted velocity dips as low in the first compression as in the second.
        assertEquals(min(v, 0, dv.length), min(v, dv.length, dv.length), 0.01);
    }

    /**
     * Lowest of n values from index from; never above 0 because m starts at 0.
     */
    private static float min(List<Entry> v, int from, int n) {
        float m = 0;
        for (int i = from; i < from + n; i++) m = Math.min(m, v.get(i).getVal());
        return m;
    }

    @Test
    public void saveWithCommaDecimalsWritesTheFile() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma; the run must still save.
        Locale.setDefault(Locale.GERMANY);
        try {
            MainActivity cpr = trainer();
            run(cpr, 5, 3000);
            click(cpr, "Save");
            assertEquals("File saved at external folder 'CprRecord' successfully!", ShadowToast.getTextOfLatestToast());
            File[] saved = new File(Environment.getExternalStorageDirectory(), "CprRecord").listFiles();
            try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(saved[0]))) {
                // About 2.9 s of samples at one per 20 ms is well over 100 rows.
                assertTrue(book.getSheet("CPR Result").getLastRowNum() > 100);
            }
        } finally {
            // The default locale is JVM-wide, so it is put back even when the test fails.
            Locale.setDefault(locale);
        }
    }
}
