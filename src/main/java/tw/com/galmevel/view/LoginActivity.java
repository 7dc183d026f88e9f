package tw.com.galmevel.view;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.galmevel.view.activity.RegisterActivity;
import tw.com.galmevel.view.util.Const;
import tw.com.galmevel.view.websocket.WebsocketMgr;

/**
 * The app's entry: with stored credentials it goes straight on to the screen asked for (extra
 * activity_after_login) or to the device list; otherwise it offers sign-in and registration, and
 * hands activity_after_login on to sign-in.
 */
public class LoginActivity extends AppCompatActivity {

    public String activityAfterLogin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserData.load_user_data(this);
        activityAfterLogin = exportedScreen(getIntent().getStringExtra(Const.KEY_ACTIVITY_AFTER_LOGIN));

        if (!UserData.get_api_key().isEmpty()) {
            // The user's data (keyholder, armed...) lives only in memory: signing in again with the
            // stored credentials brings it back before the app goes on.
            new doLoginAccountThread(UserData.get_username(), UserData.get_password(), new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == doLoginAccountThread.MSG_FAILED) {
                        UserData.log_out();
                        UserData.save_user_data(LoginActivity.this);
                        showChoices();
                    } else if (msg.what != doLoginAccountThread.MSG_START) {
                        goOn();
                    }
                }
            }).start();
            return;
        }
        showChoices();
    }

    /** Goes on signed in, as SigninActivity does: live events from the notify center, then the screen asked for. */
    public void goOn() {
        WebsocketMgr.getInstance().connect();
        Intent intent = new Intent(this, DeviceViewActivity.class);
        try {
            if (activityAfterLogin != null) {
                intent.setClass(this, Class.forName(activityAfterLogin));
            }
        } catch (ClassNotFoundException ignore) {
            // unknown screen: the device list
        }
        startActivity(intent);
        finish();
    }

    /** The screen asked for, if it is one of this app's activities open to other apps; else null. */
    private String exportedScreen(String name) {
        if (name == null) return null;
        try {
            return getPackageManager().getActivityInfo(new ComponentName(this, name), 0).exported ? name : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void showChoices() {
        setContentView(R.layout.activity_login);
        findViewById(R.id.login_signin).setOnClickListener(this::openSignin);
        findViewById(R.id.login_register).setOnClickListener(this::openRegister);
    }

    public void openSignin(View view) {
        Intent intent = new Intent(this, SigninActivity.class);
        intent.putExtra(Const.KEY_ACTIVITY_AFTER_LOGIN, activityAfterLogin);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
    }

    public void openRegister(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
    }
}
