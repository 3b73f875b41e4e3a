/*
 * Runs a CPR compression trainer on one screen: it samples the phone's vertical accelerometer axis
 * during a timed run, integrates it into a velocity trace, and hands the timestamped samples to
 * the depth and frequency calculators for live and final figures. The start button calls
 * initProcess, which checks the overlay permission, resets every buffer, shows a 1.5 s countdown
 * and registers the sensor. MyCountDownTimer then starts updateTimerMethod, whose finalTime stamps
 * each sample that myAccelerometerListener stores. btn2Action stops the run, trims the samples to
 * the stop time and builds the summary, which viewVelocityGraph can chart and saveStat can write
 * to an .xls sheet. Calibration averages resting Z readings into adjustedGravity, which is kept in
 * preferences and subtracted from every sample.
 */
package hk.edu.garderio.aic.cpr;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;

import hk.cuhk.edu.aic.basic.R;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {

    private static final String TAG = "sensor";
    /**
     * Countdown length and tick interval in milliseconds for MyCountDownTimer; onTick does
     * nothing, so only the 1500 ms length matters.
     */
    private final long startTime = 1500;
    private final long interval = 500;
    /**
     * Minimum depth in cm passed to every calculator built after it changes; btnSettingOnClick
     * sets it to one of 0, 1, 1.5, 2 or 2.5.
     */
    private float acceptDepth = 1.5f; // Unit: cm
    /**
     * Uptime at which the clock started or last resumed. A value of 0 means the countdown has not
     * finished, and onResume then restarts the countdown instead of the clock. startAgain sets it
     * back to 0.
     */
    private long startTime2 = 0;
    private Handler myHandler = new Handler();
    private CountDownTimer countDownTimer;

    long timeInMillies = 0;
    /**
     * Elapsed run time saved by onPause, added to the time since startTime2 so the clock continues
     * after a resume.
     */
    long timeSwap = 0;
    /**
     * Run clock in ms, written by updateTimerMethod and read by the sensor listener as each
     * sample's timestamp; it stays 0 during the countdown.
     */
    long finalTime = 0;
    long stopTime = 0;
    long lastSaved = 0;
    /**
     * A value of 2 selects DepthFreqCalculation2, for the live figures here and for the summary in
     * showFinalFreqDepth; any other value selects DepthFreqCalculation.
     */
    int showTempFreqDepth = 2;
    int showFinalFreqDepth = 2;
    /**
     * Sampling mode chosen by calibration and kept in preferences: 1 maps to acceleratorInterval,
     * 2 to acceleratorInterval2, 3 to acceleratorInterval3, and anything else to
     * acceleratorInterval. onCreate replaces this default with the stored value, or with 1.
     */
    int usedAcceleratorInterval = 3;
    int depthCalculaitonMode = 3;
    /**
     * Sampling periods in microseconds, passed to registerListener; 0 equals
     * SensorManager.SENSOR_DELAY_FASTEST.
     */
    static int acceleratorInterval = 30000;
    static int acceleratorInterval2 = 80000;
    static int acceleratorInterval3 = 0;
    /**
     * True from initProcess until btn2Action; it gates sample recording, pause and resume
     * handling, and the back key.
     */
    boolean cprStart = false;
    int accelerateValue;
    /**
     * Resting Z acceleration subtracted from each sample before integration. It comes from
     * calibration, from preferences, or from DEFAULT_GRAVITY.
     */
    double adjustedGravity;

    ArrayList<Double> array1 = new ArrayList<Double>();
    ArrayList<Long> arra1y = new ArrayList<Long>();
    ArrayList<Long> tempArray1 = new ArrayList<Long>();
    ArrayList<Float> temp1Array = new ArrayList<Float>();
    boolean isShowTempStat = false;
    String summaryTime = "";
    String summaryFreq = "";
    String summaryDepth = "";
    String summaryCount = "";
    TextView txtTime, txtFreq, txtDepth, txtSummaryTime, txtSummaryFreq, txtSummaryDepth;
    DepthFreqCalculation dfc;
    DepthFreqCalculation tempDFC;
    DepthFreqCalculation2 dfc2;
    int countDataStore = 0;
    Button btn;
    double velocityAccmulate = 0;
    final double DEFAULT_GRAVITY = 9.65;

    /**
     * Parallel per-sample lists in which index i in each list describes the same sample:
     * timestamp, raw Z and running velocity. The raw_ pair is filled in step with the others and
     * is written to the extra columns of the saved sheet.
     */
    ArrayList<Long> stat_raw_finaltime = new ArrayList<Long>();
    ArrayList<Float> stat_raw_z_vertical = new ArrayList<Float>();
    ArrayList<Long> stat_finaltime_array = new ArrayList<Long>();
    ArrayList<Float> stat_z_vertical_array = new ArrayList<Float>();
    ArrayList<Double> stat_velocity_array = new ArrayList<Double>();
    ArrayList<Double> stat_depth_accumulate = new ArrayList<Double>();
    /**
     * Z readings collected during calibration only; they are cleared at the start of each
     * calibration.
     */
    ArrayList<Float> calibrate_z_vertical_array = new ArrayList<Float>();

    /**
     * When true, btn2Action saves the sheet automatically unless no frequency could be computed.
     */
    boolean autoSaveStat = false;
    /**
     * When true, the chart adds a third data set from stat_velocity_array and shows its toggle
     * button.
     */
    boolean showOriginalVelocity = false;

    final int permissionRequestCode = 100;
    String versionName;
    /**
     * Set when the user leaves for the overlay permission screen, so that onResume reruns
     * initProcess on return.
     */
    boolean resumeFromSetting = false;
    /**
     * Shared by the run countdown and the calibration wait; the flow that ran last owns it and
     * dismisses it.
     */
    AlertDialog alertDialog;


    /**
     * Ends calibration after the time given by btnCalibrate: it closes the wait dialog, stops the
     * calibration listener so the buffer stops growing, and replaces adjustedGravity with the new
     * average.
     */
    public class CalibrateCountDownTimer extends CountDownTimer {

        public CalibrateCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            alertDialog.dismiss();

            sm.unregisterListener(accelerometerListenerForCalibration);
            adjustedGravity = calculateCalibration();

        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    /**
     * Ends the pre-run countdown and starts the run clock. The nonzero startTime2 it sets tells
     * onResume to restart the clock, not the countdown.
     */
    public class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            // The countdown dialog cannot be cancelled, so it closes here or when Stop cancels the
            // countdown.
            alertDialog.dismiss();
            txtDepth = (TextView) findViewById(R.id.textView6);
            // Placeholder shown until the first live depth arrives.
            txtDepth.setText("------");

            startTime2 = SystemClock.uptimeMillis();
            myHandler.postDelayed(updateTimerMethod, 0);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }


    private SensorManager sm;

    private double calcuateDepthFromVelocityByFullCycle(ArrayList<Double> accelArray, ArrayList<Long> finaltimeArray, int start, int end) {
        double finalVal = 0;
        int i = start + 1;
        while (i < end) {
            finalVal += Math.abs(accelArray.get(i) * (finaltimeArray.get(i) - finaltimeArray.get(i - 1)) / 1000.0);
            i++;
        }
        finalVal *= 50.0;

        System.out.println("Calculate Distance By Full Cycle: " + finalVal);
        return finalVal;
    }

    /**
     * Averages the calibration Z readings into a gravity baseline and picks a sampling mode from
     * how many readings arrived in btnCalibrate's 1500 ms window at the fastest rate. 800 or fewer
     * readings give mode 1 (30000 µs) and more give mode 2 (80000 µs). Example: 900 readings
     * summing to 8775 give 9.75 and mode 2. With no readings, nothing is saved, the mode stays as
     * it was and DEFAULT_GRAVITY is returned.
     */
    private double calculateCalibration() {
        double totalVal = 0;
        double averageVal = 0;

        if (calibrate_z_vertical_array.size() > 0) {

            if (calibrate_z_vertical_array.size() <= 800) {
                usedAcceleratorInterval = 1;
            } else {
                usedAcceleratorInterval = 2;
            }

            for (int i = 0; i < calibrate_z_vertical_array.size(); i++) {
                totalVal += calibrate_z_vertical_array.get(i);
            }
            averageVal = totalVal / calibrate_z_vertical_array.size();

            //Store the value
            SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
            // Stored as a string; onCreate parses it and treats 0 as not yet calibrated.
            sharedPref.edit().putString("adjustedGravity", String.valueOf(averageVal)).apply();
            sharedPref.edit().putInt("adjustedAccelermeterInterval", usedAcceleratorInterval).apply();

            System.out.println("usedAcceleratorInterval: " + usedAcceleratorInterval + ", calibrate_z_vertical_array.size(): " + calibrate_z_vertical_array.size());
            System.out.println("AdjustedGravity: " + averageVal);
            return averageVal;
        } else {
            return DEFAULT_GRAVITY;
        }
    }


    /**
     * Overlay currently covering the status bar, or null; removeBlockedView clears it, so a second
     * removal does nothing.
     */
    customViewGroup blockedView;
    /**
     * Adds a transparent, non-focusable window across the top of the screen, 50 scaled pixels tall
     * (100 px at a scaledDensity of 2), laid out in screen coordinates so it sits over the status
     * bar. It needs the draw-over-apps permission that initProcess checks. Any failure is
     * swallowed, and the run goes on without the cover.
     */
    private void createViewToBlockStatusBar(){
        try {
            WindowManager manager = ((WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));

            WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
            localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            localLayoutParams.gravity = Gravity.TOP;
            localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |

                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |

                    // Draws over status bar
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            float scale = getResources().getDisplayMetrics().scaledDensity;
            localLayoutParams.height = (int) (50 * scale);
            localLayoutParams.format = PixelFormat.TRANSPARENT;

            blockedView = new customViewGroup(this);
            manager.addView(blockedView, localLayoutParams);
        }
        catch(Exception ex){
            return;
        }

    }

    /**
     * Hides the status bar for the activity window; onCreate, initProcess and onCreateOptionsMenu
     * each apply it again.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Collects every accelerometer Z value while calibrating; the phone is asked to lie still, so
     * the values approximate gravity on that axis.
     */
    final SensorEventListener accelerometerListenerForCalibration = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                try {
                    float z = event.values[2];
                    calibrate_z_vertical_array.add(z);
                    System.out.println("RECORDED, Z_vertical: " + z);
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.i(TAG, "start record z_vertical for calibration");
        }
    };


    /**
     * Records one sample per clock value during a run and integrates Z minus adjustedGravity into
     * velocityAccmulate, as velocity += (z - g) * dt / 1000 with dt in ms. Example: with z 10.15,
     * g 9.65, a previous stamp of 400 and this stamp of 420, velocity grows by 0.5 * 20 / 1000 =
     * 0.01. The first sample uses its own timestamp as dt, measured from the clock start.
     */
    final SensorEventListener myAccelerometerListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                try {

                    // Events that arrive before a run, or after btn2Action cleared cprStart, are
                    // ignored.
                    if (!cprStart) return;

                    // Copied once, so every check and store in this event uses the same timestamp.
                    final long finalTime = MainActivity.this.finalTime;

                    float z_vertical = event.values[2];

                    // finalTime stays 0 until the countdown ends and the clock starts, so readings
                    // taken during the countdown are dropped.
                    if (finalTime <= 0) return;

                    // The clock only advances when updateTimerMethod runs, so several events can
                    // share a timestamp. Only the first is kept, which keeps timestamps unique and
                    // dt above zero in the next integration step.
                    if (stat_finaltime_array.contains(finalTime)) return;
                    stat_raw_finaltime.add(finalTime);
                    stat_raw_z_vertical.add(z_vertical);

                    stat_finaltime_array.add(finalTime);
                    stat_z_vertical_array.add(z_vertical);

                    // countDataStore equals the number of samples stored so far, so countDataStore
                    // - 1 indexes the previous timestamp.
                    if (countDataStore == 0) {
                        velocityAccmulate = velocityAccmulate + (((double) z_vertical - adjustedGravity) * (double) finalTime) / 1000.0;
                    } else {
                        velocityAccmulate = velocityAccmulate + ((((double) z_vertical - adjustedGravity) * ((double) finalTime - (double) stat_finaltime_array.get(countDataStore - 1))) / 1000.0);
                    }

                    stat_velocity_array.add(velocityAccmulate);

                    countDataStore++;

                    // Refresh the running figures each time a new 3-second mark is crossed
                    if (finalTime > 1000 && (finalTime / 1000) % 3 == 0 && (stat_finaltime_array.get(stat_finaltime_array.size() - 2) / 1000) % 3 != 0) {
                        // Example: a previous stamp of 5980 ms (second 5) followed by 6010 ms
                        // (second 6) triggers a refresh. A following 6040 ms does not, since its
                        // predecessor is already in second 6.
                        System.out.println("Show Temp Detail");
                        txtDepth = (TextView) findViewById(R.id.textView6);
                        txtFreq = (TextView) findViewById(R.id.textView4);
                        // The live figures come from the calculator that initProcess built over
                        // these lists for the same mode.
                        if (showTempFreqDepth == 2) {
                            dfc2.calculateFreqAndDepth(stat_z_vertical_array.size());
                            txtDepth.setText(dfc2.getFinalAvgDepth());
                            txtFreq.setText(dfc2.getFinalAvgFreq());
                        } else {
                            tempDFC.calculateTempFreqAndDepth();
                            txtDepth.setText(tempDFC.getFinalAvgDepth());
                            txtFreq.setText(tempDFC.getFinalAvgFreq());
                        }
                    }

                } catch (Exception ex) {
                    System.out.println(ex.toString());
                }

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.i(TAG, "onAccuracyChanged");
        }

    };

    private boolean showCountingDepth(double outputDepth) {

        txtDepth = (TextView) findViewById(R.id.textView6);

        outputDepth = BigDecimal.valueOf(outputDepth)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
        System.out.println("outputDepth: " + outputDepth);
        if (outputDepth < 0 || outputDepth > 1000) return false;
        if (outputDepth < acceptDepth) return false;
        txtDepth.setText(outputDepth + "");
        return true;
    }

    /**
     * Rejects a whole inserted chunk if any character in it is not a letter, digit, space, point
     * or parenthesis; an empty result drops the chunk, and null keeps it unchanged.
     */
    InputFilter filter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            //source:當次輸入的新字串
            //dest:原內容
            //若允許輸入，請return null (ex: return null)
            //若不允許輸入，請return 空字串 (ex: return "")
            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i)) && source.charAt(i) != ' ' && source.charAt(i) != '.' && source.charAt(i) != '(' && source.charAt(i) != ')') {
                    return "";
                }
            }
            //允許輸入時就不重新設定
            return null;
        }
    };

    private Runnable updateTimerMethod = new Runnable() {

        public void run() {
            // The elapsed time is measured from startTime2, plus timeSwap, the time run before the
            // screen last paused, which initProcess resets to 0. finalTime is the clock that
            // timestamps every sample.
            timeInMillies = SystemClock.uptimeMillis() - startTime2;
            finalTime = timeSwap + timeInMillies;

            // Example: a finalTime of 75321 is displayed as 1:15.321.
            int seconds = (int) (finalTime / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            int millisecond = (int) (finalTime % 1000);
            txtTime.setText("" + minutes + ":"
                    + String.format("%02d", seconds) + "."
                    + String.format("%03d", millisecond));

            // Reposts with no delay, so the clock updates on every pass of the main loop until
            // btn2Action or onPause removes it.
            myHandler.postDelayed(this, 0);
        }

    };


    /**
     * Starts a run. On Android 6.0 and later without the draw-over-apps permission, it only asks
     * for that permission and returns; onResume calls it again after the settings screen.
     * Otherwise it switches to the run layout, resets the clock, counters and sample lists, and
     * builds the live calculator. It then covers the status bar, shows the uncancellable countdown
     * and registers the accelerometer.
     */
    private void initProcess(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                showAlertPermissionToRun();
                return;
            }
        }

        setContentView(R.layout.cpr_start_view);
        // finalTime must be 0 here, so the listener drops readings until the countdown finishes
        // and the clock writes a new value.
        timeSwap = 0;finalTime=0;
        cprStart = true;
        lastSaved = 0;
        stopTime = 0;
        countDataStore = 0;
        velocityAccmulate = 0;
        arra1y.clear();
        array1.clear();
        temp1Array.clear();
        tempArray1.clear();
        stat_z_vertical_array.clear();
        stat_finaltime_array.clear();
        stat_velocity_array.clear();
        stat_depth_accumulate.clear();
        stat_raw_finaltime.clear();
        stat_raw_z_vertical.clear();


        isShowTempStat = false;
        // Only the calculator for the selected live mode is built, and the listener checks the
        // same mode to pick it.
        if (showTempFreqDepth == 2) {
            dfc2 = new DepthFreqCalculation2(stat_z_vertical_array, stat_finaltime_array, acceptDepth, adjustedGravity, depthCalculaitonMode);
        } else {
            tempDFC = new DepthFreqCalculation(stat_z_vertical_array, stat_finaltime_array, acceptDepth, adjustedGravity, depthCalculaitonMode, false);
        }
        txtTime = (TextView) findViewById(R.id.textView2);
        txtFreq = (TextView) findViewById(R.id.textView4);

        hideSystemUI();
        createViewToBlockStatusBar();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Count down");
        builder.setMessage("Message here!");
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.show();
        // The 1500 ms countdown's onFinish closes this dialog and starts the clock.
        countDownTimer = new MyCountDownTimer(startTime, interval);
        countDownTimer.start();
        // Set after show, replacing the builder's placeholder text.
        alertDialog.setMessage("Ready...");

        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerateValue = 0;
        if (usedAcceleratorInterval == 1) accelerateValue = acceleratorInterval;
        else if (usedAcceleratorInterval == 2)
            accelerateValue = acceleratorInterval2;
        else if (usedAcceleratorInterval == 3)
            accelerateValue = acceleratorInterval3;
        else accelerateValue = acceleratorInterval;

        // Registered now, before the countdown ends, but the listener drops those early readings
        // because finalTime is still 0. The int argument is a sampling period in microseconds.
        sm.registerListener(myAccelerometerListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), accelerateValue);
    }

    /**
     * Removes the status bar cover synchronously, if one is present; showSummary and onPause call
     * it.
     */
    private void removeBlockedView(){
        if(blockedView != null) {
            WindowManager wm = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeViewImmediate(blockedView);
            blockedView = null;
        }
    }

    /**
     * Shows the stop layout with the summary strings that btn2Action computed. Inflating the
     * layout creates new text views, so they are looked up again here.
     */
    public void showSummary(View v) {
        setContentView(R.layout.cpr_stop_view);

        removeBlockedView();

        TextView txtSummaryTime = (TextView) findViewById(R.id.textView12);
        TextView txtSummaryFreq = (TextView) findViewById(R.id.textView14);
        TextView txtSummaryDepth = (TextView) findViewById(R.id.textView16);

        txtSummaryTime.setText(summaryTime);
        txtSummaryFreq.setText(summaryFreq);
        txtSummaryDepth.setText(summaryDepth);
        // The save button keeps its space in the layout but is hidden.
        findViewById(R.id.btnSaveStat).setVisibility(View.INVISIBLE);
    }

    /**
     * Lets the user pick acceptDepth. The current value is preselected by searching each label for
     * acceptDepth followed by cm. For example, 1.5f prints as 1.5 and matches index 2, and 0f
     * prints as 0.0 and matches index 0. With no match, nothing is preselected. A choice only
     * affects calculators built afterwards.
     */
    public void btnSettingOnClick(View v) {
        int checkedItem = -1;
        CharSequence[] items = {" 0.0cm ", " 1.0cm ", " 1.5cm", " 2.0cm ", " 2.5cm "};
        for (int i = 0; i < 5; i++) {
            if (items[i].toString().indexOf(acceptDepth + "cm") != -1) {
                checkedItem = i;
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Depth Count (Current: " + acceptDepth + "cm)");
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0:
                        acceptDepth = 0f;
                        break;
                    case 1:
                        acceptDepth = 1f;
                        break;
                    case 2:
                        acceptDepth = 1.5f;
                        break;
                    case 3:
                        acceptDepth = 2f;
                        break;
                    case 4:
                        acceptDepth = 2.5f;
                        break;
                }
                dialog.dismiss();
            }

        });
        Dialog d = builder.create();

        d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        d.show();
    }

    /**
     * Stops the run and builds the summary. The clock text is read before the layout changes and
     * becomes summaryTime. Samples stamped after stopTime are cut, and both calculators are then
     * built over the trimmed copies. showFinalFreqDepth picks which calculator supplies the
     * summary, and both results are logged.
     */
    public void btn2Action(View v) {

        String timeInMinSecUI = txtTime.getText().toString();

        setContentView(R.layout.cpr_stop_view);
        // stopTime is captured and cprStart cleared before the countdown, timer and sensor are
        // detached. Any later event is then ignored by the listener.
        stopTime = finalTime;
        cprStart = false;

        countDownTimer.cancel();
        alertDialog.dismiss();
        myHandler.removeCallbacks(updateTimerMethod);
        sm.unregisterListener(myAccelerometerListener);

        txtSummaryTime = (TextView) findViewById(R.id.textView12);
        txtSummaryFreq = (TextView) findViewById(R.id.textView14);
        txtSummaryDepth = (TextView) findViewById(R.id.textView16);

        summaryTime = timeInMinSecUI;

        System.out.println("Stop at: " + stopTime);
        ArrayList<Long> stat_finaltime_array_temp = new ArrayList<Long>();
        ArrayList<Float> stat_z_vertical_array_temp = new ArrayList<Float>();
        int i = 0;
        // Timestamps only grow, so the loop can stop at the first sample past stopTime.
        while (i < stat_finaltime_array.size() && stat_finaltime_array.get(i) <= stopTime) {
            stat_finaltime_array_temp.add(stat_finaltime_array.get(i));
            stat_z_vertical_array_temp.add(stat_z_vertical_array.get(i));
            i++;
        }

        dfc = new DepthFreqCalculation(stat_z_vertical_array_temp, stat_finaltime_array_temp, acceptDepth, adjustedGravity, depthCalculaitonMode, true);
        dfc2 = new DepthFreqCalculation2(stat_z_vertical_array_temp, stat_finaltime_array_temp, acceptDepth, adjustedGravity, depthCalculaitonMode);

        Log.i("M2-Final", "Calculating");
        dfc2.calculateFreqAndDepth(stat_z_vertical_array.size());

        if (showFinalFreqDepth == 2) {
            summaryFreq = dfc2.getFinalAvgFreq();
            summaryDepth = dfc2.getFinalAvgDepth();
            summaryCount = dfc2.getFinalCount();
        } else {
            summaryFreq = dfc.getFinalAvgFreq();
            summaryDepth = dfc.getFinalAvgDepth();
            summaryCount = dfc.getFinalCount();
        }

        Log.i("M1", "avgDepth:" + dfc.getFinalAvgDepth() + ",avgFreq:" + dfc.getFinalAvgFreq() + ",count:" + dfc.getFinalCount());
        Log.i("M2", "avgDepth:" + dfc2.getFinalAvgDepth() + ",avgFreq:" + dfc2.getFinalAvgFreq() + ",count:" + dfc2.getFinalCount());

        // Inflates the stop layout again and fills it with the strings just set.
        showSummary(v);


        // A frequency equal to Global.NOT_NUMBER marks a run with no computed result, so nothing
        // is saved.
        if (autoSaveStat) {
            if (!summaryFreq.equalsIgnoreCase(Global.NOT_NUMBER))
                saveStat(v);
            else
                Toast.makeText(getBaseContext(), "Details does NOT save due to no record", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Toggles the chart's second data set, the depth line added by viewVelocityGraph, together
     * with its value labels and the button text.
     */
    public void showDepthLine(View v) {
        LineChart depthChart = (LineChart) findViewById(R.id.chart);
        Button btnShowHideDepth = (Button) findViewById(R.id.btnShowHideDepth);
        LineData data = depthChart.getData();
        DataSet<?> set = data.getDataSets().get(1);

        if (set.isVisible()) {
            set.setVisible(false);
            set.setDrawValues(false);
            btnShowHideDepth.setText(R.string.show_depth);
        } else {
            set.setVisible(true);
            set.setDrawValues(true);
            btnShowHideDepth.setText(R.string.hide_depth);
        }
        depthChart.invalidate();


    }

    /**
     * Toggles the third data set, which exists only when showOriginalVelocity added it; the button
     * is hidden otherwise.
     */
    public void showVelocity(View v) {
        LineChart velocityChart = (LineChart) findViewById(R.id.chart);
        Button btnShowVelocity = (Button) findViewById(R.id.btnShowHideVelocity);
        LineData data = velocityChart.getData();
        DataSet<?> set = data.getDataSets().get(2);
        if (set.isVisible()) {
            set.setVisible(false);
            set.setDrawValues(false);
            btnShowVelocity.setText(R.string.show_velocity);
        } else {
            set.setVisible(true);
            set.setDrawValues(true);
            btnShowVelocity.setText(R.string.hide_velocity);
        }
        velocityChart.invalidate();

    }



    @SuppressWarnings("unchecked")
    public void viewVelocityGraph(View v) {

        // Charts the run. The x labels are each sample's time in seconds from
        // stat_finaltime_array, and the entries come from dfc2's final velocity and depth lists,
        // indexed by sample. The toggles depend on the order of the data sets: 0 is the adjusted
        // velocity, 1 the depth and 2 the original velocity.
        setContentView(R.layout.cpr_chart_view);

        LineChart chart = (LineChart) findViewById(R.id.chart);

        chart.setDescription("");
        chart.setNoDataTextDescription("No data for the moment");

        // enable value highlighting
        chart.setHighlightEnabled(true);

        // enable touch gestures
        chart.setTouchEnabled(true);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        chart.setDrawGridBackground(false);

        // enable pinch zoom to avoid scaling x- and y-axis separately
        chart.setPinchZoom(true);

        // set an alternative background color
        chart.setBackgroundColor(Color.LTGRAY);

        ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < stat_finaltime_array.size(); i++) {
            // Example: a stamp of 1530 ms becomes the label 1.53.
            xVals.add("" + stat_finaltime_array.get(i) / 1000.0f);
        }
        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        ArrayList<Entry> velocityValues = new ArrayList<Entry>();
        ArrayList<Entry> depthValues = new ArrayList<Entry>();

        ArrayList<Double> tempdepthContainerArray = dfc2.getFinalDepth();
        ArrayList<Double> velocityStoreArray =  dfc2.getFinalVelocity();
        // The loop runs over the depth list, so the velocity list must be at least as long.
        for (int i = 0; i < tempdepthContainerArray.size(); i++) {
            velocityValues.add(new Entry(Float.parseFloat(velocityStoreArray.get(i).toString()), i));
            depthValues.add(new Entry(Float.parseFloat(tempdepthContainerArray.get(i).toString()), i));
        }


        LineDataSet velocitySet = new LineDataSet(velocityValues, "Adjusted Velocity");
        velocitySet.setLineWidth(2f);
        velocitySet.setCircleSize(4f);
        velocitySet.setCircleColorHole(Color.WHITE);

        velocitySet.setCircleColor(Color.argb(255, 247, 190, 129));
        velocitySet.setColor(Color.argb(255, 247, 190, 129));
        velocitySet.setValueFormatter(new MyValueFormatter());

        dataSets.add(velocitySet);
        LineDataSet depthSet = new LineDataSet(depthValues, "Depth");
        depthSet.setLineWidth(2f);
        depthSet.setCircleSize(4f);
        depthSet.setCircleColorHole(Color.WHITE);
        depthSet.setCircleColor(Color.argb(255, 190, 20, 200));
        depthSet.setColor(Color.argb(255, 190, 20, 200));
        depthSet.setValueFormatter(new MyValueFormatter());
        dataSets.add(depthSet); // add the datasets



        if (showOriginalVelocity) {

            ArrayList<Entry> originalVelocityValues = new ArrayList<Entry>();
            for (int i = 0; i < stat_velocity_array.size(); i++) {
                originalVelocityValues.add(new Entry(Float.parseFloat(stat_velocity_array.get(i).toString()), i));
            }
            LineDataSet originalVelocitySet = new LineDataSet(originalVelocityValues, "Original Velocity");
            originalVelocitySet.setLineWidth(3f);
            originalVelocitySet.setCircleSize(5);
            dataSets.add(originalVelocitySet);


            findViewById(R.id.btnShowHideVelocity).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.btnShowHideVelocity).setVisibility(View.INVISIBLE);


        // create a data object with the datasets
        LineData data = new LineData(xVals,
                dataSets);

        // set data
        chart.setData(data);


        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(Color.WHITE);

        XAxis xl = chart.getXAxis();
        xl.setTextColor(Color.WHITE);
        xl.setDrawGridLines(false);
        xl.setAvoidFirstLastClipping(true);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setDrawGridLines(true);


        YAxis rightAxis = chart.getAxisRight();
        // The minimum horizontal zoom is the run length in seconds divided by five; a 30 s run
        // gives 6. It is skipped for an empty run.
        if (!stat_finaltime_array.isEmpty())
            chart.setScaleMinima((stat_finaltime_array.get(stat_finaltime_array.size() - 1) / 1000.0f) / 5.0f, 0.0f);
        rightAxis.setEnabled(false);

    }

    /**
     * Writes the run to an .xls sheet: a summary row from dfc2, then one row per sample from row 5
     * with the time, integrated velocity, and dfc2's adjusted velocity and depth, plus raw time
     * and Z in columns 5 and 6. The file goes to a CprRecord folder on external storage, named
     * with the current time, or to the app's private storage if that write fails. With no samples
     * it only shows a toast.
     */
    public void saveStat(View v) {
        if (stat_finaltime_array.size() > 0) {
            String fileName = "";
            try (Workbook wb = new HSSFWorkbook()) {
                Sheet sheet1 = null;
                sheet1 = wb.createSheet("CPR Result");
                Row row = sheet1.createRow(0);
                Cell cell = null;
                cell = row.createCell(0);
                cell.setCellValue("Summary");
                Row row1 = sheet1.createRow(1);

                Cell cell1 = row1.createCell(0);
                cell1.setCellValue("Duration Time");
                Cell cell2 = row1.createCell(1);
                cell2.setCellValue("Average Freq (/min)");
                Cell cell3 = row1.createCell(2);
                cell3.setCellValue("Average Depth (cm)");

                Cell cell4 = row1.createCell(3);
                cell4.setCellValue("Count");


                Row row2 = sheet1.createRow(2);

                Cell cellA2 = row2.createCell(0);
                cellA2.setCellValue(summaryTime);
                Cell cellB2 = row2.createCell(1);
                cellB2.setCellValue(dfc2.getFinalAvgFreq());
                Cell cellC2 = row2.createCell(2);
                cellC2.setCellValue(dfc2.getFinalAvgDepth());
                Cell cellD2 = row2.createCell(3);
                cellD2.setCellValue(dfc2.getFinalCount());

                Row rowHead = sheet1.createRow(4);
                Cell cellHead0 = rowHead.createCell(0);
                cellHead0.setCellValue("Time");
                Cell cellHead1 = rowHead.createCell(1);
                cellHead1.setCellValue("Velocity");
                Cell cellHead2 = rowHead.createCell(2);
                cellHead2.setCellValue("Adjusted Velocity");
                Cell cellHead3 = rowHead.createCell(3);
                cellHead3.setCellValue("Depth");
                Cell cellHead5 = rowHead.createCell(5);
                cellHead5.setCellValue("Time (ms)");
                Cell cellHead6 = rowHead.createCell(6);
                cellHead6.setCellValue("Gravity Accel");

                // A point, not the locale's comma, so that Double.parseDouble reads it back.
                DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
                DecimalFormat df1 = new DecimalFormat("00");
                DecimalFormat df2 = new DecimalFormat("000");

                ArrayList<Double> velocityStoreArray =  dfc2.getFinalVelocity();
                ArrayList<Double> depthStoreArray =  dfc2.getFinalDepth();
                for (int i = 0; i < stat_finaltime_array.size(); i++) {
                    Row row3 = sheet1.createRow(5 + i);
                    Cell cellA3 = row3.createCell(0);
                    // Example: 65432 ms is written as 1:05.432.
                    int time = (int) ((long) stat_finaltime_array.get(i));
                    int minutes = (time / 1000) / 60;
                    int seconds = (time / 1000) % 60;
                    int millisecond = time % 1000;
                    cellA3.setCellValue("" + minutes + ":" + df1.format(seconds) + "." + df2.format(millisecond));
                    Cell cellB3 = row3.createCell(1);
                    // Formatting and then parsing rounds to at most two decimals: 0.12345 becomes
                    // 0.12.
                    double tempF = Double.parseDouble(df.format(stat_velocity_array.get(i)));
                    cellB3.setCellValue(tempF);
                    Cell cellC3 = row3.createCell(2);
                    tempF = Double.parseDouble(df.format(velocityStoreArray.get(i)));
                    cellC3.setCellValue(tempF);
                    Cell cellD3 = row3.createCell(3);
                    tempF = Double.parseDouble(df.format(depthStoreArray.get(i)));
                    cellD3.setCellValue(tempF);
                }

                // Raw values go into the rows the loop above created. The raw and stamped lists
                // grow together in the listener, and any exception here ends the loop.
                for (int i = 0; i < stat_raw_finaltime.size(); i++) {
                    try {
                        Cell cellD4 = sheet1.getRow(5 + i).createCell(5);
                        cellD4.setCellValue((long) stat_raw_finaltime.get(i));
                        Cell cellE4 = sheet1.getRow(5 + i).createCell(6);
                        cellE4.setCellValue((float) stat_raw_z_vertical.get(i));
                    } catch (Exception exx) {
                        break;
                    }

                }

                // Widths are in 1/256ths of a character width, so 4000 is about 15 characters.
                sheet1.setColumnWidth(0, 4000);
                sheet1.setColumnWidth(1, 5000);
                sheet1.setColumnWidth(2, 5000);
                sheet1.setColumnWidth(3, 3000);
                sheet1.setColumnWidth(5, 3000);
                sheet1.setColumnWidth(6, 4000);


                try {


                    File folder = new File(Environment.getExternalStorageDirectory(), "CprRecord");
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df4 = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                    String formattedDate = df4.format(c.getTime());
                    fileName = "cpr_record_" + formattedDate + ".xls";
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }

                    File file2 = new File(folder, fileName);
                    try (FileOutputStream os = new FileOutputStream(file2);) {
                        wb.write(os);
                        Toast.makeText(getBaseContext(),
                                "File saved at external folder 'CprRecord' successfully!",
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception exy) {
                        // External storage failed, fall back to the app's internal storage
                        try (FileOutputStream os = openFileOutput(fileName, Context.MODE_PRIVATE);) {
                            wb.write(os);
                            Toast.makeText(getBaseContext(),
                                    "File saved at internal successfully!",
                                    Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {
                            Log.w("FileUtils", "Failed to save file", exy);
                            Toast.makeText(getBaseContext(),
                                    "Fail to save result!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }


                } catch (Exception ea) {
                    Log.i("SaveStat", ea.toString());
                }

            } catch (Exception ex) {
                Log.w("SaveStat", "Failed to build the sheet", ex);
                Toast.makeText(getBaseContext(), "Fail to save result!", Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(getBaseContext(), "No Record!!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the about dialog. Its OK button needs no handler code because an AlertDialog button
     * dismisses the dialog.
     */
    public void btnAction33(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("CUHK CPR training");
        builder.setMessage("A&IC, CUHK\r\nVersion: 2.0");

        AlertDialog.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }

        };

        builder.setNeutralButton("OK", listener);
        Dialog d = builder.create();
        d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        d.show();

    }

    /**
     * Starts calibration: it clears old readings, samples Z at the fastest rate, and lets
     * CalibrateCountDownTimer end it after 1500 ms. countDownTimer and alertDialog are reassigned
     * here, so they refer to the calibration objects until the next run starts.
     */
    public void btnCalibrate(View v) {
        calibrate_z_vertical_array.clear();
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        sm.registerListener(accelerometerListenerForCalibration, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        countDownTimer = new CalibrateCountDownTimer(1500, 500);
        countDownTimer.start();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Calibrating...");
        builder.setMessage("Please Wait");
        alertDialog = builder.create();
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loads the home layout, wires the start button and restores calibration from preferences.
        // A stored gravity of 0, which includes the first launch, means uncalibrated:
        // DEFAULT_GRAVITY is used and the user is asked to calibrate. The sampling mode defaults
        // to 1.
        super.onCreate(savedInstanceState);

        // A failed lookup leaves versionName null.
        try {
            versionName = getPackageManager()

                    .getPackageInfo(this.getPackageName(), 0)

                    .versionName;

        } catch (Exception a) {

        }

        hideSystemUI();
        Window w = getWindow();

        w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.cpr_activity_main);


        System.out.println("SensorManager.SENSOR_DELAY_FASTEST: " + SensorManager.SENSOR_DELAY_FASTEST);

        loadActivity();

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        double gravity = Double.parseDouble(prefs.getString("adjustedGravity", "0"));
        usedAcceleratorInterval = prefs.getInt("adjustedAccelermeterInterval", 1);

        if (gravity == 0.0) {
            adjustedGravity = DEFAULT_GRAVITY;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Calibrate gravity sensor");
            builder.setMessage("Please place your phone on smooth surface and click 'Calibrate' before start.");
            AlertDialog.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }

            };

            builder.setNeutralButton("OK", listener);
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            adjustedGravity = gravity;
        }
        System.out.println("First time load adjustedGravity: " + adjustedGravity);

    }

    private void loadActivity() {
        // Binds the start button to initProcess. This is needed after each inflation of the home
        // layout, in onCreate and in startAgain.
        final Context context = this;

        btn = (Button) findViewById(R.id.button);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initProcess(context);
            }
        });

    }


    @Override
    public void onPause() {
        super.onPause();
        // A run pauses with the screen: its countdown, clock, sensor and status bar cover stop
        // here, and onResume starts them again.
        if (cprStart) {
            countDownTimer.cancel();
            myHandler.removeCallbacks(updateTimerMethod);
            // Saving finalTime lets onResume continue the clock from this point; during the
            // countdown the value is 0.
            timeSwap = finalTime;
            sm.unregisterListener(myAccelerometerListener);
            removeBlockedView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added; the call only applies fullscreen again.
        hideSystemUI();
        return true;
    }

    /**
     * Asks the user to grant the permission to draw over other apps.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showAlertPermissionToRun() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Permission required");
        alertDialogBuilder.setMessage("We need your permission to run the progress");
        alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // onResume reads this flag and reruns initProcess when the user returns from the
            // settings screen; Cancel leaves the home screen as it is.
            resumeFromSetting = true;
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            myIntent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(myIntent, permissionRequestCode);
        });

        alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        });
        // This local dialog shadows the field, so the shared countdown dialog is untouched.
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onResume() {
        // Restarts what onPause stopped. A new status bar cover is added because onPause removed
        // the old one.
        super.onResume();
        if (cprStart) {
            createViewToBlockStatusBar();
            sm.registerListener(myAccelerometerListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), accelerateValue);
            // startTime2 stays 0 until the countdown ends; after that the clock goes on from
            // timeSwap.
            if (startTime2 == 0) countDownTimer.start();
            else {
                startTime2 = SystemClock.uptimeMillis();
                myHandler.postDelayed(updateTimerMethod, 0);
            }
        }
        // Runs after the permission screen. initProcess checks the permission again and asks again
        // if it is still missing.
        if(resumeFromSetting) {
            resumeFromSetting = false;
            initProcess(MainActivity.this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a run is active, so only Stop ends a run.
        if(cprStart)
            return;
        super.onBackPressed();

    }

    public void startAgain(View v) {
        // Returns to the home layout. Resetting startTime2 lets onResume treat the next run's
        // countdown as pending until it finishes.
        startTime2 = 0;
        setContentView(R.layout.cpr_activity_main);
        loadActivity();

    }


}
