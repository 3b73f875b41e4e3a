/*
 * Plays the video at the path in the "video" extra in a VideoView, looping once the player is
 * prepared. The up arrow acts like back. If setting up playback throws, a dialog that cannot be
 * cancelled reports the error, and its OK button finishes the activity.
 */
package hk.edu.garderio.aic.basic.manual;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import hk.cuhk.edu.aic.basic.R;

public class ManualVideoView extends AppCompatActivity {

    private VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lecture_videoview);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        videoView = (VideoView) findViewById(R.id.videoView);

        String filepath = getIntent().getStringExtra("video");
        getIntent().getStringExtra("description");

        try {
            videoView.setVideoPath(filepath);
            // Looping is set on the MediaPlayer handed to the prepared callback, since the player
            // exists only once the video is prepared.
            videoView.setOnPreparedListener(mp -> configurePlayer(mp));
            videoView.start();

        } catch (Exception ex) {
            // Cannot be cancelled, so the only way out is OK, which closes this activity.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.fail_to_open_file)
                    .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    /**
     * Static; it needs only the player it is given.
     */
    private static void configurePlayer(MediaPlayer mp) {
        mp.setLooping(true);

        System.out.println("Starting...");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
