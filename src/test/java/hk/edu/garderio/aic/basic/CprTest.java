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

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.cpr.MainActivity;

/** The CPR trainer with Robolectric's accelerometer and overlay permission as the device. */
@RunWith(RobolectricTestRunner.class)
public class CprTest {

    private Sensor sensor;
    private SensorManager sensors;

    @Before
    public void device() {
        ShadowSettings.setCanDrawOverlays(true);
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(sensor);
    }

    private void feed(double z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{0, 0, (float) z}).build());
    }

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

    /**
     * Starts a run, compresses 110 times a minute, cm deep, for the time given, and stops; with
     * 0 cm the accelerometer sends nothing.
     */
    private void run(MainActivity cpr, double cm, int millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The run's timer reposts itself at once, so it is stepped 20 ms at a time, with frames
        // kept from moving the clock.
        ShadowChoreographer.setPaused(true);
        click(cpr, "Start");
        looper.idleFor(Duration.ofMillis(1400));
        double w = 2 * Math.PI * 110 / 60.0, a = cm / 200.0 * w * w;
        for (int t = 20; t <= millis; t += 20) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            for (int k = 0; k < 3 && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); k++) {
                looper.runOneTask();
            }
            if (cm > 0) feed(9.7 - a * Math.cos(w * t / 1000.0));
        }
        click(cpr, "Stop");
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
        assertEquals("Calibrate gravity sensor", shadowOf(prompt).getTitle().toString());

        click(cpr, "Calibrate");
        for (int i = 0; i < 30; i++) feed(9.7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(9.7, Double.parseDouble(cpr.getPreferences(Context.MODE_PRIVATE)
                .getString("adjustedGravity", "0")), 1e-4);

        click(cpr, "Depth setting");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        click(cpr, "Depth setting");
        AlertDialog depth = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Depth Count (Current: 1.0cm)", shadowOf(depth).getTitle().toString());
        depth.dismiss();

        run(cpr, 5, 6000);
        assertTrue(text(cpr, R.id.textView12), text(cpr, R.id.textView12).startsWith("0:05."));
        assertEquals(110, Double.parseDouble(text(cpr, R.id.textView14)), 10);
        assertEquals(5, Double.parseDouble(text(cpr, R.id.textView16)), 1);

        click(cpr, "View chart");
        LineChart chart = cpr.findViewById(R.id.chart);
        assertEquals(2, chart.getData().getDataSets().size());
        int samples = chart.getData().getXVals().size();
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
            assertEquals(4 + samples, sheet.getLastRowNum());
        }

        click(cpr, "Start again");
        click(cpr, "About");
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(about).getMessage().toString().contains("Version: 2.0"));
        // Calibrated once, the trainer no longer asks for it.
        trainer();
        assertSame(about, ShadowDialog.getLatestDialog());
    }

    @Test
    public void overlayPermissionAskedThenRunStartsOnReturn() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity cpr = controller.get();
        click(cpr, "Start");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission required", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(cpr).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + cpr.getPackageName(), settings.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertNotNull(byText(cpr.getWindow().getDecorView(), "Stop"));
        cpr.onBackPressed();
        assertFalse(cpr.isFinishing());
    }

    @Test
    public void runWithoutSamplesOrCompressionsShowsNoNumbers() {
        MainActivity cpr = trainer();
        run(cpr, 0, 500);
        assertTrue(text(cpr, R.id.textView12).startsWith("0:00."));
        assertEquals("-----", text(cpr, R.id.textView14));
        assertEquals("-----", text(cpr, R.id.textView16));
        click(cpr, "View chart");
        click(cpr, "Save");
        assertEquals("No Record!!", ShadowToast.getTextOfLatestToast());

        click(cpr, "Start again");
        run(cpr, 1, 3000);
        assertEquals("-----", text(cpr, R.id.textView14));
    }
}
