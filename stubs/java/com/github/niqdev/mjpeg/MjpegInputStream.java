package com.github.niqdev.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Stand-in for the MJPEG viewer library com.github.niqdev:mjpeg-view, which no registry serves
 * here: an opened MJPEG stream, read one JPEG frame at a time.
 */
public class MjpegInputStream extends DataInputStream {

    private static final String CONTENT_LENGTH = "content-length:";

    MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, 64 * 1024));
    }

    /**
     * Reads the next part: its headers up to the JPEG start marker FFD8, then the rest of the
     * Content-Length bytes or, if the part names no length, up to the JPEG end marker FFD9.
     * Returns the decoded frame, or null if it doesn't decode. Throws EOFException at the end.
     */
    Bitmap readMjpegFrame() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int previous = 0;
        int b;
        while ((b = readUnsignedByte()) != 0xD8 || previous != 0xFF) {
            bytes.write(b);
            previous = b;
        }
        int length = contentLength(bytes.toString("ISO-8859-1"));
        bytes.reset();
        bytes.write(0xFF);
        bytes.write(0xD8);
        if (length > 2) {
            byte[] rest = new byte[length - 2];
            readFully(rest);
            bytes.write(rest, 0, rest.length);
        } else {
            previous = 0;
            while ((b = readUnsignedByte()) != 0xD9 || previous != 0xFF) {
                bytes.write(b);
                previous = b;
            }
            bytes.write(0xD9);
        }
        return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
    }

    /**
     * The Content-Length named in the part headers, or -1.
     */
    private static int contentLength(String headers) {
        int start = headers.toLowerCase(Locale.ROOT).lastIndexOf(CONTENT_LENGTH);
        if (start < 0) {
            return -1;
        }
        start += CONTENT_LENGTH.length();
        int end = start;
        while (end < headers.length() && headers.charAt(end) != '\r' && headers.charAt(end) != '\n') {
            end++;
        }
        try {
            return Integer.parseInt(headers.substring(start, end).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
