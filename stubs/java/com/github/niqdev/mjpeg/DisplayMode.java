package com.github.niqdev.mjpeg;

/**
 * Stand-in for the MJPEG viewer library com.github.niqdev:mjpeg-view, which no registry serves
 * here: how MjpegView fits a frame to its size. BEST_FIT keeps the frame's aspect ratio.
 */
public enum DisplayMode {
    BEST_FIT
}
