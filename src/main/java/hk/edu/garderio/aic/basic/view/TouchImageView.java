/*
 * Keeps one image matrix on the view and changes it in three ways: fitImage resets it to a centred
 * fit whenever the image or the view size changes, onScale multiplies it around the fingers'
 * focus, and a one-finger move shifts it. Zooming and panning both go through applyMatrix, which
 * pulls the image back into place afterwards. scale is the only zoom state and counts from the
 * fitted size, so each fit resets it to 1.
 */
package hk.edu.garderio.aic.basic.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its image in the centre, zooms it with two fingers (1x to 4x) and pans
 * it with one. A tap still counts as a click.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;
    private final PointF last = new PointF();
    private float scale = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The clamp works on the total zoom, and the matrix is scaled by the ratio
                // newScale / scale. For example, at 3x a factor of 2 gives 6, which is clamped to
                // 4, so the matrix grows by 4/3.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                Matrix matrix = new Matrix(getImageMatrix());
                matrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
                scale = newScale;
                applyMatrix(matrix);
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Shows the whole image, centred, at scale 1. Nothing to fit before the view has a size.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        // CENTER scales the image uniformly to fit and centres what is left over; a 200x100 image
        // in a 400x400 view becomes 400x200 with 100 left above and below.
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        scale = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Keeps the image centred along a side where it is smaller than the view, and its edges on
     * the view's edges where it is larger, then shows it.
     */
    private void applyMatrix(Matrix matrix) {
        Drawable drawable = getDrawable();
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Maps the image's own bounds to where the matrix draws them in the view.
        matrix.mapRect(rect);
        matrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            // Smaller than the view: a 300 wide image starting at 20 in a 400 wide view moves by
            // (400 - 300) / 2 - 20 = 30, so it starts at 50.
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            // Larger than the view: a gap at either end is closed by moving that edge onto the
            // view's edge. For example, start -500, end 300 and size 400 move the image by 100.
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // applyMatrix reads the drawable's size, so no gesture is handled here while there is no
        // image.
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Panning goes on from the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(remaining), event.getY(remaining));
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning waits while a pinch is in progress or more than one finger is down, so a
                // zoom does not also drag the image.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    Matrix matrix = new Matrix(getImageMatrix());
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    applyMatrix(matrix);
                    last.set(event.getX(), event.getY());
                }
                break;
            default:
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view after ACTION_DOWN.
        return true;
    }
}
