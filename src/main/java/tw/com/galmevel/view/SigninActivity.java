/*
 * Sign-in screen. The user types an email and password, and a background login thread reports its
 * outcome as message codes to a Handler. On success the Handler stores the credentials, connects
 * the websocket, asks for missing runtime permissions and then navigates on. Button and
 * password-visibility state go through SigninModel, which sends string states to the observer
 * built here; text edits and login outcomes call buttonEnable/buttonDisable on it. A network-check
 * observer, added in onCreate and removed in onDestroy, shows or hides a bad-network banner.
 */
package tw.com.galmevel.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import timber.log.Timber;

import tw.com.galmevel.view.activity.DialogActivity;
import tw.com.galmevel.view.activity.ForgetPasswordActivity;
import tw.com.galmevel.view.view.SimpleNavigationBar;
import tw.com.galmevel.view.viewmodel.SigninModel;
import tw.com.galmevel.view.websocket.WebsocketMgr;

public class SigninActivity extends DialogActivity implements Observer {
    /**
     * Codes posted by update() to the Handler; they match its cases 8 and 9.
     */
    public final int BAD_NETWORK_SHOW = 8;
    public final int BAD_NETWORK_HIDE = 9;

    public SimpleNavigationBar navigationBar;
    public Handler handler = null;

    public EditText emailField;
    public EditText passwordField;
    public ImageView hiddenToggle;

    public Button signinButton;
    public CompositeDisposable disposables;
    /**
     * Number of permissions in the last request; onRequestPermissionsResult compares the result
     * array length with it.
     */
    public int permissionCount = 0;
    /**
     * Fully qualified class name from the "activity_after_login" extra; null means
     * DeviceViewActivity is opened after login.
     */
    public String activityAfterLogin = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        hiddenToggle = findViewById(R.id.hidden);
        signinButton = findViewById(R.id.signin_btn);
        disposables = new CompositeDisposable();

        // Registered before the text watchers below are attached, so the button state changes they
        // trigger reach this screen.
        SigninModel.getInstance().setObserver(createStateObserver());

        navigationBar = (SimpleNavigationBar) findViewById(R.id.signin_navbar);
        navigationBar.initialize(this);
        navigationBar.enableBackButton();
        navigationBar.setBackgroundColor(getResources().getColor(R.color.galmevel_dark_blue));
        navigationBar.setTitle("");

        // Created on the UI thread in onCreate, so messages from the login thread run here on that
        // thread. Code 0 shows progress, 1 is success, 2 is a failed login, 3 is no network, and
        // 8/9 toggle the banner.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!Thread.currentThread().isInterrupted()) {
                    switch (msg.what) {
                        case 0:
                            showProgress(SigninActivity.this);
                            break;
                        case 1:
                            SigninModel.getInstance().buttonEnable();
                            hideProgressOnSuccess(SigninActivity.this);
                            // On success the typed credentials are saved, and the current push
                            // token is recorded as the stored one.
                            String email = emailField.getText().toString();
                            String password = passwordField.getText().toString();
                            UserData.set_username(email);
                            UserData.set_password(password);
                            UserData.set_stored_gcm_token(UserData.get_current_gcm_token());
                            UserData.save_user_data(SigninActivity.this);
                             
                            // The websocket connects only after the credentials have been saved.
                            WebsocketMgr.getInstance().connect();

                            Timber.d("check permission");
                            // Collects only permissions that are not yet granted; notification and
                            // media image/audio permissions are added on Android 13 or later.
                            ArrayList<String> permissions = new ArrayList<String>();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                NotificationPermissionHelper.prepare(SigninActivity.this);
                                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                    permissions.add(Manifest.permission.POST_NOTIFICATIONS);
                                }

                                if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                                    permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                                }

                                if (checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                    permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
                                }
                            }
                            if (checkSelfPermission(Manifest.permission_group.STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }
                            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                permissions.add(Manifest.permission.RECORD_AUDIO);
                            }
                            // With nothing to ask, navigation happens at once; otherwise it waits
                            // for onRequestPermissionsResult with request code 123.
                            if (permissions.size() == 0) {
                                navigateAfterLogin();
                            } else {
                                setPermissionCount(SigninActivity.this, permissions.size());
                                requestPermissions(permissions.toArray(new String[permissions.size()]), 123);
                            }
                            break;
                        case 2:
                            // Re-enables the button so the user can retry once the failure dialog
                            // is dismissed.
                            SigninModel.getInstance().buttonEnable();
                            hideProgressOnFailure(SigninActivity.this);
                            Dialog.infoDialog(getResources().getString(R.string.LoginFailed), SigninActivity.this);
                            break;
                        case 3:
                            SigninModel.getInstance().buttonEnable();
                            hideProgressOnNoNetwork(SigninActivity.this);
                            Dialog.infoDialog(getResources().getString(R.string.LoginFailedDueToNoInternet), SigninActivity.this);
                            break;
                        case 8:
                            findViewById(R.id.bad_network).setVisibility(View.VISIBLE);
                            findViewById(R.id.bad_network).bringToFront();
                            break;
                        case 9:
                            findViewById(R.id.bad_network).setVisibility(View.GONE);
                            break;
                    }
                }
            }
        };

        // getExtras returns null when the intent carries no extras; the resulting exception is
        // caught and activityAfterLogin stays null.
        Bundle bundle = getIntent().getExtras();
        try {
            activityAfterLogin = bundle.getString("activity_after_login", null);
        } catch (Exception ignore) {
            activityAfterLogin = null;
        }

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to either field asks the model to re-enable the button.
                SigninModel.getInstance().buttonEnable();
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                SigninModel.getInstance().buttonEnable();
            }
        });

        signinButton.setOnClickListener(this::login);
        // A static method reference, since the toggle state lives in the model rather than in this
        // instance.
        hiddenToggle.setOnClickListener(SigninActivity::clickHiddenPassword);

        TextView forget_password = (TextView) findViewById(R.id.forget_password);
        SpannableString content = new SpannableString(getResources().getString(R.string.forget_password));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        forget_password.setText(content);
        forget_password.setOnClickListener(this::openForgetPassword);
        // Prefills the email field with the last saved username.
        String username = UserData.get_username();
        if (username.length() > 0) {
            emailField.setText(username);
        }

        // Registers this activity for network status strings, which arrive in update().
        doCheckNetworkThread.add_observer(this, null, null);
    }

    @Override
    public void onDestroy() {
        // Unregisters before teardown so update() no longer posts to a destroyed screen; clearing
        // disposables drops the model subscription.
        doCheckNetworkThread.remove_observer(this);
        super.onDestroy();
        disposables.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                try {
                    // Back returns to LoginActivity unless a progress bar is showing; if that
                    // check throws, it navigates anyway.
                    if (!isProgressBarShowing()) {
                        navigateToLogin();
                    }
                } catch (Exception e) {
                    navigateToLogin();
                }
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch  (item.getItemId()) {
            case android.R.id.home:
                navigateToLogin();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Timber.d("onRequestPermissionsResult");
        if (requestCode == 123) {
            // Navigates when the result lists as many permissions as were requested, whether each
            // was granted or denied. An interrupted request, which returns empty arrays, does not
            // navigate.
            if (permissions.length == permissionCount) {
                navigateAfterLogin();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the network check so the banner is current on return, and reloads saved user
        // data.
        doCheckNetworkThread.fire_update();
        UserData.load_user_data(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Status strings are matched case-insensitively; null or any other value leaves the banner
        // as it is. Changes are posted through the handler so view work runs on the UI thread.
        if (null != data) {
            String status = (String) data;
            if (status.equalsIgnoreCase("INTERNET_OK")) {
                handler.sendEmptyMessage(BAD_NETWORK_HIDE);
            } else if (status.equalsIgnoreCase("NO_INTERNET")) {
                handler.sendEmptyMessage(BAD_NETWORK_SHOW);
            }
        }
    }

    // region Get Element for ViewModel
    public static EditText getEmailInput(SigninActivity context) {
        return context.emailField;
    }

    public static EditText getPasswordInput(SigninActivity context) {
        return context.passwordField;
    }

    public static ImageView getHiddenToggle(SigninActivity context) {
        return context.hiddenToggle;
    }

    public static Button getSigninButton(SigninActivity context) {
        return context.signinButton;
    }
    // endregion

    public static void showProgress(SigninActivity context) {
        context.showProgressBar();
    }

    /**
     * Must be set before requestPermissions so that the result callback has a count to compare
     * against.
     */
    public static void setPermissionCount(SigninActivity context, int count) {
        context.permissionCount = count;
    }

    public static void hideProgressOnSuccess(SigninActivity context) {
        context.hideProgressBar();
    }

    public static void hideProgressOnFailure(SigninActivity context) {
        context.hideProgressBar();
    }

    public static void hideProgressOnNoNetwork(SigninActivity context) {
        context.hideProgressBar();
    }

    /**
     * Asks the model to disable the button, then runs the login on a new thread that reports back
     * through handler with the codes handled in onCreate.
     */
    private void login(View view) {
        SigninModel.getInstance().buttonDisable();

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        new doLoginAccountThread(email, password, handler).start();
    }

    public static void clickHiddenPassword(View view) {
        SigninModel.getInstance().clickHiddenPassword();
    }

    private void openForgetPassword(View view) {
        Intent intentOpenURLPage = new Intent();
        Class cls = ForgetPasswordActivity.class;
        intentOpenURLPage.setClass(SigninActivity.this, cls);
        Bundle bundle = new Bundle();
        // The URL carries the API key and language, and stores a language in UserData if none was
        // set.
        String url = GalmevelAPI.get_page_url(this, "forget_password");
        bundle.putString("Title", getResources().getString(R.string.forget_password));
        bundle.putString("URL",url);

        intentOpenURLPage.putExtras(bundle);
        startActivity(intentOpenURLPage);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Turns model state strings into view changes; each subscription is added to disposables so
     * onDestroy can clear it.
     */
    public final io.reactivex.Observer<String> createStateObserver() {
        return new io.reactivex.Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(String signinState) {
                switch (signinState) {
                    case "show_password":
                        // Both visibility cases move the cursor back to the end after changing the
                        // transformation method.
                        getHiddenToggle(SigninActivity.this).setImageResource(R.drawable.icn_eye);
                        getPasswordInput(SigninActivity.this).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        getPasswordInput(SigninActivity.this).setSelection(getPasswordInput(SigninActivity.this).getText().length());
                        break;
                    case "hide_password":
                        getHiddenToggle(SigninActivity.this).setImageResource(R.drawable.icn_eye_slash);
                        getPasswordInput(SigninActivity.this).setTransformationMethod(PasswordTransformationMethod.getInstance());
                        getPasswordInput(SigninActivity.this).setSelection(getPasswordInput(SigninActivity.this).getText().length());
                        break;
                    case "button_disable":
                        getSigninButton(SigninActivity.this).setEnabled(false);
                        getSigninButton(SigninActivity.this).setBackground(getResources().getDrawable(R.drawable.bg_button_yellow_transparent));
                        break;
                    case "button_enable":
                        // An enable request is ignored while either field is empty; it does not
                        // disable a button that is already enabled.
                        if (getEmailInput(SigninActivity.this).getText().toString().isEmpty() || getPasswordInput(SigninActivity.this).getText().toString().isEmpty()) {
                            return;
                        }
                        getSigninButton(SigninActivity.this).setBackground(getResources().getDrawable(R.drawable.bg_button_yellow));
                        getSigninButton(SigninActivity.this).setEnabled(true);
                        break;
                    default:  // do nothing
                        break;
                }
            }

            @Override
            public void onError(Throwable e) {
                // do nothing
            }

            @Override
            public void onComplete() {
                // do nothing
            }
        };
    }

    /**
     * With a target class name, opens that activity with CLEAR_TOP and finishes this screen; an
     * unknown class name returns silently and leaves this screen open. Without a target,
     * DeviceViewActivity is opened and this screen is not finished.
     */
    public void navigateAfterLogin() {
        if (activityAfterLogin != null) {
            Intent intent = new Intent();
            try {
                intent.setClass(this, Class.forName(activityAfterLogin));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;
            } catch (Exception ignore) {
                return;
            }
        }
        Intent intent = new Intent();
        intent.setClass(this, DeviceViewActivity.class);
        startActivity(intent);
    }

    /**
     * Returns to LoginActivity with a right-push animation and finishes this screen.
     */
    public void navigateToLogin() {
        Intent intent = new Intent();
        Class cls = LoginActivity.class;
        intent.setClass(this, cls);
        startActivity(intent);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }
}
