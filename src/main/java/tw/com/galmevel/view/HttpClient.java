/*
 * Static helpers that send HTTP GET and form POST requests with Apache HttpClient and turn the
 * reply into a String, a byte array or a downscaled Bitmap. Most helpers build a fresh client per
 * call through GetNewHttpClient, apply connect and read timeouts, and attach the cookie store of
 * the shared global_httpclient through an HttpContext. SyncGlobalCookies also copies selected
 * session cookies from that store into an explicit Cookie header. deal_with_response chooses the
 * output form from a sample object passed in by the caller. In the code here the shared client is
 * assigned only by HTTPGetWithSession, which creates it on first use; while it is null the other
 * helpers send no stored cookies.
 */
package tw.com.galmevel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import unnamed.KeyStoreSocketFactory;

public class HttpClient {

    // COMMON FUNCTIONS

    public static DefaultHttpClient global_httpclient;

    /**
     * Fetches addr with a one-off client and returns whatever deal_with_response makes of the body
     * for the runtime type of return_type, or null on any failure. Both timeouts are in
     * milliseconds, and zero means no limit.
     */
    public static Object HTTPGet(String addr, int timeout, int read_timeout, Object return_type) {
        HttpGet httpget;

        Object obj = null;
        httpget = new HttpGet(addr);
        httpget.setHeader("User-Agent", Utility.get_device_name());
        DefaultHttpClient httpclient = GetNewHttpClient();
        HttpContext mHttpContext = new BasicHttpContext();
        try {
            // If global_httpclient is still null this throws NullPointerException, which is
            // swallowed, and the request runs against the new client's own empty cookie store.
            mHttpContext.setAttribute(ClientContext.COOKIE_STORE, global_httpclient.getCookieStore());
        } catch (Exception e) {}
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, read_timeout);
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        // setParams replaces the client's whole parameter set, so only these two timeouts remain
        // and the defaults copied in GetNewHttpClient are dropped.
        httpclient.setParams(params);

        try {
            HttpResponse response;
            // The Cookie header has to be on the request before execute. It holds only the
            // PHPSESSID and camera_settings cookies from the shared store.
            SyncGlobalCookies(httpget);
            HttpEntity httpentity;
            response = httpclient.execute(httpget, mHttpContext);

            httpentity = response.getEntity();
            // The entity is read completely here, before the abort below runs.
            Object result = deal_with_response(httpentity, return_type);
            obj = result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Abort releases the one connection held by the client's SingleClientConnManager. It
            // runs after both success and failure, because exceptions above are caught.
            httpget.abort();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Variant for a caller-built request that always reads the body as a String, or returns null
     * on failure. It uses the same timeout and cookie handling as the address-based HTTPGet.
     */
    public static String HTTPGet(HttpGet httpget, int timeout, int read_timeout) {
        String t = null;
        httpget.setHeader("User-Agent", Utility.get_device_name());
        DefaultHttpClient httpclient = GetNewHttpClient();
        HttpContext mHttpContext = new BasicHttpContext();
        try {
            mHttpContext.setAttribute(ClientContext.COOKIE_STORE, global_httpclient.getCookieStore());
        } catch (Exception e) {}
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, read_timeout);
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        httpclient.setParams(params);

        try {
            HttpResponse response;
            SyncGlobalCookies(httpget);
            HttpEntity httpentity;
            response = httpclient.execute(httpget, mHttpContext);

            httpentity = response.getEntity();
            // The empty String is passed only for its type, which selects the String branch of
            // deal_with_response.
            t = (String)deal_with_response(httpentity, new String());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            httpget.abort();
        } catch (Exception e) {}

        return t;
    }

    /**
     * Builds a client whose connection manager registers plain http on port 80 and https on port
     * 443. The https socket factory is a KeyStoreSocketFactory over an empty keystore of the
     * platform default type. If constructing it throws, the library's default SSLSocketFactory is
     * used instead. SingleClientConnManager holds one connection at a time, so each returned
     * client serves one request in flight.
     */
    public static DefaultHttpClient GetNewHttpClient() {
        KeyStore ks = null;
        try {
            String ksType = KeyStore.getDefaultType();
            ks = KeyStore.getInstance(ksType);
            // load(null, null) initialises an empty keystore. If any step here fails, ks stays
            // null and is passed on as it is.
            ks.load(null, null);
        } catch (Exception e2) {
        }
        X509HostnameVerifier hostnameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        
        DefaultHttpClient oldHttpClient = new DefaultHttpClient();
        SchemeRegistry schemeRegistry = new SchemeRegistry();

        // http scheme
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // https scheme
        SSLSocketFactory sf = null;
        try {
            sf = new KeyStoreSocketFactory( ks );
        } catch (Exception e1) {
            sf = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
        }
        // The browser-compatible verifier is set on whichever factory was chosen above.
        sf.setHostnameVerifier(hostnameVerifier);
        schemeRegistry.register(new Scheme("https", sf, 443));

        HttpParams params = oldHttpClient.getParams();
        // The new connection manager and client reuse the default parameters of a throwaway
        // DefaultHttpClient.
        ClientConnectionManager cm = new SingleClientConnManager(params, schemeRegistry);

        DefaultHttpClient tmpClient = new DefaultHttpClient(cm, oldHttpClient.getParams());

        // This reaches beyond the returned client: on every call it sets the process-wide default
        // hostname verifier used by HttpsURLConnection.
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

        return tmpClient;
    }

    /**
     * Same as the address-based HTTPGet, except that a Basic Authorization header built from creds
     * is added before the request is sent.
     */
    public static Object HTTPGetWithCreds(String addr, UsernamePasswordCredentials creds, int timeout, int read_timeout, Object return_type) {
        HttpGet httpget;
        Object obj = null;
        httpget = new HttpGet(addr);
        httpget.setHeader("User-Agent", Utility.get_device_name());
        DefaultHttpClient httpclient = GetNewHttpClient();
        HttpContext mHttpContext = new BasicHttpContext();
        try {
            mHttpContext.setAttribute(ClientContext.COOKIE_STORE, global_httpclient.getCookieStore());
        } catch (Exception e) {}
        try {
            // If authenticate throws, the exception is swallowed and the request goes out without
            // the header.
            httpget.addHeader(new BasicScheme().authenticate(creds, httpget));
        } catch (Exception e) {  }
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, read_timeout);
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        httpclient.setParams(params);

        try {
            HttpResponse response;
            SyncGlobalCookies(httpget);
            HttpEntity httpentity;
            response = httpclient.execute(httpget, mHttpContext);

            httpentity = response.getEntity();
            Object result = deal_with_response(httpentity, return_type);
            obj = result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            httpget.abort();
        } catch (Exception e) { }

        return obj;
    }

    /**
     * Runs httpget on a caller-supplied client and returns the body as a String, or null on
     * failure. It overwrites that client's parameters with the two timeouts. It adds no header
     * through SyncGlobalCookies and does not abort the request afterwards.
     */
    public static String HTTPGetWithHttpClient(DefaultHttpClient httpclient, HttpGet httpget, int timeout, int read_timeout) {
        String t = null;
        httpget.setHeader("User-Agent", Utility.get_device_name());
        HttpContext mHttpContext = new BasicHttpContext();
        try {
            mHttpContext.setAttribute(ClientContext.COOKIE_STORE, global_httpclient.getCookieStore());
        } catch (Exception e) {}
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, read_timeout);
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        httpclient.setParams(params);

        try {
            HttpResponse response = null;
            response = httpclient.execute(httpget, mHttpContext);
            HttpEntity httpentity = response.getEntity();
            Object result = deal_with_response(httpentity, new String());
            t = (String)result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * Fetches addr on the shared global_httpclient, creating it on first use, and returns the body
     * as a String or null. No HttpContext is passed, so cookies set by the response land in that
     * client's own store, which is the store the other helpers later read.
     */
    public static String HTTPGetWithSession(String addr, int timeout, int read_timeout) {
        HttpGet getRequest = null;
        getRequest = new HttpGet(addr);
        getRequest.setHeader("User-Agent", Utility.get_device_name());
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, read_timeout);
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        String resp = null;
        if (global_httpclient == null) {
            global_httpclient = GetNewHttpClient();
        }
        // The shared client's parameters are replaced on every call, so the timeouts set here stay
        // in effect for its later uses.
        global_httpclient.setParams(params);
        try {
            HttpResponse response = global_httpclient.execute(getRequest);
            HttpEntity responseEntity = response.getEntity();
            // A response without an entity leaves resp null.
            if (responseEntity != null) {
                InputStream responseStream = responseEntity.getContent();
                resp = Utility.convertStreamToString(responseStream);
                responseStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            getRequest.abort();
        } catch (Exception e) { }

        return resp;
    }

    /**
     * Sends a UTF-8 form-encoded POST built from keys and values paired by index. It returns the
     * body through deal_with_response, or null on failure. values needs at least keys.length
     * elements, and the pairing loop runs outside any try, so a shorter array or a null keys
     * throws to the caller. Example: keys {a, b} with values {1, x y} produce the body a=1&b=x+y.
     */
    public static Object HTTPPost(String addr, String[] keys, String[] values, int timeout, int read_timeout, Object return_type) {
        HttpPost httppost;
        Object obj = null;
        httppost = new HttpPost(addr);
        httppost.setHeader("User-Agent", Utility.get_device_name());
        List params = new ArrayList();
        for (int i = 0; i < keys.length; i++) {
            params.add(new BasicNameValuePair(keys[i], values[i]));
        }
        DefaultHttpClient httpclient = GetNewHttpClient();
        HttpContext mHttpContext = new BasicHttpContext();
        try {
            mHttpContext.setAttribute(ClientContext.COOKIE_STORE, global_httpclient.getCookieStore());
        } catch (Exception e) {}
        HttpParams httpparams = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpparams, read_timeout);
        HttpConnectionParams.setConnectionTimeout(httpparams, timeout);
        httpclient.setParams(httpparams);

        try {
            HttpResponse response;
            HttpEntity httpentity;
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            httppost.setEntity(entity);
            SyncGlobalCookies(httppost);
            response = httpclient.execute(httppost, mHttpContext);

            httpentity = response.getEntity();
            Object result = deal_with_response(httpentity, return_type);
            obj = result;
        } catch (Exception e) {  }

        try {
            httppost.abort();
        } catch (Exception e) { }

        return obj;
    }

    /**
     * Sends the same request as HTTPPost but returns only the HTTP status code, or -1 if building
     * or sending the request fails. The body is never read, and the abort below discards it.
     */
    public static int HTTPPostStatusCode(String addr, String[] keys, String[] values, int timeout, int read_timeout) {
        HttpPost httppost;
        int t = -1;
        httppost = new HttpPost(addr);
        httppost.setHeader("User-Agent", Utility.get_device_name());
        List params = new ArrayList();
        for (int i = 0; i < keys.length; i++) {
            params.add(new BasicNameValuePair(keys[i], values[i]));
        }
        DefaultHttpClient httpclient = GetNewHttpClient();
        HttpContext mHttpContext = new BasicHttpContext();
        try {
            mHttpContext.setAttribute(ClientContext.COOKIE_STORE, global_httpclient.getCookieStore());
        } catch (Exception e) {}
        HttpParams httpparams = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpparams, read_timeout);
        HttpConnectionParams.setConnectionTimeout(httpparams, timeout);
        httpclient.setParams(httpparams);

        try {
            HttpResponse response;
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            httppost.setEntity(entity);
            SyncGlobalCookies(httppost);
            response = httpclient.execute(httppost, mHttpContext);

            StatusLine st = response.getStatusLine();
            t = st.getStatusCode();
        } catch (Exception e) { }

        try {
            httppost.abort();
        } catch (Exception e) { }

        return t;
    }

    /**
     * Copies the shared client's PHPSESSID cookies into the WebView CookieManager for url, then
     * flushes them with CookieSyncManager. createInstance has to come first, because
     * CookieSyncManager.getInstance throws when no instance exists. If global_httpclient is null,
     * the loop's NullPointerException is swallowed and nothing is copied or synced.
     */
    public static void SyncCookies(Context context, String url) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        try {
            for(int i=0; i < global_httpclient.getCookieStore().getCookies().size(); i++) {
                Cookie c = global_httpclient.getCookieStore().getCookies().get(i);
                // The match below tests this whole name=value; domain=... string, so a cookie
                // whose value or domain contains PHPSESSID also qualifies.
                String cookie_string = c.getName() + "=" + c.getValue() + "; ";

                cookie_string = cookie_string + "domain=" + c.getDomain();
                if (cookie_string.contains("PHPSESSID")) {
                    cookieManager.setCookie(url, cookie_string);
                }
            }
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {  }
    }

    /**
     * Gathers the shared store's cookies whose name, value or domain contains PHPSESSID or
     * camera_settings into one Cookie header on request_ptr. The header is rewritten on each match
     * with the text gathered so far, so the last write holds all of them. For example,
     * PHPSESSID=abc followed by camera_settings=1 ends as PHPSESSID=abc; camera_settings=1. A
     * request that is neither HttpGet nor HttpPost gets no header, and a null global_httpclient
     * leaves the request untouched.
     */
    public static void SyncGlobalCookies(Object request_ptr) {
        try {
            String header_value = "";
            for(int i=0; i < global_httpclient.getCookieStore().getCookies().size(); i++) {
                Cookie c = global_httpclient.getCookieStore().getCookies().get(i);
                String cookie_string = c.getName() + "=" + c.getValue() + "; ";

                cookie_string = cookie_string + "domain=" + c.getDomain();
                if (cookie_string.contains("PHPSESSID") || cookie_string.contains("camera_settings")) {
                    // The separator goes only between entries, so the header never starts with
                    // one.
                    if (header_value.length() > 0) header_value = header_value + "; ";
                    header_value = header_value + c.getName() + "=" + c.getValue();
                    if (request_ptr instanceof HttpGet) {
                        HttpGet temp_get = (HttpGet)request_ptr;
                        String u = temp_get.getURI().toString();
                        temp_get.setHeader("Cookie", header_value);
                    }
                    else if (request_ptr instanceof HttpPost) {
                        HttpPost temp_post = (HttpPost)request_ptr;
                        String u = temp_post.getURI().toString();
                        temp_post.setHeader("Cookie", header_value);
                        Log.wtf("cookie", "set cookie with : " + c.getName());
                    }
                }
            }
        } catch (Exception e) {  }
    }

    /**
     * Reads the entity into the form chosen by the runtime type of return_type; its value is
     * ignored. byte[] gives the raw bytes, String gives text from Utility.convertStreamToString,
     * and Bitmap gives a decoded image. Any other type, a null entity or a read error returns
     * null.
     */
    public static Object deal_with_response(HttpEntity httpentity, Object return_type) {
        Object t = null;

        if (httpentity != null) {
            if (return_type instanceof byte[]) {
                // return byte array
                try {
                    InputStream responseStream = httpentity.getContent();
                    t = (byte[]) IOUtils.toByteArray(responseStream);
                    responseStream.close();
                } catch (Exception e) {  }
            } else if (return_type instanceof String) {
                // return string
                try {
                    InputStream responseStream = httpentity.getContent();
                    String resp = Utility.convertStreamToString(responseStream);
                    responseStream.close();
                    t = (String) resp;
                } catch (Exception e) {  }
            } else if (return_type instanceof Bitmap) {
                try {
                    // Buffering keeps the body in memory so that getContent can be read twice:
                    // once for the bounds and once for the pixels.
                    HttpEntity bufHttpEntity = new BufferedHttpEntity(httpentity);
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass fills only outWidth and outHeight and allocates no pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(bufHttpEntity.getContent(), null, options);

                    // The measured size and the 240 by 140 target go to
                    // Utility.calculateInSampleSize. BitmapFactory uses the result as a
                    // subsampling factor; for example, 4 yields a quarter of the width and height.
                    options.inSampleSize = Utility.calculateInSampleSize(options, 240, 140);

                    // Decode bitmap with inSampleSize set.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    // RGB_565 stores 2 bytes per pixel with no alpha. The purgeable flags let
                    // older platform releases free the pixel memory; newer releases ignore them.
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    options.inJustDecodeBounds = false;
                    Bitmap bmp = BitmapFactory.decodeStream(bufHttpEntity.getContent(), null, options);
                    t = bmp;
                } catch (Exception e) {  }
            }
        }

        return t;
    }
}
