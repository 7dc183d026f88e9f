// Stand-in for the maker's native stream library (libstreaming, JNI) behind com.privalin.MediaPlayer.
// It runs the listener the way MediaPlayer expects: connect codes, generated YUV420 frames and
// 8 kHz PCM16 audio, time ticks for archives and an end of file. Sources: a bare device id (live),
// an http(s) download URL (fetched once, so the stand-in server sees it), "temp_archive:<id>" and
// "localfile://<path>". An archive lasts as long as its bytes say ("duration=<seconds>", as the
// stand-in server writes them).
package com.privalin;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

public class Streaming {
    public interface Logger {
        void log(String message);
    }

    public interface Listener {
        void renderNotify(int code);
        void renderAudio(byte[] pcm16);
        void renderVideo(int width, int height, int stride, ByteBuffer y, ByteBuffer u, ByteBuffer v);
        void renderImage(int width, int height, ByteBuffer rgb24, int stride);
    }

    private static Logger logger;

    public static void setLogger(Logger l) {
        logger = l;
    }

    static void log(String s) {
        if (logger != null) logger.log(s);
    }

    public static class MediaReader {
        static final int WIDTH = 64, HEIGHT = 36, FPS = 10;
        /** Length in seconds of a temp archive (held on the camera) or of an archive that names none. */
        static final float TEMP_ARCHIVE_SECONDS = 6f;

        private volatile boolean audio, video, released, capture;
        private volatile float time, seekTo = -1, volume = 1f;
        private float duration, length;

        public int getFrequency() { return 8000; }
        public int getChannels() { return 1; }
        public void useAudio(boolean use) { audio = use; }
        public void useVideo(boolean use) { video = use; }
        public boolean isUsingAudio() { return audio; }
        public boolean isUsingVideo() { return video; }
        public void captureImage() { capture = true; }
        public float getCurrentTime() { return time; }
        public float getDuration() { return duration; }
        public void seekMedia(float sec) { seekTo = sec; }
        public void setVolume(float v) { volume = v; }

        public synchronized void release() {
            released = true;
            notifyAll();
        }

        /** Blocks until the stream ends (end of an archive, a failed source or release()). */
        public int startMedia(Listener listener, String key, String source, int streamIndex) {
            if (released) return -1;
            log("startMedia " + source);
            listener.renderNotify(2);
            if (key == null || key.isEmpty()) {
                listener.renderNotify(10);
                listener.renderNotify(6);
                return -1;
            }
            boolean live = !(source.startsWith("http") || source.startsWith("localfile://")
                    || source.startsWith("temp_archive:"));
            if (!open(source)) {
                listener.renderNotify(6);
                return -1;
            }
            duration = live ? 0 : length;
            listener.renderNotify(0);
            if (audio) listener.renderNotify(1);
            listener.renderNotify(4);
            listener.renderNotify(8);
            int n = 0;
            time = 0;
            byte[] y = new byte[WIDTH * HEIGHT], u = new byte[WIDTH * HEIGHT / 4], v = new byte[WIDTH * HEIGHT / 4];
            byte[] pcm = new byte[8000 * 2 / FPS];
            while (!released) {
                if (seekTo >= 0) {
                    time = Math.min(seekTo, duration);
                    seekTo = -1;
                    listener.renderNotify(8);
                }
                if (!live && time >= duration) {
                    listener.renderNotify(5);
                    waitForSeekOrRelease();
                    if (released) break;
                    continue;
                }
                fill(y, u, v, n++);
                if (video) listener.renderVideo(WIDTH, HEIGHT, WIDTH, ByteBuffer.wrap(y), ByteBuffer.wrap(u), ByteBuffer.wrap(v));
                if (audio) {
                    for (int i = 0; i < pcm.length; i += 2) {
                        short s = (short) (Math.sin((n * pcm.length / 2 + i / 2) * 2 * Math.PI * 440 / 8000) * 3000 * volume);
                        pcm[i] = (byte) s;
                        pcm[i + 1] = (byte) (s >> 8);
                    }
                    listener.renderAudio(pcm.clone());
                }
                if (capture) {
                    capture = false;
                    listener.renderImage(WIDTH, HEIGHT, ByteBuffer.wrap(rgb(y)), WIDTH * 3);
                }
                time += 1f / FPS;
                if (!live) listener.renderNotify(9);
                pause(1000 / FPS);
            }
            listener.renderNotify(6);
            return 0;
        }

        private boolean open(String source) {
            length = TEMP_ARCHIVE_SECONDS;
            if (source.startsWith("localfile://")) {
                File file = new File(source.substring("localfile://".length()));
                try {
                    length = lengthOf(java.nio.file.Files.readAllBytes(file.toPath()));
                } catch (Exception e) {
                    log("open failed " + e);
                }
                return file.isFile();
            }
            if (source.startsWith("http")) {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(10000);
                    int code = c.getResponseCode();
                    try (java.io.InputStream in = c.getInputStream()) {
                        length = lengthOf(in.readAllBytes());
                    }
                    return code == 200;
                } catch (Exception e) {
                    log("open failed " + e);
                    return false;
                }
            }
            return true;
        }

        /** The "duration=<seconds>" the archive's bytes name. */
        private static float lengthOf(byte[] archive) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("duration=([0-9.]+)")
                    .matcher(new String(archive, java.nio.charset.StandardCharsets.ISO_8859_1));
            return m.find() ? Float.parseFloat(m.group(1)) : TEMP_ARCHIVE_SECONDS;
        }

        private synchronized void waitForSeekOrRelease() {
            while (!released && seekTo < 0) {
                try { wait(100); } catch (InterruptedException e) { return; }
            }
        }

        private synchronized void pause(long ms) {
            try { if (!released) wait(ms); } catch (InterruptedException ignored) { }
        }

        /** A moving bar over a grey field. */
        private static void fill(byte[] y, byte[] u, byte[] v, int n) {
            for (int r = 0; r < HEIGHT; r++)
                for (int c = 0; c < WIDTH; c++)
                    y[r * WIDTH + c] = (byte) (Math.abs(c - (n % WIDTH)) < 4 ? 235 : 90);
            java.util.Arrays.fill(u, (byte) 128);
            java.util.Arrays.fill(v, (byte) 128);
        }

        private static byte[] rgb(byte[] y) {
            byte[] out = new byte[y.length * 3];
            for (int i = 0; i < y.length; i++) out[i * 3] = out[i * 3 + 1] = out[i * 3 + 2] = y[i];
            return out;
        }
    }
}
