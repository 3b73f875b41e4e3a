/*
 * Shows the image at the "img" extra's path in a zoomable TouchImageView, with a description layer
 * holding the "description" extra converted from HTML to plain text. Tapping the image slides and
 * fades the layer out or back in. An empty description hides the layer and makes taps do nothing.
 */
package hk.edu.garderio.aic.basic.manual;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.view.TouchImageView;

public class ManualTouchImageActivity extends AppCompatActivity{

    private Context context;

    /**
     * Read from the layout in onCreate, so showDescription fades back to the designed opacity
     * rather than to full opacity.
     */
    private float defaultAlpha = 1f;

    private boolean hasDescription = true;

    private TouchImageView touchImageView;

    private ScrollView descriptionLayer;

    private TextView descriptionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lecture_touch_image_view);

        context = this;

        touchImageView =(TouchImageView) findViewById(R.id.touchImage);
        descriptionLayer = (ScrollView) findViewById(R.id.description_layer);
        descriptionText = (TextView) findViewById(R.id.description);

        defaultAlpha = descriptionLayer.getAlpha();

        String filepath = getIntent().getStringExtra("img");
        String description = getIntent().getStringExtra("description");

        // With no description, hasDescription stays false for the whole run, so onImageClick
        // returns before touching the layer.
        if (description.isEmpty()) {
            hasDescription = false;
            descriptionLayer.setVisibility(View.GONE);
        } else {
            // HTML is parsed into styled text and toString keeps only its characters, so tags and
            // styling are dropped.
            description = Html.fromHtml(description).toString();
            System.out.println("description: " + description);
        }

        // Failures are logged; the description is set inside the same try, so a throw from setting
        // the image leaves it unset.
        try {
            touchImageView.setImageURI(Uri.parse(filepath));
            descriptionText.setText(description);
        } catch (Exception e){
            System.out.println("Error to open " + filepath);
            System.out.println(e.toString());
        }
        touchImageView.setOnClickListener(this::onImageClick);
    }

    private void onImageClick(View view) {
        if (!hasDescription) {
            return;
        }
        if (descriptionLayer.getVisibility() == View.VISIBLE) {
            hideDescription(descriptionLayer);
        } else {
            showDescription(descriptionLayer);
        }
    }

    /**
     * Moves the layer down a quarter of its height while fading to 0 over 150 ms; a 400 px layer
     * moves 100 px. It turns GONE only at the end, so the fade can be seen.
     */
    private void hideDescription(final View v) {
        v.animate()
                .translationY(v.getHeight() / 4.0f)
                .alpha(0.0f)
                .setDuration(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        v.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The layer is made visible first so the animation shows. Setting a new listener replaces the
     * hide listener on the animator, which would otherwise set the view GONE again at the end of
     * this animation.
     */
    private void showDescription(final View v) {
        v.setVisibility(View.VISIBLE);
        v.animate()
                .translationY(0)
                .alpha(defaultAlpha)
                .setDuration(150)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View, so it fits as a click handler; it acts like the back button.
     */
    public void goBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
