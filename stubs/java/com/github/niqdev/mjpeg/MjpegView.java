package com.github.niqdev.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.io.IOException;

/**
 * Stand-in for the MJPEG viewer library com.github.niqdev:mjpeg-view, which no registry serves
 * here: a view that plays an opened MJPEG stream. A background thread reads and decodes the
 * frames; each is drawn fitted to the view, with the frame rate on top when shown.
 */
public class MjpegView extends View {

    private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint fpsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frameRect = new Rect();
    private final float fpsPadding;

    /**
     * The thread reading the current source; stopPlayback clears it and the thread then closes
     * its stream and ends.
     */
    private volatile Thread reader;
    private volatile Bitmap frame;
    private volatile String fps = "";
    private boolean showFps;
    private int fpsBackgroundColor;

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fpsPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        fpsPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    }

    /**
     * Starts playing the stream, after stopping any earlier one.
     */
    public void setSource(MjpegInputStream source) {
        stopPlayback();
        reader = new Thread(() -> play(source), "MjpegView");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * BEST_FIT is the only mode, and the one onDraw uses.
     */
    public void setDisplayMode(DisplayMode mode) {
    }

    public void showFps(boolean show) {
        showFps = show;
    }

    public void setFpsOverlayBackgroundColor(int color) {
        fpsBackgroundColor = color;
    }

    public void setFpsOverlayTextColor(int color) {
        fpsPaint.setColor(color);
    }

    public void stopPlayback() {
        reader = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopPlayback();
    }

    /**
     * Runs on the reader thread until stopPlayback or the end of the stream. The frame rate is
     * counted over each second.
     */
    private void play(MjpegInputStream source) {
        int frames = 0;
        long start = System.currentTimeMillis();
        try {
            while (reader == Thread.currentThread()) {
                Bitmap bitmap = source.readMjpegFrame();
                if (bitmap == null) {
                    continue;
                }
                frame = bitmap;
                frames++;
                long now = System.currentTimeMillis();
                if (now - start >= 1000) {
                    fps = frames * 1000 / (now - start) + " fps";
                    frames = 0;
                    start = now;
                }
                postInvalidate();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                source.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = frame;
        if (bitmap == null) {
            return;
        }
        // BEST_FIT: the largest size with the frame's aspect ratio, centred.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        frameRect.set(left, top, left + width, top + height);
        canvas.drawBitmap(bitmap, null, frameRect, framePaint);

        String text = fps;
        if (showFps && !text.isEmpty()) {
            Paint.FontMetrics metrics = fpsPaint.getFontMetrics();
            int textColor = fpsPaint.getColor();
            fpsPaint.setColor(fpsBackgroundColor);
            canvas.drawRect(left, top, left + fpsPaint.measureText(text) + 2 * fpsPadding,
                    top + metrics.descent - metrics.ascent + 2 * fpsPadding, fpsPaint);
            fpsPaint.setColor(textColor);
            canvas.drawText(text, left + fpsPadding, top + fpsPadding - metrics.ascent, fpsPaint);
        }
    }
}
