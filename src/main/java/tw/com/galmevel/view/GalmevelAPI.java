/*
 * Builds the URLs the app uses to reach the web service. The site root comes from a system
 * property or, failing that, from the beta/production flag. Page URLs put a language code in the
 * path, and REST URLs sit under /api/v2. Both builders read the API key and language from
 * UserData, and the page builder writes the language back when none is stored. The class also
 * holds process-wide static flags (test mode, P2P, update needed) that are read through small
 * accessors.
 */
package tw.com.galmevel.view;

import android.content.Context;

import java.util.HashMap;

public class GalmevelAPI {

    public static Boolean isEnabledByDefault = true;

    public static Boolean useBeta = false;

    public static Boolean isTest = false;
    public static Boolean p2pEnable = true;

    /**
     * A stored API key starting with this prefix counts as expired, and get_restful_api_url then
     * leaves out the key and lang parameters.
     */
    public static final String API_EXPIRED_TOKEN = "401 Unauthorized";

    public static Boolean needUpdate = false;

    public static String defaultText = "";

    public static Boolean is_test() {
        return isTest;
    }
    public static Boolean p2p_enable() {
        return p2pEnable;
    }
    public static Boolean purchase_enable() {
        // Purchases are allowed only when UserData does not report a read-only account.
        return !UserData.isReadOnlyAccount();
    }

    public static void set_use_beta(boolean value) {
        useBeta = value;
    }

    public static boolean get_need_update() {
        return needUpdate;
    }
    public static void set_need_update(boolean value) {
        needUpdate = value;
    }

    /**
     * A non-empty "galmevel.site_root" system property wins. The "" default makes an unset
     * property fall through to useBeta, which picks the beta or production host.
     */
    public static String get_site_root() {
        String result = System.getProperty("galmevel.site_root", "");
        if (!result.isEmpty()) {
            return result;
        }
        if (useBeta) {
            result = "https://beta.privalin.com";
        }
        else {
            result = "https://service.privalin.com";
        }
        return result;
    }

    /**
     * Falls back to the device language when UserData has none, then stores it so the path segment
     * and the lang parameter agree. Example: no stored language on a Japanese device with page
     * "forget_password" gives root + "/ja/forget_password?api_key=<key>&lang=ja".
     */
    public static String get_page_url(Context context, String page) {
        String result = "";
        String urlBase = get_site_root();
        String lang = UserData.get_language();
        if (lang.length() == 0) {
            lang = get_native_lang(context);
        }
        UserData.set_language(lang);
        result = urlBase + "/" + lang +"/" + page + "?api_key=" + UserData.get_api_key() + "&lang=" + UserData.get_language();
        return result;
    }

    public static String get_page_url(Context context, String page, HashMap<String, String> map) {
        // The map is joined with "&" because the single-page URL always ends in a query string.
        String params = Utility.HttpGetStringBuilder(map);
        String urlBase = get_page_url(context, page) + "&" + params;
        return  urlBase;
    }

    public static String get_restful_api_url(String api) {
        String result = "";
        String urlBase = get_site_root();
        // With an expired key, only the bare endpoint is returned, with no query string.
        if (UserData.get_api_key().startsWith(API_EXPIRED_TOKEN)) {
            result = urlBase + "/api/v2" + "/" + api;
        }
        else {
            result = urlBase + "/api/v2" + "/" + api + "?api_key=" + UserData.get_api_key() + "&lang=" + UserData.get_language();
        }
        return result;
    }

    public static String get_restful_api_url(String api, HashMap<String, String> map) {
        String params = Utility.HttpGetStringBuilder(map);
        String urlBase = get_restful_api_url(api);
        // Uses "?" or "&" depending on whether the base already has a query, since the expired-key
        // branch returns none.
        urlBase = urlBase + (urlBase.contains("?") ? "&" : "?") + params;
        return  urlBase;
    }

    /**
     * Maps the device locale to a site language code: any language containing "zh" gives "tw", and
     * ja/es/nl pass through. Anything else, or any exception while reading the configuration,
     * yields "en".
     */
    public static String get_native_lang(Context context) {
        try {
            String lang = context.getResources().getConfiguration().locale.getLanguage();
            if (lang.contains("zh")) {
                return "tw";
            }
            if (lang.contains("ja")) {
                return "ja";
            }
            if (lang.contains("es")) {
                return "es";
            }
            if (lang.contains("nl")) {
                return "nl";
            }
        }
        catch (Exception ex) {
            // do nothing
        }
        return "en";
    }
}
