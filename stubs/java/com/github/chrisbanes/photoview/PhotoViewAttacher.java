/*
 * Stand-in for com.github.chrisbanes.photoview.PhotoViewAttacher (PhotoView is not served here).
 * Makes an ImageView zoomable through its image matrix: pinch to zoom, drag to pan, double tap to step
 * through the medium, maximum and minimum scales; a single tap on the photo reports where it fell,
 * relative to the drawable (0..1), to the OnPhotoTapListener. Only the members the app calls.
 */
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {

    private final ImageView imageView;
    private final Matrix suppMatrix = new Matrix();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private float minScale = 1.0f;
    private float mediumScale = 1.75f;
    private float maxScale = 3.0f;
    private OnPhotoTapListener photoTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnTouchListener(this);
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                reportTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                float target;
                if (scale < mediumScale - 0.01f)
                    target = mediumScale;
                else if (scale < maxScale - 0.01f)
                    target = maxScale;
                else
                    target = minScale;
                zoom(target / scale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scaleDetector.isInProgress()) {
                    suppMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float target = Math.max(minScale, Math.min(maxScale, scale * detector.getScaleFactor()));
                zoom(target / scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setMinimumScale(float minimumScale) {
        // Stores the value without a check, unlike PhotoView, which throws
        // IllegalArgumentException unless minimum < medium < maximum scale; the same goes for the
        // medium and maximum setters below.
        minScale = minimumScale;
    }

    public void setMediumScale(float mediumScale) {
        this.mediumScale = mediumScale;
    }

    public void setMaximumScale(float maximumScale) {
        maxScale = maximumScale;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (imageView.getDrawable() == null)
            return false;
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void reportTap(float viewX, float viewY) {
        Drawable drawable = imageView.getDrawable();
        Matrix inverse = new Matrix();
        if (photoTapListener == null || drawable == null || !displayMatrix().invert(inverse))
            return;
        float[] point = {viewX - imageView.getPaddingLeft(), viewY - imageView.getPaddingTop()};
        inverse.mapPoints(point);
        float x = point[0] / drawable.getIntrinsicWidth();
        float y = point[1] / drawable.getIntrinsicHeight();
        if (x >= 0 && x <= 1 && y >= 0 && y <= 1)
            photoTapListener.onPhotoTap(imageView, x, y);
    }

    private void zoom(float factor, float viewX, float viewY) {
        suppMatrix.postScale(factor, factor, viewX - imageView.getPaddingLeft(), viewY - imageView.getPaddingTop());
        applyMatrix();
    }

    private float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private int contentWidth() {
        return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    }

    private int contentHeight() {
        return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
    }

    /** The drawable fitted to the view's centre, then the user's zoom and pan. */
    private Matrix displayMatrix() {
        Drawable drawable = imageView.getDrawable();
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, contentWidth(), contentHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postConcat(suppMatrix);
        return matrix;
    }

    /** Keeps the photo on screen (centred where it is smaller than the view) and shows it. */
    private void applyMatrix() {
        Drawable drawable = imageView.getDrawable();
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        displayMatrix().mapRect(rect);
        suppMatrix.postTranslate(correction(rect.left, rect.right, contentWidth()),
                correction(rect.top, rect.bottom, contentHeight()));
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(displayMatrix());
    }

    private static float correction(float start, float end, int size) {
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        if (start > 0)
            return -start;
        if (end < size)
            return size - end;
        return 0;
    }
}
