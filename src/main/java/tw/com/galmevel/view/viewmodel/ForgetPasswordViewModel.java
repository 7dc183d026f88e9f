/*
 * Drives a password-reset screen: reset_password sends one GET to the reset endpoint, and its
 * reply or error moves tipsStatus to SUCCESS or FAIL. A forever-observer on tipsStatus turns each
 * state into outputs the view observes: a tip text with its color, an email field color and the
 * button-enabled flag. The button is disabled when a request starts. It is enabled again at once
 * on FAIL, or ten seconds after SUCCESS. All updates use setValue, which LiveData only allows on
 * the main thread; Volley delivers its replies there.
 */
package tw.com.galmevel.view.viewmodel;

import android.app.Application;
import android.os.Handler;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;

import timber.log.Timber;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;

public class ForgetPasswordViewModel extends AndroidViewModel {

    /**
     * Current tip state and the only input to onTipsStatusChanged; the constructor sets it to
     * INIT.
     */
    private MutableLiveData<TIPS_STATUS> tipsStatus = new MutableLiveData<>();
    private RequestQueue requestQueue = GalmevelApp.getInstance().getRequestQueue();
    private MutableLiveData<Boolean> buttonEnabled = new MutableLiveData<>();
    private MutableLiveData<Pair<String, Integer>> tipsLiveData = new MutableLiveData<>();
    private MutableLiveData<Integer> emailColorLiveData = new MutableLiveData<>();
    /**
     * The no-argument Handler binds to the looper of the thread that creates the view model; it is
     * used only to post the delayed re-enable after SUCCESS.
     */
    private Handler handler = new Handler();
    // kept as one instance so that onCleared can remove the same observer
    private final Observer<TIPS_STATUS> tipsStatusObserver = this::onTipsStatusChanged;


    public ForgetPasswordViewModel(@NonNull Application application) {
        super(application);
        // Set before observeForever so the observer gets INIT at once and publishes the neutral
        // tip and email color.
        tipsStatus.setValue(TIPS_STATUS.INIT);
        tipsStatus.observeForever(tipsStatusObserver);
        enableButton();
    }

    /**
     * From INIT this moves to IDLE, which has no case in onTipsStatusChanged, so the outputs stay
     * as they are. From any other state it goes back to INIT, which clears the tip text and resets
     * both colors.
     */
    public void clear_tips() {
        if (tipsStatus.getValue() == TIPS_STATUS.INIT) {
            tipsStatus.setValue(TIPS_STATUS.IDLE);
        } else {
            tipsStatus.setValue(TIPS_STATUS.INIT);
        }
    }

    public MutableLiveData<Boolean> get_button_livedata() {
        return buttonEnabled;
    }

    public MutableLiveData<Integer> get_email_color_livedata() {
        return emailColorLiveData;
    }

    public MutableLiveData<Pair<String, Integer>> get_tips_livedata() {
        return tipsLiveData;
    }

    private void disableButton() {
        buttonEnabled.setValue(false);
    }

    private void enableButton() {
        buttonEnabled.setValue(true);
    }

    private void onTipsStatusChanged(TIPS_STATUS status) {
        String tips;
        int colorID;

        switch (status) {
            case INIT:
                // INIT publishes an empty tip and the login_text color for both the tip and the
                // email field.
                colorID = getApplication().getResources().getColor(R.color.login_text);
                tipsLiveData.setValue(new Pair<>("", colorID));
                emailColorLiveData.setValue(getApplication().getResources().getColor(R.color.login_text));
                break;
            // SUCCESS leaves the button as reset_password left it and only schedules enableButton
            // after 1000 * 10 = 10000 ms.
            case SUCCESS:
                tips = getApplication().getResources().getString(R.string.reset_password_success);
                colorID = getApplication().getResources().getColor(R.color.login_green);
                tipsLiveData.setValue(new Pair<>(tips, colorID));
                emailColorLiveData.setValue(getApplication().getResources().getColor(R.color.login_green));

                // disable the button for 10sec
                handler.postDelayed(this::enableButton, 1000 * 10);
                break;
            case FAIL:
                tips = getApplication().getResources().getString(R.string.reset_password_failure);
                colorID = getApplication().getResources().getColor(R.color.login_red);
                tipsLiveData.setValue(new Pair<>(tips, colorID));
                emailColorLiveData.setValue(getApplication().getResources().getColor(R.color.login_red));
                // FAIL enables the button at once so the user can retry.
                enableButton();
                break;
        }
    }

    @Override
    protected void onCleared() {
        // This must be the same observer instance passed to observeForever, because a forever
        // observer is tied to no lifecycle and stays registered until it is removed.
        tipsStatus.removeObserver(tipsStatusObserver);
    }

    /**
     * The button stays disabled until handleResponse sets SUCCESS or FAIL. On a network error the
     * stack trace is printed and FAIL is set, so the button is enabled again.
     */
    public void reset_password(String email) {
        disableButton();

        HashMap<String, String> map = new HashMap<>();
        // The email is sent as the query parameter named username.
        map.put("username", email);

        String url = GalmevelAPI.get_restful_api_url("user/resetpassword", map);
        Timber.d("send request: %s", url);

        Request<String> request = new StringRequest(Request.Method.GET, url,
                this::handleResponse, error -> {
                    error.printStackTrace();
                    tipsStatus.setValue(TIPS_STATUS.FAIL);
                });

        // A 5000 ms timeout, zero retries and a backoff multiplier of 1 mean a timeout goes
        // straight to the error listener and so to FAIL.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1f));
        requestQueue.add(request);
    }

    private void handleResponse(String response) {
        Timber.d("onResponse: %s", response);
        try {
            // Only a body of exactly "1" counts as success; any other body, including an empty
            // one, gives FAIL.
            if (response.equals("1")) {
                tipsStatus.setValue(TIPS_STATUS.SUCCESS);
            } else {
                tipsStatus.setValue(TIPS_STATUS.FAIL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public enum TIPS_STATUS {
        IDLE, INIT, SUCCESS, FAIL
    }
}
