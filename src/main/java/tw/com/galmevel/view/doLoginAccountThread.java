package tw.com.galmevel.view;

import android.os.Handler;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.json.JSONObject;

/**
 * Signs in with the account's email and password (HTTP Basic credentials on user/login) and keeps
 * the api key, user data and user info the app reads later. The handler gets 0 when the request
 * starts, then 1 (signed in), 2 (refused) or 3 (no answer: no internet).
 */
public class doLoginAccountThread extends Thread {
    public static final int MSG_START = 0;
    public static final int MSG_SUCCESS = 1;
    public static final int MSG_FAILED = 2;
    public static final int MSG_NO_INTERNET = 3;

    public String email;
    public String password;
    public Handler handler;

    public doLoginAccountThread(String email, String password, Handler handler) {
        this.email = email;
        this.password = password;
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.sendEmptyMessage(MSG_START);
        String url = GalmevelAPI.get_site_root() + "/api/v2/user/login?lang=" + UserData.get_language();
        // null means no answer came, which is told apart from a refusal below.
        Object response = HttpClient.HTTPGetWithCreds(url, new UsernamePasswordCredentials(email, password), 10000, 20000, "");
        if (response == null) {
            handler.sendEmptyMessage(MSG_NO_INTERNET);
            return;
        }
        try {
            JSONObject result = new JSONObject((String) response);
            // A missing or false "result", and any parse or missing-key error, all end in
            // MSG_FAILED.
            if (result.optBoolean("result")) {
                // Stored before MSG_SUCCESS, so the handler already reads the new key and user
                // data.
                UserData.set_api_key(result.getString("api_key"));
                UserData.set_user_data(result.getJSONObject("user_data"));
                UserData.set_user_info(result.getJSONObject("user_info"));
                handler.sendEmptyMessage(MSG_SUCCESS);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(MSG_FAILED);
    }
}
