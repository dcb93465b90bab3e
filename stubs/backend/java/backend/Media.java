package backend;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

/**
 * Stand-in backend (test side only, not part of the app): the media the app's links point at,
 * made in code. HLS playlists of null-packet MPEG-TS segments (they parse, they show nothing),
 * a short WAV tone for radio, placeholder PNGs, and MJPEG camera streams of drawn frames.
 */
final class Media {

    private static final int SEGMENT_SECONDS = 4;
    private static final int CAMERA_FRAMES = 300;

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    private Media() {
    }

    /** A media playlist; a time-shift one is whole (ENDLIST), a live one slides with the clock. */
    static byte[] playlist(String name, boolean ended) {
        long sequence = ended ? 0 : System.currentTimeMillis() / 1000 / SEGMENT_SECONDS;
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
        for (int i = 0; i < (ended ? 5 : 3); i++) {
            sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(name).append('-').append(sequence + i).append(".ts\n");
        }
        if (ended) sb.append("#EXT-X-ENDLIST\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Ten MPEG-TS null packets. */
    static byte[] segment() {
        byte[] ts = new byte[188 * 10];
        java.util.Arrays.fill(ts, (byte) 0xFF);
        for (int p = 0; p < ts.length; p += 188) {
            ts[p] = 0x47;
            ts[p + 1] = 0x1F;
            ts[p + 2] = (byte) 0xFF;
            ts[p + 3] = 0x10;
        }
        return ts;
    }

    /** Five seconds of a 440 Hz tone, 8 kHz 16-bit mono PCM. */
    static byte[] wav() {
        int rate = 8000, samples = rate * 5;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }

    /** A placeholder logo: a coloured card with the file's name. */
    static byte[] png(String file) {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((file.hashCode() & 0xFF) / 255f, 0.5f, 0.8f));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        g.drawString(file.replace(".png", ""), 10, 65);
        g.dispose();
        return encode(image, "png");
    }

    /** multipart/x-mixed-replace JPEG frames, ten a second, until CAMERA_FRAMES or the client leaves. */
    static void camera(HttpExchange ex, int number) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        DateTimeFormatter clock = DateTimeFormatter.ofPattern("HH:mm:ss");
        try {
            for (int frame = 1; frame <= CAMERA_FRAMES; frame++) {
                BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(30, 40, 60));
                g.fillRect(0, 0, 320, 240);
                g.setColor(Color.ORANGE);
                g.fillRect((frame * 8) % 320, 200, 40, 20);
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
                g.drawString("cam" + number, 20, 80);
                g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 18));
                g.drawString("кадър " + frame, 20, 130);
                g.drawString(LocalTime.now(ZoneId.of("Europe/Sofia")).format(clock), 20, 160);
                g.dispose();
                byte[] jpeg = encode(image, "jpg");
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // the client closed the stream
        }
    }

    private static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, format, bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
