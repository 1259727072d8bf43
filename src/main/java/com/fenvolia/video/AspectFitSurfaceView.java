/*
 * Sizes a SurfaceView to the largest box that fits its parent's measure constraints while keeping
 * the video's aspect ratio. setVideoSize records the video's dimensions and asks for a new layout,
 * and onMeasure then scales to them. Until both dimensions are positive, the default SurfaceView
 * measurement is used.
 */
package com.fenvolia.video;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

public final class AspectFitSurfaceView extends SurfaceView {
    private int videoWidth;
    private int videoHeight;

    public AspectFitSurfaceView(Context context) {
        super(context);
    }

    public void setVideoSize(int width, int height) {
        // Non-positive sizes and unchanged sizes are ignored, so no layout pass is requested for
        // them.
        if (width > 0 && height > 0 && (width != videoWidth || height != videoHeight)) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth > 0 && videoHeight > 0) {
            int maxWidth = measureSpecLimit(widthMeasureSpec, videoWidth);
            int maxHeight = measureSpecLimit(heightMeasureSpec, videoHeight);
            int width = maxWidth;
            // Fit to full width first: a 1920x1080 video with 1000x1000 limits gives
            // round(1000*1080/1920) = 563, so the result is 1000x563.
            int height = Math.round(width * (float) videoHeight / videoWidth);
            // If the full width makes the view too tall, fit to height instead. For example, with
            // a 500 height limit, 1000x563 becomes round(500*1920/1080) = 889 x 500.
            if (height > maxHeight) {
                height = maxHeight;
                width = Math.round(height * (float) videoWidth / videoHeight);
            }
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private static int measureSpecLimit(int measureSpec, int fallback) {
        // UNSPECIFIED gives no bound, so the video's own dimension is used as the limit.
        if (MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED) {
            return fallback;
        }
        return MeasureSpec.getSize(measureSpec);
    }
}
