package tw.com.galmevel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.core.util.Pair;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;

/**
 * Bitmaps with the time (epoch seconds) they were stored, kept in memory and in the app's cache
 * folder so they outlive the process: the last snapshot of a camera can be shown at once on the
 * next start. getCache gives a Pair of (Bitmap, Integer timestamp) or null.
 */
public class PersistentCache {
    private static final String TAG = "PersistentCache";

    private static final LruCache<String, Pair<Bitmap, Integer>> memoryCache = new LruCache<String, Pair<Bitmap, Integer>>(8*1024*1024) { //8 mb cache
        @Override public int sizeOf(String key, Pair<Bitmap, Integer> value) {
            return value.first.getRowBytes() * value.first.getHeight();
        }
    };

    public static synchronized Pair<Bitmap, Integer> getCache(String key) {
        if (key == null) {
            return null;
        }
        Pair<Bitmap, Integer> entry = memoryCache.get(key);
        if (entry != null && !entry.first.isRecycled()) {
            return entry;
        }
        // file layout: int timestamp, then the image as PNG
        File file = getCacheFile(key);
        if (file == null || !file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            int timestamp = in.readInt();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            entry = new Pair<Bitmap, Integer>(bitmap, timestamp);
            memoryCache.put(key, entry);
            return entry;
        } catch (Exception e) {
            Log.w(TAG, "cannot read " + file, e);
            return null;
        }
    }

    /**
     * Stores bitmap under key, replacing what was there, and returns the timestamp stored with
     * it (now, in epoch seconds). A null bitmap stores nothing and gives 0.
     */
    public static synchronized int putCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return 0;
        }
        int timestamp = (int) Utility.GetCurrentTimestamp();
        memoryCache.put(key, new Pair<Bitmap, Integer>(bitmap, timestamp));
        File file = getCacheFile(key);
        if (file != null) {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
                out.writeInt(timestamp);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                Log.w(TAG, "cannot write " + file, e);
            }
        }
        return timestamp;
    }

    private static File getCacheFile(String key) {
        Context context = GalmevelApp.getInstance();
        if (context == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), "persistent_cache");
        try {
            return dir.exists() || dir.mkdirs() ? new File(dir, URLEncoder.encode(key, "UTF-8") + ".img") : null;
        } catch (Exception e) {
            return null;
        }
    }
}
