package tw.com.galmevel.view;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.galmevel.view.thread.doUpdateHistoryThread;
import tw.com.galmevel.view.util.Const;

/**
 * Static helpers shared by the whole app: unit conversion, time and date text, drawables, the
 * REST calls that the list threads page through, push registration and archive downloads.
 * Timestamps are epoch seconds unless a name says MS; dates follow the default time zone.
 */
public class Utility {

    public static final String TAG = "Utility";

    /** Package of the generated R, used to look resources up by name. */
    public static final String RESOURCE_PACKAGE = "tw.com.galmevel.view";

    /** Pattern of the date half of timestampToReadableTime; getToday uses the same one. */
    public static final String READABLE_DATE_PATTERN = "yyyy/MM/dd";
    public static final String READABLE_TIME_PATTERN = "HH:mm";

    /** Fixed width, so the text sorts like the timestamp and the date ends at the first space. */
    public static final String ARCHIVE_DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Token stored by doUpdateNotificationThread when the device has no push service. */
    public static final String UNSUPPORTED_PUSH_TOKEN = "Unsupported";

    /** Push registration of this phone, in the notify-center namespace of the REST API. */
    public static final String NOTIFY_TOKEN_API = "user/notification";

    /**
     * Milliseconds: 5 s to connect and 20 s to read. Their sum bounds the wait in get_device_info.
     */
    public static final int HTTP_TIMEOUT = 5000;
    public static final int HTTP_READ_TIMEOUT = 20000;

    // UNITS

    // dp to px, rounded to the nearest pixel
    public static int GetDP(Context context, int dp) {
        // Example: 3 dp at density 2.625 is 7.875, plus 0.5 is 8.375, giving 8 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // dp to px, truncated
    public static int GetPX(Context context, int px) {
        // The cast truncates. The same 3 dp at density 2.625 gives 7 px, one less than GetDP.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, context.getResources().getDisplayMetrics()));
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    // TIME

    public static long GetCurrentTimestamp() {
        // Integer division truncates, so 1999 ms gives 1 s.
        return System.currentTimeMillis() / 1000L;
    }

    public static long GetCurrentTimestampInMS() {
        return System.currentTimeMillis();
    }

    /**
     * Local midnight of today in epoch seconds, so day windows built from it line up with the
     * dates that get_formatted_text prints.
     */
    public static long GetTimestampToday() {
        Calendar calendar = Calendar.getInstance();
        // All four fields are cleared, so every call on the same day returns the same value.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000L;
    }

    /**
     * Parses text written with pattern in the default time zone and returns epoch seconds. Text
     * that does not match the whole pattern throws NumberFormatException, which is unchecked.
     */
    public static long GetTimestampByDate(String text, String pattern) {
        if (text == null || pattern == null) {
            // Null text or pattern is reported like text that does not match, so callers handle a
            // single exception type.
            throw new NumberFormatException("no date text");
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // With lenient parsing off, a 30th of February is rejected instead of rolling over into
        // March.
        format.setLenient(false);
        String value = text.trim();
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        // parse stops at the first character it cannot use. Checking the end position rejects
        // trailing text such as "12:30abc", which parse alone would accept as "12:30".
        if (date == null || position.getIndex() != value.length()) {
            throw new NumberFormatException("\"" + text + "\" does not match " + pattern);
        }
        return date.getTime() / 1000L;
    }

    public static String get_formatted_text(long timestamp, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(new Date(timestamp * 1000L));
    }

    // "yyyy-MM-dd HH:mm:ss"; the archive lists group by the part before the first space
    public static String timestamp_to_str(long timestamp) {
        // Locale.US keeps the digits and separators independent of the device language, so the
        // text sorts and splits the same everywhere.
        SimpleDateFormat format = new SimpleDateFormat(ARCHIVE_DATETIME_PATTERN, Locale.US);
        return format.format(new Date(timestamp * 1000L));
    }

    /**
     * Milliseconds as text to "yyyy/MM/dd HH:mm". The date half equals getToday() for today, so
     * callers can swap it for a "Today" label. Text that is not a number gives "".
     */
    public static String timestampToReadableTime(String milliseconds) {
        try {
            // Null text throws here as well and is caught, so it gives "" too.
            long ms = Long.parseLong(milliseconds.trim());
            SimpleDateFormat format = new SimpleDateFormat(READABLE_DATE_PATTERN + " " + READABLE_TIME_PATTERN, Locale.getDefault());
            return format.format(new Date(ms));
        } catch (Exception e) {
            return "";
        }
    }

    // milliseconds as text to "yyyy/MM/dd"; "" for text that is not a number
    public static String timestampToDate(String milliseconds) {
        try {
            long ms = Long.parseLong(milliseconds.trim());
            SimpleDateFormat format = new SimpleDateFormat(READABLE_DATE_PATTERN, Locale.getDefault());
            return format.format(new Date(ms));
        } catch (Exception e) {
            return "";
        }
    }

    // today's date as timestampToReadableTime writes it
    public static String getToday() {
        SimpleDateFormat format = new SimpleDateFormat(READABLE_DATE_PATTERN, Locale.getDefault());
        return format.format(new Date());
    }

    // DEVICE

    /**
     * Phone maker and model, e.g. "Samsung SM-G991B"; sent as the User-Agent of every request.
     */
    public static String get_device_name() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String name;
        // Avoids repeating the maker. For maker "acme" and model "acme X1" the name is "Acme X1",
        // not "Acme acme X1".
        if (manufacturer.length() == 0 || model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            name = capitalize(model);
        } else {
            name = capitalize(manufacturer) + " " + model;
        }
        // When both the maker and the model are empty, the name falls back to "Android".
        if (name.length() == 0) {
            name = "Android";
        }
        return name;
    }

    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // Only the first character ever changes. The rest of the text is kept as given.
        if (Character.isUpperCase(first)) {
            return s;
        }
        return Character.toUpperCase(first) + s.substring(1);
    }

    /**
     * Stable id of this installation on this phone: a UUID derived from ANDROID_ID and the
     * package name. Without a usable ANDROID_ID a random id is made once and kept in preferences.
     */
    public static String getUniqueDeviceToken(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            androidId = null;
        }
        // "9774d56d682e549c" is the id that many old emulators and devices share
        if (androidId == null || androidId.length() == 0 || androidId.equals("9774d56d682e549c")) {
            // Only reached when ANDROID_ID is missing, empty or the shared emulator value.
            SharedPreferences settings = context.getSharedPreferences("GALMEVEL_VIEW_device", Context.MODE_PRIVATE);
            androidId = settings.getString("install_id", null);
            if (androidId == null) {
                androidId = UUID.randomUUID().toString();
                // commit writes synchronously, so the id is on disk before the token is built.
                // Later calls read the same id until app data is cleared.
                settings.edit().putString("install_id", androidId).commit();
            }
        }
        // The package name in the seed gives a different token for each app on the same phone.
        String seed = context.getPackageName() + ":" + androidId;
        // nameUUIDFromBytes is deterministic, so the same package and id always give the same
        // token.
        return UUID.nameUUIDFromBytes(seed.getBytes(Charset.forName("UTF-8"))).toString();
    }

    public static boolean isLock(String modelId) {
        return Const.MODEL_ID_DOORLOCK.equals(modelId) || isPowerlock(modelId);
    }

    public static boolean isPowerlock(String modelId) {
        return Const.MODEL_ID_POWERLOCK_1.equals(modelId) || Const.MODEL_ID_POWERLOCK_2.equals(modelId);
    }

    /**
     * Name of a model from the string resource "model_name_<id>". Throws
     * Resources.NotFoundException when there is none, so callers can fall back on device_type.
     */
    public static String getModelNameById(Resources resources, int modelId) {
        // getIdentifier returns 0 when nothing matches. RESOURCE_PACKAGE must be the package of
        // the generated R, or every lookup fails.
        int resId = resources.getIdentifier("model_name_" + modelId, "string", RESOURCE_PACKAGE);
        if (resId == 0) {
            throw new Resources.NotFoundException("no name for model " + modelId);
        }
        return resources.getString(resId);
    }

    /**
     * Rule or press events that carry a jump offset point into a cloud recording, which smart
     * fast forward can play.
     */
    public static boolean isCRPointerRule(JSONObject event) {
        if (event == null) {
            return false;
        }
        String key = event.optString("key");
        // optString gives "" for a missing key, so events without "key" or "jump" return false
        // without throwing.
        return (key.equals("rule") || key.equals("press")) && event.optString("jump", "").length() > 0;
    }

    public static void ExitProcess(Activity activity) {
        if (activity != null) {
            try {
                // Failures here are ignored so the process is always killed below.
                activity.finishAffinity();
            } catch (Exception e) { }
        }
        // Nothing after this line runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // VIEWS AND DRAWABLES

    public static ShapeDrawable getCornerBackground(Context context, int color, int radius, int strokeColor) {
        return getCornerBackground(context, color, radius, strokeColor, new boolean[]{true, true, true, true});
    }

    /**
     * Rounded rectangle filled with color and edged by a 1 dp line of strokeColor. radius is in
     * pixels; corners are top-left, top-right, bottom-right, bottom-left, and a false one stays
     * square.
     */
    public static ShapeDrawable getCornerBackground(Context context, int color, int radius, int strokeColor, boolean[] corners) {
        float[] radii = new float[8];
        for (int i = 0; i < 4; i++) {
            // A null or short corners array leaves the missing corners round. For example, {true,
            // false} squares only the top-right corner.
            boolean round = (corners == null || corners.length <= i || corners[i]);
            // RoundRectShape takes eight values, an x and a y radius for each corner, in this
            // order.
            radii[i * 2] = round ? radius : 0;
            radii[i * 2 + 1] = round ? radius : 0;
        }
        final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        // At least 1 px. Without a context the width is exactly 1 px.
        strokePaint.setStrokeWidth(context != null ? Math.max(1, GetDP(context, 1)) : 1);

        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null)) {
            @Override
            protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
                // Fill first, then stroke, so the edge line is drawn over the fill.
                shape.draw(canvas, paint);
                shape.draw(canvas, strokePaint);
            }
        };
        drawable.getPaint().setAntiAlias(true);
        drawable.getPaint().setStyle(Paint.Style.FILL);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /**
     * Copy of bitmap with corners rounded by radius (bitmap pixels) and a 1 dp border of
     * borderColor.
     */
    public static Bitmap getRoundedBorderBitmap(Context context, Bitmap bitmap, int radius, int borderColor) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        RectF rect = new RectF(0, 0, width, height);
        // The clamped shader paints the source pixels, and drawing them as a round rect cuts the
        // corners away.
        canvas.drawRoundRect(rect, radius, radius, paint);

        float border = context != null ? Math.max(1, GetDP(context, 1)) : 1;
        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(border);
        // Inset by half the line width so the whole stroke lies inside the bitmap. A 3 px border
        // gives a rect from 1.5 to width - 1.5.
        RectF borderRect = new RectF(border / 2, border / 2, width - border / 2, height - border / 2);
        canvas.drawRoundRect(borderRect, radius, radius, borderPaint);
        return output;
    }

    // thin grey divider for vertical LinearLayouts
    public static View get_hr_line(Context context) {
        View line = new View(context);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, GetDP(context, 1))));
        line.setBackgroundColor(Color.LTGRAY);
        return line;
    }

    // fades a shown view out over duration ms, then sets it GONE
    public static void fadeOutAndHideView(final View view, int duration) {
        // Views that are INVISIBLE or GONE are left as they are.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(duration);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation does not keep the faded alpha. A view later set VISIBLE again
                // shows fully opaque.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        view.startAnimation(fadeOut);
    }

    // JSON AND HTTP HELPERS

    /**
     * New array holding the items of array in the order of comparator; array is left as it was.
     */
    public static JSONArray JsonArraySorter(JSONArray array, Comparator<Object> comparator) {
        JSONArray sorted = new JSONArray();
        if (array == null) {
            return sorted;
        }
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.opt(i));
        }
        // Collections.sort is stable, so items the comparator sees as equal keep their original
        // order.
        Collections.sort(items, comparator);
        for (Object item : items) {
            sorted.put(item);
        }
        return sorted;
    }

    public static String HttpGetStringBuilder(HashMap<String, String> params) {
        return HttpGetStringBuilder(params, true);
    }

    /**
     * "k1=v1&k2=v2" without a leading '?' or '&'. With urlEncode the keys and values are
     * URL-encoded as UTF-8; without it they are joined as given. A null value counts as "".
     */
    public static String HttpGetStringBuilder(HashMap<String, String> params, boolean urlEncode) {
        StringBuilder builder = new StringBuilder();
        if (params == null) {
            return "";
        }
        // HashMap order is undefined, so the order of the pairs in the result is arbitrary.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Entries with a null key are skipped.
            if (entry.getKey() == null) {
                continue;
            }
            String key = entry.getKey();
            String value = entry.getValue() == null ? "" : entry.getValue();
            if (urlEncode) {
                // URLEncoder turns a space into '+', so "a b&c" becomes "a+b%26c".
                key = url_encode(key);
                value = url_encode(value);
            }
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(key).append("=").append(value);
        }
        return builder.toString();
    }

    public static String url_encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this fallback is not reached.
            return value;
        }
    }

    // whole stream as UTF-8 text; null when reading fails
    public static String convertStreamToString(InputStream is) {
        // The stream is left open. Closing it is up to the caller.
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding happens only after all bytes are read, so a multibyte character split
            // across two reads stays whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // largest power of two that keeps the decoded image at least reqWidth x reqHeight
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        // 1 means no downscaling, which is kept when the image already fits the requested size.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Example: a 4000 x 3000 image asked at 1000 x 750 has halves of 2000 x 1500. The size
            // goes 1 → 2 → 4 and stops there, so it decodes at 1000 x 750.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Runs task here on a worker thread, or on a new thread when called from the main thread
     * (Android refuses network I/O there) and waits up to timeout ms for it. Null on failure.
     */
    public static <T> T call_off_main_thread(Callable<T> task, long timeout) {
        // Off the main thread the task runs right here, without the timeout. Its exceptions still
        // come back as null.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                return task.call();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        FutureTask<T> future = new FutureTask<T>(task);
        // Every main-thread call starts a new thread.
        new Thread(future, "Utility-request").start();
        try {
            // The main thread blocks here for up to timeout ms. For get_device_info that is 5000 +
            // 20000 = 25000 ms.
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // On timeout or failure the worker is interrupted, so a late answer is dropped rather
            // than returned.
            future.cancel(true);
            e.printStackTrace();
            return null;
        }
    }

    // REST

    /**
     * Device info (host, port, mac, username, password, sphere and archive flags) from
     * devices/{id}/info. The answer is kept under "info_<id>", the key CameraViewModel uses too;
     * without forceUpdate a kept answer is returned without a request. Null when there is none.
     */
    public static JSONObject get_device_info(final String deviceId, boolean forceUpdate) {
        if (deviceId == null || deviceId.length() == 0) {
            return null;
        }
        final String cacheKey = "info_" + deviceId;
        JSONObject cached = JsonObjectCache.getJson(cacheKey);
        // forceUpdate skips the kept answer but still falls back on it below.
        if (!forceUpdate && cached != null) {
            return cached;
        }
        JSONObject info = call_off_main_thread(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                String url = GalmevelAPI.get_restful_api_url("devices/" + deviceId + "/info");
                String result = (String) HttpClient.HTTPGet(url, HTTP_TIMEOUT, HTTP_READ_TIMEOUT, new String());
                if (result == null) {
                    return null;
                }
                return new JSONObject(result);
            }
        }, HTTP_TIMEOUT + HTTP_READ_TIMEOUT);
        if (info == null) {
            // a stale answer is better than none
            return cached;
        }
        // Only a parsed answer is stored. Without forceUpdate, later calls then return it without
        // a request.
        JsonObjectCache.putJson(cacheKey, info);
        return info;
    }

    /**
     * One window of a camera's archive list: GET devices/{id}/archives with scope, start_time and
     * end_time (epoch seconds). A window that reaches into recent days (isToday) also carries the
     * current time, so no cache between here and the server answers it with an old list. Cloud
     * requests go through doUpdateCloudListThread's client and request, so its abort_update stops
     * them. Returns the answer (with "archives") or null.
     */
    public static JSONObject get_camera_archive(String cameraId, String scope, long startTime, long endTime, boolean isToday) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("scope", scope);
        params.put("start_time", "" + startTime);
        params.put("end_time", "" + endTime);
        if (isToday) {
            // The value changes every second, so each request URL is new.
            params.put("timestamp", "" + GetCurrentTimestamp());
        }
        String url = GalmevelAPI.get_restful_api_url("devices/" + cameraId + "/archives", params);
        HttpGet request = new HttpGet(url);
        DefaultHttpClient client;
        boolean isCloud = Const.CLOUD_ARCHIVE.equalsIgnoreCase(scope);
        if (isCloud) {
            // The cloud client is made once and then shared by every later cloud archive call and
            // by doUpdateCloudListThread.
            if (doUpdateCloudListThread.httpClient == null) {
                doUpdateCloudListThread.httpClient = HttpClient.GetNewHttpClient();
            }
            client = doUpdateCloudListThread.httpClient;
            // The request is published before the blocking call, so abort_update on another thread
            // can abort it while it waits.
            doUpdateCloudListThread.request = request;
        } else {
            // Other scopes get a fresh client each time, so doUpdateCloudListThread's abort_update
            // cannot reach them.
            client = HttpClient.GetNewHttpClient();
        }
        String result = HttpClient.HTTPGetWithHttpClient(client, request, HTTP_TIMEOUT, HTTP_READ_TIMEOUT);
        // Clear the shared handle only while it still holds this request. A newer call may have
        // stored its own request meanwhile, and clearing that one would leave abort_update with
        // nothing to abort.
        if (isCloud && doUpdateCloudListThread.request == request) {
            doUpdateCloudListThread.request = null;
        }
        if (result == null) {
            return null;
        }
        try {
            return new JSONObject(result);
        } catch (JSONException e) {
            Log.w(TAG, "archive list is not JSON: " + result);
            return null;
        }
    }

    /**
     * One window of a device's history: GET devices/{id}/history with start_time and end_time
     * (epoch seconds), the same call as DevicesHistoryAPI. isToday works as in
     * get_camera_archive. Requests go through doUpdateHistoryThread's client and currentRequest,
     * so its abort_update stops them. Returns the events or null.
     */
    public static JSONArray get_device_history(String deviceId, long startTime, long endTime, boolean isToday) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("start_time", "" + startTime);
        params.put("end_time", "" + endTime);
        if (isToday) {
            params.put("timestamp", "" + GetCurrentTimestamp());
        }
        String url = GalmevelAPI.get_restful_api_url(String.format("devices/%s/history", deviceId), params);
        HttpGet request = new HttpGet(url);
        if (doUpdateHistoryThread.httpClient == null) {
            doUpdateHistoryThread.httpClient = HttpClient.GetNewHttpClient();
        }
        // Published before the blocking call so doUpdateHistoryThread's abort_update can stop this
        // request mid-flight.
        doUpdateHistoryThread.currentRequest = request;
        String result = HttpClient.HTTPGetWithHttpClient(doUpdateHistoryThread.httpClient, request, HTTP_TIMEOUT, HTTP_READ_TIMEOUT);
        // As with cloud archives, clear currentRequest only when no newer request has replaced
        // this one.
        if (doUpdateHistoryThread.currentRequest == request) {
            doUpdateHistoryThread.currentRequest = null;
        }
        if (result == null) {
            return null;
        }
        try {
            return new JSONArray(result);
        } catch (JSONException e) {
            Log.w(TAG, "history is not a JSON array: " + result);
            return null;
        }
    }

    /**
     * Request that renames a fingerprint or keycard of a lock: POST devices/{id}/fingerprint or
     * devices/{id}/keycard with api_key and fingerprint|keycard = {"id":passcodeId,"alias":alias},
     * as DeviceHistoryViewModel sends it. The caller queues it. Null when the ids are not usable.
     */
    public static StringRequest update_passcode_alias(boolean isFingerprint, String deviceId, String passcodeId, String alias,
                                                      Response.Listener<String> listener, Response.ErrorListener errorListener) {
        if (deviceId == null || deviceId.length() == 0 || passcodeId == null) {
            return null;
        }
        int id;
        try {
            // Surrounding blanks are trimmed, so " 7 " gives 7. Text such as "abc" and negative
            // ids like "-1" give null.
            id = Integer.parseInt(passcodeId.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (id < 0) {
            return null;
        }
        final String field = isFingerprint ? Const.FINGERPRINT : Const.KEYCARD;
        final String aliasInfo;
        try {
            // Sent as text, e.g. {"id":7,"alias":"Front"}. A null alias becomes "".
            aliasInfo = new JSONObject().put("id", id).put("alias", alias == null ? "" : alias).toString();
        } catch (JSONException e) {
            return null;
        }
        String url = GalmevelAPI.get_restful_api_url(String.format("devices/%s/%s", deviceId, field));
        return new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("api_key", UserData.get_api_key());
                params.put(field, aliasInfo);
                return params;
            }
        };
    }

    // PUSH NOTIFICATION

    /**
     * Registers this phone's push token for the signed-in account: POST user/notification with
     * token, device_id, device_name and source=android. Nothing is sent while there is no token.
     * True when the server accepted it; the token is then remembered as the stored one.
     */
    public static boolean enableNotify() {
        String token = UserData.get_current_gcm_token();
        // The placeholder token for phones without push is treated the same as having no token.
        if (token == null || token.length() == 0 || token.equals(UNSUPPORTED_PUSH_TOKEN)) {
            Log.w(TAG, "no push token to register");
            return false;
        }
        String url = GalmevelAPI.get_restful_api_url(NOTIFY_TOKEN_API);
        String deviceId = UserData.get_device_id() == null ? "" : UserData.get_device_id();
        String[] keys = {"token", "device_id", "device_name", "source"};
        String[] values = {token, deviceId, get_device_name(), "android"};
        int code = HttpClient.HTTPPostStatusCode(url, keys, values, HTTP_TIMEOUT, HTTP_READ_TIMEOUT);
        // Only 200 counts as success. Any other status, including other 2xx codes, returns false
        // and keeps the stored token unchanged.
        if (code == 200) {
            UserData.set_stored_gcm_token(token);
            UserData.set_stored_gcm_token_timestamp(GetCurrentTimestamp());
            return true;
        }
        Log.w(TAG, "enable notify failed: " + code);
        return false;
    }

    /**
     * Removes this phone's push registration from the account of apiKey (the current key when
     * empty): POST user/notification with method_type=DELETE. The key is given, not read, so
     * a key that was just replaced can still be signed off.
     */
    public static boolean disableNotify(String apiKey) {
        String key = (apiKey == null || apiKey.length() == 0) ? UserData.get_api_key() : apiKey;
        // The key goes into the query string here, so the key chosen above, and not a fresh one,
        // is the one sent.
        String url = GalmevelAPI.get_site_root() + "/api/v2/" + NOTIFY_TOKEN_API + "?api_key=" + url_encode(key) + "&lang=" + UserData.get_language();
        // The stored token is the one the server accepted in enableNotify, so it is preferred for
        // removal. The current token is only a fallback.
        String token = UserData.get_stored_gcm_token();
        if (token == null || token.length() == 0) {
            token = UserData.get_current_gcm_token();
        }
        // With no token, or the placeholder for phones without push, an empty token is still sent
        // along with device_id.
        if (token == null || token.equals(UNSUPPORTED_PUSH_TOKEN)) {
            token = "";
        }
        String deviceId = UserData.get_device_id() == null ? "" : UserData.get_device_id();
        String[] keys = {"token", "device_id", "source", "method_type"};
        String[] values = {token, deviceId, "android", "DELETE"};
        int code = HttpClient.HTTPPostStatusCode(url, keys, values, HTTP_TIMEOUT, HTTP_READ_TIMEOUT);
        if (code == 200) {
            return true;
        }
        Log.w(TAG, "disable notify failed: " + code);
        return false;
    }

    // DOWNLOADS

    /**
     * Queues an SD card recording (its viewPath is the archive id) for the Downloads folder as
     * fileName. Returns the DownloadManager id.
     */
    public static long do_download_sd_archive(Context context, String deviceId, JSONObject recording, String fileName) throws JSONException {
        // getString throws JSONException when viewPath is missing, and the caller gets no
        // download.
        String archiveId = recording.getString(Const.KEY_VIEWPATH).trim();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("scope", Const.LOCAL_ARCHIVE);
        params.put("archive_id", archiveId);
        params.put("smart_ff", "0");
        params.put("from", "galmevel");
        String url = GalmevelAPI.get_restful_api_url(String.format("devices/%s/archives/download", deviceId), params);
        if (fileName == null || fileName.length() == 0) {
            fileName = get_archive_file_name(deviceId, recording, archiveId);
        }
        return enqueue_download(context, url, fileName);
    }

    /**
     * Queues the cloud video of an event (its "video" is the archive id). Returns the
     * DownloadManager id.
     */
    public static long do_download_er_archive(Context context, String deviceId, JSONObject event) throws JSONException {
        String archiveId = event.getString(Const.KEY_VIDEO).trim();
        // An empty video id is rejected before any request is queued.
        if (archiveId.length() == 0) {
            throw new JSONException("event has no video");
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("scope", Const.CLOUD_ARCHIVE);
        params.put("archive_id", archiveId);
        params.put("smart_ff", "0");
        String url = GalmevelAPI.get_restful_api_url(String.format("devices/%s/archives/download", deviceId), params);
        return enqueue_download(context, url, get_archive_file_name(deviceId, event, archiveId));
    }

    /**
     * Queues a cloud recording ("id", "from") of the recording list. Returns the DownloadManager
     * id.
     */
    public static long do_download_cr_archive(Context context, String deviceId, JSONObject archive) throws JSONException {
        String archiveId = archive.getString(Const.KEY_ID).trim();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("scope", Const.CLOUD_ARCHIVE);
        params.put("archive_id", archiveId);
        // optString gives "" when "from" is missing, and an empty value is still sent.
        params.put("from", archive.optString("from"));
        params.put("smart_ff", "0");
        String url = GalmevelAPI.get_restful_api_url(String.format("devices/%s/archives/download", deviceId), params);
        return enqueue_download(context, url, get_archive_file_name(deviceId, archive, archiveId));
    }

    /**
     * "<deviceId>-<yyyy-MM-dd-HH-mm-ss>.mp4" from the record's timestamp, or the archive id when
     * there is none.
     */
    public static String get_archive_file_name(String deviceId, JSONObject record, String archiveId) {
        String stamp;
        try {
            // The timestamp is read as text and parsed as seconds. A missing or non-numeric value
            // falls back to the archive id.
            stamp = get_formatted_text(Long.parseLong(record.getString(Const.KEY_TIMESTAMP)), "yyyy-MM-dd-HH-mm-ss");
        } catch (Exception e) {
            stamp = archiveId;
            // Example: archive id "rec/2/clip 01.mp4" becomes "clip 01", and then
            // "cam1-clip_01.mp4" for device "cam1".
            if (stamp.lastIndexOf("/") != -1) {
                stamp = stamp.substring(stamp.lastIndexOf("/") + 1);
            }
            if (stamp.toLowerCase(Locale.US).endsWith(".mp4")) {
                stamp = stamp.substring(0, stamp.length() - 4);
            }
        }
        // Every character outside letters, digits, '.', '_' and '-' becomes '_', so the stamp
        // cannot add folders or spaces.
        return String.format("%s-%s.mp4", deviceId, stamp.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    public static long enqueue_download(Context context, String url, String fileName) {
        if (context == null) {
            throw new IllegalArgumentException("no context to download with");
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        try {
            // A failure here is ignored so the download is still queued.
            request.allowScanningByMediaScanner();
        } catch (Exception ex0) { }
        request.addRequestHeader("User-Agent", get_device_name());
        request.setTitle(fileName);
        request.setDescription("attachment");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        try {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        } catch (Exception ex1) { }
        // The returned id is what DownloadManager needs to query or cancel this download.
        return downloadManager.enqueue(request);
    }
}
