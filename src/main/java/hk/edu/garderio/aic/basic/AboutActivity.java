/*
 * Shows a bundled image asset in a TouchImageView, or an error dialog that closes the page when
 * the asset can't be loaded. onCreate gets the image from getAboutDrawable and picks one of the
 * two paths by whether the result is null. The Up arrow and goBack both leave the page.
 */
package hk.edu.garderio.aic.basic;

import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.view.TouchImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Display About info.
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * Get About information drawable.
     *
     * @return drawable About information, or null if the asset cannot be opened
     */
    public final Drawable getAboutDrawable() {
        Drawable drawable = null;
        try {
            AssetManager am = getAssets();
            // Try-with-resources closes the asset stream even when decoding fails. An IOException
            // from open leaves drawable null, and createFromStream can also return null for data
            // it cannot decode.
            try (InputStream in = am.open("about.png")) {
                drawable = Drawable.createFromStream(in, null);
            }
        } catch (IOException e) {
            // do nothing
        }
        return drawable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TouchImageView touchImage = (TouchImageView) findViewById(R.id.touchImage);

        // The asset is opened and decoded twice here, once for the test and once for display.
        if (getAboutDrawable() != null) {
            touchImage.setImageDrawable(getAboutDrawable());
        } else {
            (new AlertDialog.Builder(this))
                    .setTitle(R.string.error)
                    .setMessage(R.string.fail_to_open_file)
                    .setPositiveButton(R.string.ok, (dialog, which) ->
                            AboutActivity.this.onErrorDialogDismissed(dialog, which))
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void onErrorDialogDismissed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Close this page.
     *
     * @param view View, the view emitting the click event
     */
    public void goBack(View view) {
        finish();
    }

}
