/*
 * Plays one video file with ExoPlayer, chosen from the intent either as a material id under
 * MyApplication.materialPath or as a direct path. The player is built in onCreate, paused in
 * onPause and stopped and released in onDestroy.
 */
package hk.edu.garderio.aic.basic;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ui.PlayerView;

import hk.cuhk.edu.aic.basic.R;

import java.io.File;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

public class VideoPlayerActivity extends AppCompatActivity {

    public ExoPlayer player;

    /**
     * The player must already be built; each call replaces the current item, prepares it and
     * starts playback.
     */
    public final void playFile(File file) {
        Uri uri = Uri.fromFile(file);
        MediaItem mediaItem = MediaItem.fromUri(uri);
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_easy_player);

        player = new ExoPlayer.Builder(this).build();

        PlayerView playerView = findViewById(R.id.playerView);
        playerView.setPlayer(player);

        int fid = getIntent().getIntExtra("fid", 0);
        String path = getIntent().getStringExtra("path");

        // A "path" extra takes precedence; without one a positive fid maps to "<fid>.mp4" in the
        // material folder, for example fid 12 gives materialPath + "12.mp4".
        if (fid > 0 && path == null) {
            playFile(new File(MyApplication.materialPath + fid + ".mp4"));
        } else if (path != null) {
            playFile(new File(path));
        } else {
            Toast.makeText(VideoPlayerActivity.this, "Error", Toast.LENGTH_LONG).show();
            // The player was already built above, so onDestroy still releases it on this early
            // exit.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        player.stop();
        // Releases the player's resources; it is not used again after this point.
        player.release();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        player.pause();
    }

}
