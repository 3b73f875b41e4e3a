/*
 * Runs the splash sequence and then routes the user. After a fixed wait on a worker thread, the UI
 * thread fades the app layout out while the background drawable cross-fades. It then fades the
 * faculty image in, shows the progress bar, and after a short pause picks the next screen from the
 * saved server host, database version and lecture count. When the version is current but the
 * lecture table is empty, LoadMaterialTask downloads and stores the material before the menu
 * opens.
 */
package hk.edu.garderio.aic.basic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import animation.EaseOutInterpolator;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.LectureDAO;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import app.util.AppUtils;
import app.util.HttpsDao;

public class LoadingActivity extends AppCompatActivity {

    public RelativeLayout backgroundLayout;
    public LinearLayout appLayout;
    public ImageView facultyImage;
    public ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        backgroundLayout = (RelativeLayout) findViewById(R.id.background);
        appLayout = (LinearLayout) findViewById(R.id.ll_app);
        facultyImage = (ImageView) findViewById(R.id.ivFaculty);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The wait runs off the UI thread so the layout can draw during the delay; everything
        // after it is posted back with runOnUiThread.
        Thread t = new Thread(this::waitThenNavigate);
        t.start();
    }

    private void waitThenNavigate() {
        try {
            Thread.sleep(4000);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Placed in finally, so an interrupted sleep still moves on to the animation instead
            // of leaving the splash stuck.
            runOnUiThread(this::startFadeOut);
        }
    }

    private void startFadeOut() {
        ValueAnimator fadeAnim = ValueAnimator.ofFloat(1.0f, 0.0f);
        // Each frame copies the animated value, going from 1.0 down to 0.0, into the app layout
        // alpha. The fade-in is chained from onAnimationEnd, so the two fades never overlap.
        fadeAnim.addUpdateListener(this::setLayoutAlpha);
        fadeAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                startFadeIn();
            }
        });
        fadeAnim.setInterpolator(new EaseOutInterpolator());
        fadeAnim.setDuration(750);
        fadeAnim.start();

        // The background layout's drawable must be a TransitionDrawable or this cast throws. Its
        // 750 ms transition matches the fade, so both finish together.
        TransitionDrawable tDraw = (TransitionDrawable) backgroundLayout.getBackground();
        tDraw.startTransition(750);
    }

    private void setLayoutAlpha(ValueAnimator animation) {
        appLayout.setAlpha((float) animation.getAnimatedValue());
    }

    public final void startFadeIn() {
        ValueAnimator fadeAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
        fadeAnim.addUpdateListener(this::setFacultyAlpha);
        fadeAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The progress bar appears only after the faculty image is fully opaque.
                progressBar.setVisibility(View.VISIBLE);
                Thread t = new Thread(this::sleepThenNavigate);
                t.start();
            }

            private void sleepThenNavigate() {
                try {
                    Thread.sleep(250);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Posts back so that checkLoginAndNavigate runs on the UI thread like the rest of
                // the sequence, after the 250 ms pause on the helper thread.
                runOnUiThread(this::navigateToNext);
            }

            private void navigateToNext() {
                checkLoginAndNavigate();
            }
        });
        fadeAnim.setInterpolator(new LinearInterpolator());
        fadeAnim.setDuration(750);
        fadeAnim.start();
    }

    private void setFacultyAlpha(ValueAnimator animation) {
        facultyImage.setAlpha((float) animation.getAnimatedValue());
    }

    public void checkLoginAndNavigate() {
        // A null or empty server host means no saved login; saveSession in LoginActivity is what
        // fills it with the username.
        if (MyApplication.getServerHost() == null || MyApplication.getServerHost().length() == 0) {
            // If there is no login information
            Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
            // remove activity previous to this
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            finish();
        } else {
            // Already logged in
            if (MyApplication.getDbVersion() >= 1.061f) {
                // already downloaded material
                // Test database
                LectureDAO lectureDAO = new LectureDAO(AppUtils.englishLanguage);

                // Versions at or above 1.061 count as downloaded, but an empty lecture list means
                // the download did not complete, so it is resumed. For example, version 1.061 with
                // zero English lectures goes to LoadMaterialTask, while the same version with any
                // lectures opens the menu directly.
                if (lectureDAO.getLectures(LoadingActivity.this).size() > 0) {
                    openMenu();
                } else {
                    // Didn't finish loading material
                    // resume loading materials
                    new LoadMaterialTask(new WeakReference<>(this)).execute();
                }
            } else {
                // Haven't started downloading material
                MyApplication.setDbVersion(0f);
                // Resetting the version to 0 keeps later launches on this branch, which opens the
                // menu without loading material.
                openMenu();
            }
        }
    }

    /**
     * Shared by both logged-in paths and by LoadMaterialTask. Finishing here keeps the splash from
     * being returned to with the back key.
     */
    public final void openMenu() {
        Intent intent = new Intent(LoadingActivity.this, MenuActivity.class);

        // remove activity previous to this
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Static and holding only a weak reference, so a pending download does not keep a finished
     * activity alive; each use checks get() for null.
     */
    public static class LoadMaterialTask extends AsyncTask<String, Void, Boolean> {

        public WeakReference<LoadingActivity> activityRef;

        public LoadMaterialTask(WeakReference<LoadingActivity> activity) {
            activityRef = activity;
        }

        @Override
        public Boolean doInBackground(String... strings) {
            HttpsDao dao = new HttpsDao();
            try {
                // Any failure in the request, the JSON parsing or the saving is caught below and
                // reported as false.
                String response = dao.sendRequest(AppUtils.getDatabaseUrl, 4000);
                if (response != null && !response.isEmpty()) {
                    // Saving needs the activity as a context, so if it has been collected nothing
                    // is parsed and the task returns false.
                    if (activityRef.get() != null) {
                        JSONObject jsonObj = new JSONObject(response);
                        JSONObject jsonObject = jsonObj.getJSONObject("material_list");

                        // save all data into the database
                        return CommonFunction.saveDatabaseFromString(activityRef.get(),
                                AppUtils.englishLanguage, jsonObject);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean isFinished) {
            if (!isFinished) {
                // A failed or skipped load pins the version at 1.061. The next launch therefore
                // takes the version-check branch again, finds no lectures and retries the
                // download.
                MyApplication.setDbVersion(1.061f);
            }

            // The menu opens whether or not the load succeeded, as long as the activity still
            // exists.
            if (activityRef.get() != null) {
                activityRef.get().openMenu();
            }
        }
    }
}
