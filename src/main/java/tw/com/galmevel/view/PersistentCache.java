package tw.com.galmevel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.core.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmaps with the time (epoch seconds) they were stored, kept in memory and in the app's cache
 * folder so they outlive the process: the last snapshot of a camera can be shown at once on the
 * next start. getCache gives a Pair of (Bitmap, Integer timestamp) or null.
 */
public class PersistentCache {
    public static final String TAG = "PersistentCache";
    public static final String cacheDirName = "persistent_cache";
    public static final int maxFiles = 200;

    public static LruCache<String, Pair<Bitmap, Integer>> memoryCache = new LruCache<String, Pair<Bitmap, Integer>>(8*1024*1024) { //8 mb cache
        @Override public int sizeOf(String key, Pair<Bitmap, Integer> value) {
            Bitmap bitmap = value.first;
            return bitmap == null ? 1 : bitmap.getRowBytes() * bitmap.getHeight();
        }
    };

    public static final Object diskLock = new Object();

    public static Pair<Bitmap, Integer> getCache(String key) {
        if (key == null) {
            return null;
        }
        synchronized (memoryCache) {
            Pair<Bitmap, Integer> entry = memoryCache.get(key);
            if (entry != null) {
                if (entry.first != null && !entry.first.isRecycled()) {
                    return entry;
                }
                memoryCache.remove(key);
            }
        }
        Pair<Bitmap, Integer> entry = readFromDisk(key);
        if (entry != null) {
            synchronized (memoryCache) {
                memoryCache.put(key, entry);
            }
        }
        return entry;
    }

    /**
     * Stores bitmap under key, replacing what was there, and returns the timestamp stored with
     * it (now, in epoch seconds). A null bitmap stores nothing and gives 0.
     */
    public static int putCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return 0;
        }
        int timestamp = (int) Utility.GetCurrentTimestamp();
        Pair<Bitmap, Integer> entry = new Pair<Bitmap, Integer>(bitmap, timestamp);
        synchronized (memoryCache) {
            memoryCache.put(key, entry);
        }
        writeToDisk(key, bitmap, timestamp);
        return timestamp;
    }

    public static File getCacheDir() {
        Context context = GalmevelApp.getInstance();
        if (context == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), cacheDirName);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    public static File getCacheFile(String key) {
        File dir = getCacheDir();
        if (dir == null) {
            return null;
        }
        try {
            return new File(dir, URLEncoder.encode(key, "UTF-8") + ".img");
        } catch (Exception e) {
            return null;
        }
    }

    // file layout: int timestamp, then the compressed image
    public static Pair<Bitmap, Integer> readFromDisk(String key) {
        synchronized (diskLock) {
            File file = getCacheFile(key);
            if (file == null || !file.exists()) {
                return null;
            }
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                int timestamp = in.readInt();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    file.delete();
                    return null;
                }
                return new Pair<Bitmap, Integer>(bitmap, timestamp);
            } catch (Exception e) {
                Log.w(TAG, "cannot read " + file, e);
                file.delete();
                return null;
            } finally {
                try {
                    if (in != null) in.close();
                } catch (Exception e) { }
            }
        }
    }

    public static void writeToDisk(String key, Bitmap bitmap, int timestamp) {
        synchronized (diskLock) {
            File file = getCacheFile(key);
            if (file == null) {
                return;
            }
            File temp = new File(file.getPath() + ".tmp");
            DataOutputStream out = null;
            boolean written = false;
            try {
                out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
                out.writeInt(timestamp);
                // photos compress far better as JPEG; images with transparency keep it as PNG
                Bitmap.CompressFormat format = bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                written = bitmap.compress(format, 90, out);
                out.flush();
            } catch (Exception e) {
                Log.w(TAG, "cannot write " + file, e);
                written = false;
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception e) { }
            }
            if (written && temp.renameTo(file)) {
                trimDisk(file.getParentFile());
            } else {
                temp.delete();
            }
        }
    }

    // keeps the newest maxFiles entries
    public static void trimDisk(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null || files.length <= maxFiles) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (int i = maxFiles; i < files.length; i++) {
            files[i].delete();
        }
    }
}
