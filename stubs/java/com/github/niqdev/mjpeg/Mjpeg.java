package com.github.niqdev.mjpeg;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the MJPEG viewer library com.github.niqdev:mjpeg-view, which no registry serves
 * here: opens an MJPEG stream (multipart/x-mixed-replace of JPEG frames) over HTTP(S).
 */
public class Mjpeg {

    public static Mjpeg newInstance() {
        return new Mjpeg();
    }

    /**
     * Connects off the main thread and delivers the opened stream, or the failure, on the main
     * thread. The timeout in seconds applies to connecting and to each read.
     */
    public Observable<MjpegInputStream> open(String url, int timeout) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return Observable.fromCallable(() -> {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(timeout * 1000);
                    connection.setReadTimeout(timeout * 1000);
                    return new MjpegInputStream(connection.getInputStream());
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(mainHandler::post));
    }
}
