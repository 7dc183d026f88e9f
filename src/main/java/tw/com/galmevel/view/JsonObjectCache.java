/*
 * Two LRU caches shared across the process and keyed by string, one for JSONObject and one for
 * JSONArray, each guarded by its own lock. put ignores null and replaces an existing entry; get
 * returns null on a miss.
 */
package tw.com.galmevel.view;

import androidx.collection.LruCache;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonObjectCache {
    /**
     * sizeOf is the number of top-level keys, not bytes, so the 8,388,608 limit bounds the total
     * key count. An object with 3 keys costs 3, and an empty object costs 0 and never pushes
     * anything out.
     */
    public static LruCache jsonObjectCache = new LruCache(8*1024*1024) {
        @Override public int sizeOf(Object key, Object value) {
            return ((JSONObject)value).length();
        }
        @Override public void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
        }
    };

    /**
     * The same budget is counted in top-level elements, and nested values add nothing: a 2-element
     * array of large objects costs 2.
     */
    public static LruCache jsonArrayCache = new LruCache(8*1024*1024) {
        @Override public int sizeOf(Object key, Object value) {
            return ((JSONArray)value).length();
        }
        @Override public void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
        }
    };

    public static JSONObject getJson(String key) {
        synchronized (jsonObjectCache) {
            Object o = jsonObjectCache.get(key);
            // A miss returns null through the same check.
            if (o instanceof JSONObject) {
                return (JSONObject)o;
            } else {
                return null;
            }
        }
    }

    public static JSONArray getJsonArr(String key) {
        synchronized (jsonArrayCache) {
            Object o = jsonArrayCache.get(key);
            if (o instanceof JSONArray) {
                return (JSONArray)o;
            } else {
                return null;
            }
        }
    }

    public static void putJson(String key, JSONObject jsonObj) {
        if (jsonObj == null) {
            return;
        }
        synchronized(jsonObjectCache) {
            if (jsonObjectCache.get(key) == null){
                jsonObjectCache.put(key, jsonObj);
            } else {
                // Removing before putting moves the key to the most recently used end.
                jsonObjectCache.remove(key);
                jsonObjectCache.put(key, jsonObj);
            }
        }
    }

    public static void putJsonArr(String key, JSONArray jsonArray) {
        if (jsonArray == null) {
            return;
        }
        synchronized(jsonArrayCache) {
            if (jsonArrayCache.get(key) == null){
                jsonArrayCache.put(key, jsonArray);
            } else {
                jsonArrayCache.remove(key);
                jsonArrayCache.put(key, jsonArray);
            }
        }
    }
}
