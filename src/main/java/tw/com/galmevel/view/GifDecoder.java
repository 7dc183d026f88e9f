package tw.com.galmevel.view;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a whole GIF into full-size frames for GifDecoderView, through Glide's GIF decoder: each
 * frame with its delay in ms, and the NETSCAPE loop count (0 = repeat forever; 1 when the file has
 * none).
 */
public class GifDecoder {
    private final ArrayList<Bitmap> frames = new ArrayList<>();
    private final ArrayList<Integer> delays = new ArrayList<>();
    private int loopCount = 1;

    /** Hands the decoder plain new bitmaps and arrays, so every frame is an object of its own. */
    private static final StandardGifDecoder.BitmapProvider NEW_OBJECTS = new StandardGifDecoder.BitmapProvider() {
        @NonNull
        @Override
        public Bitmap obtain(int width, int height, @NonNull Bitmap.Config config) {
            // Each obtain call creates a new bitmap. The release methods do nothing, so nothing
            // handed out is recycled or reused while frames still holds it. Recycling is left to
            // releaseFrames.
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(@NonNull Bitmap bitmap) {
        }

        @NonNull
        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(@NonNull byte[] bytes) {
        }

        @NonNull
        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(@NonNull int[] array) {
        }
    };

    public int getFrameCount() {
        return frames.size();
    }

    public int getLoopCount() {
        return loopCount;
    }

    /** The frame at index n, or null when there is none. */
    public Bitmap getFrame(int n) {
        return (n >= 0 && n < frames.size()) ? frames.get(n) : null;
    }

    /** Delay after frame n in ms, -1 when there is no such frame. */
    public int getDelay(int n) {
        return (n >= 0 && n < delays.size()) ? delays.get(n) : -1;
    }

    public void releaseFrames() {
        for (Bitmap b : frames) {
            // Recycled bitmaps must not be drawn again. The lists are emptied so getFrame returns
            // null afterwards. loopCount keeps its value.
            if (b != null) b.recycle();
        }
        frames.clear();
        delays.clear();
    }

    /** Reads the whole GIF; a file that cannot be read leaves the frames decoded until then. */
    public void read(InputStream is) {
        if (is == null) return;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            is.close();
            StandardGifDecoder decoder = new StandardGifDecoder(NEW_OBJECTS);
            // A file the decoder rejects leaves no frames and a loop count of 1.
            if (decoder.read(out.toByteArray()) != StandardGifDecoder.STATUS_OK) return;
            int loops = decoder.getNetscapeLoopCount();
            // A negative count, a file without a NETSCAPE block, becomes 1. Example: -1 gives 1,
            // while 0 stays 0 (repeat forever).
            loopCount = loops < 0 ? 1 : loops;
            for (int i = 0; i < decoder.getFrameCount(); i++) {
                // advance moves to the next frame, the first one on the first pass. The delay and
                // frame read after it both belong to that frame.
                decoder.advance();
                delays.add(decoder.getNextDelay());
                frames.add(decoder.getNextFrame());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
