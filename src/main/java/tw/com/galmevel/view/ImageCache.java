/*
 * In-memory bitmap cache shared across the process and keyed by string, backed by an LruCache
 * sized in bytes, with every access synchronized on the cache object.
 */
package tw.com.galmevel.view;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class ImageCache {
    /**
     * Capacity is 8*1024*1024 = 8,388,608 and sizeOf counts bytes. A 240 by 140 RGB_565 bitmap
     * costs 480*140 = 67,200. entryRemoved does nothing, so evicted bitmaps are not recycled.
     */
    public static LruCache bitmapCache = new LruCache(8*1024*1024) { //8 mb cache
        @Override public int sizeOf(Object key, Object value) {
            Bitmap bitmap = (Bitmap)value;
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
        @Override public void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
        }
    };

    public static void putImage(String key, Bitmap bitmap){
        // Null bitmaps are ignored rather than stored.
        if (bitmap == null){
            return;
        }
        synchronized(bitmapCache){
            if (bitmapCache.get(key) == null){
                bitmapCache.put(key, bitmap);
            } else {
                // re-insert so the entry counts as most recently used
                bitmapCache.remove(key);
                bitmapCache.put(key, bitmap);
            }
        }
    }

    public static Bitmap getImage(String key){
        synchronized(bitmapCache){
            Bitmap temp = (Bitmap)bitmapCache.get(key);
            if (temp==null){
                return null;
            }
            else if (temp.isRecycled()){
                bitmapCache.remove(key);
                return null;
            } else {
                return temp;
            }
        }
    }

    public static void removeImage(String key) {
        synchronized (bitmapCache) {
            bitmapCache.remove(key);
        }
    }

    public static void freeAll() {
        synchronized(bitmapCache) {
            bitmapCache.evictAll();
        }
    }
}
