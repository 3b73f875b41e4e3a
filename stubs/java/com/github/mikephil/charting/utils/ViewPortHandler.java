/*
 * Stand-in for MPAndroidChart 2.x, written for this project: only what the CPR trainer's chart uses.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The chart's drawing area and how far it is zoomed and scrolled. Positions in the data are given
 * as fractions (0 to 1) of the x or y range and turned into pixels here.
 */
public class ViewPortHandler {

    private final RectF mContentRect = new RectF();
    private float mScaleX = 1f, mScaleY = 1f;
    private float mMinScaleX = 1f, mMinScaleY = 1f;
    // Offset of the zoomed content, in pixels: x is 0 or less, y is 0 or more.
    private float mTransX = 0f, mTransY = 0f;

    public RectF getContentRect() {
        return mContentRect;
    }

    public void setContentRect(float left, float top, float right, float bottom) {
        mContentRect.set(left, top, right, bottom);
        limitTranslation();
    }

    public float getScaleX() {
        return mScaleX;
    }

    /**
     * The chart is never zoomed out further than these scales (1 shows everything).
     */
    public void setMinimumScales(float scaleX, float scaleY) {
        mMinScaleX = Math.max(1f, scaleX);
        mMinScaleY = Math.max(1f, scaleY);
        zoom(1f, 1f, mContentRect.left, mContentRect.bottom);
    }

    /**
     * Zooms by the given factors, keeping the point under (pixelX, pixelY) in place.
     */
    public void zoom(float factorX, float factorY, float pixelX, float pixelY) {
        float scaleX = Math.max(mMinScaleX, mScaleX * factorX);
        float scaleY = Math.max(mMinScaleY, mScaleY * factorY);
        float focusX = pixelX - mContentRect.left;
        float focusY = pixelY - mContentRect.bottom;
        mTransX = focusX + (mTransX - focusX) * scaleX / mScaleX;
        mTransY = focusY + (mTransY - focusY) * scaleY / mScaleY;
        mScaleX = scaleX;
        mScaleY = scaleY;
        limitTranslation();
    }

    public void translate(float dx, float dy) {
        mTransX += dx;
        mTransY += dy;
        limitTranslation();
    }

    private void limitTranslation() {
        mTransX = Math.min(0f, Math.max(-mContentRect.width() * (mScaleX - 1f), mTransX));
        mTransY = Math.max(0f, Math.min(mContentRect.height() * (mScaleY - 1f), mTransY));
    }

    public float xPixel(float fraction) {
        return mContentRect.left + mTransX + fraction * mContentRect.width() * mScaleX;
    }

    public float yPixel(float fraction) {
        return mContentRect.bottom + mTransY - fraction * mContentRect.height() * mScaleY;
    }

    public float xFraction(float pixel) {
        return (pixel - mContentRect.left - mTransX) / (mContentRect.width() * mScaleX);
    }

    public float yFraction(float pixel) {
        return (mContentRect.bottom + mTransY - pixel) / (mContentRect.height() * mScaleY);
    }
}
