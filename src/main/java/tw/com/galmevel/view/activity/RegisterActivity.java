/*
 * Runs the sign-up screen: text fields, a show/hide icon and a done button call into the shared
 * RegisterModel, and every visible change is applied in one Observer whose onNext switches on a
 * state string. onCreate must run first; it builds the disposable set and observer, hands the
 * observer to the model, wires the listeners and takes the app's request queue. The done button
 * posts a RegistrationRequest whose reply or error becomes a state string passed to the model.
 * After a successful sign-up the screen turns into a verification view whose link posts a resend
 * request, with its result published straight to the observer.
 */
package tw.com.galmevel.view.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import tw.com.galmevel.view.LoginActivity;
import tw.com.galmevel.view.R;
import tw.com.galmevel.view.GalmevelAPI;
import tw.com.galmevel.view.GalmevelApp;
import tw.com.galmevel.view.view.SimpleNavigationBar;
import tw.com.galmevel.view.viewmodel.RegisterModel;

/**
 * [註冊] Activity.
 *
 * 包含註冊成功後驗證信箱之功能.
 *
 *
 */

public class RegisterActivity extends DialogActivity
{
    /**
     * Tag for every Log.d call in this activity.
     */
    public final String TAG = "RegisterActivity";

    /**
     * Set up in onCreate with a back button; the back button's click arrives as android.R.id.home
     * in onOptionsItemSelected.
     */
    public SimpleNavigationBar navigationBar;

    /**
     * Anchor view for the resend Snackbar.
     */
    public RelativeLayout activityLayout;
    /**
     * These fields are public and filled only in onCreate, so reading them before onCreate gives
     * null.
     */
    public EditText emailField,
                    passwordField,
                    confirmPasswordField;
    /**
     * Enabled and restyled only through the "button_enable" and "button_disable" states.
     */
    public Button doneButton;
    /**
     * Toggles the password masking; its image shows the current mode.
     */
    public ImageView hiddenIcon;
    /**
     * agreementText shows the terms text first and is reused after sign-up for the
     * resend-verification link.
     */
    public TextView emailTips,
                    passwordTips,
                    confirmPasswordTips,
                    registerTitle,
                    agreementText;

    /**
     * Shared queue from GalmevelApp, assigned in onCreate before any click can submit a request.
     */
    public RequestQueue requestQueue;

    /**
     * Collects the Disposable of every subscription the observer receives, so onDestroy can cancel
     * them together.
     */
    public CompositeDisposable disposables;
    /**
     * One observer is shared by the model and handleResendResponse, so all state changes go
     * through the same onNext.
     */
    public Observer<String> observer;

    /**
     * Static accessor that lets RegistrationRequest read the live email field when it builds its
     * form body.
     */
    public static EditText getEmailField(RegisterActivity activity)
    {
        return activity.emailField;
    }

    /**
     * Static accessor that lets RegistrationRequest read the live password field.
     */
    public static EditText getPasswordField(RegisterActivity activity)
    {
        return activity.passwordField;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout is set before any findViewById below, which would otherwise return null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The set must exist before the observer is subscribed, because onSubscribe adds to it.
        disposables = new CompositeDisposable();
        observer = createStateObserver();
        // The model gets the observer before any listener is attached, so the first text change
        // already has somewhere to report.
        RegisterModel.getInstance().setObserver(observer);

        //  Initialize navigation bar.
        navigationBar = findViewById(R.id.register_navbar);
        navigationBar.initialize(this);
        navigationBar.enableBackButton();
        navigationBar.setBackgroundColor(getResources().getColor(R.color.galmevel_dark_blue));
        navigationBar.setTitle("");

        activityLayout = findViewById(R.id.register_activity_layout);
        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        confirmPasswordField = findViewById(R.id.confirm_password);
        doneButton = findViewById(R.id.done);
        hiddenIcon = findViewById(R.id.hidden);
        emailTips = findViewById(R.id.email_tips);
        passwordTips = findViewById(R.id.password_tips);
        confirmPasswordTips = findViewById(R.id.confirm_password_tips);
        registerTitle = findViewById(R.id.register_title);

        //
        //  Agreement string.
        //
        agreementText = findViewById(R.id.agreement);
        // The description resource is a format string whose two placeholders take the terms-of-use
        // and privacy-policy texts, and the spans below are placed by searching for those texts.
        // Each must appear in the formatted result; otherwise indexOf returns -1 and setSpan
        // rejects the range. If a term's text also occurs earlier in the description, the first
        // occurrence is the one styled.
        SpannableString spannedString = new SpannableString(String.format(getString(R.string.privacy_description), getString(R.string.terms_of_use), getString(R.string.privacy_policy)));
        // The link span covers exactly the terms text, from its first index to index plus its
        // length, for example 10 to 14 for a four-character term starting at 10.
        spannedString.setSpan(new URLSpan("https://www.camera-vendor.example/privacy-and-terms-tw"),
                spannedString.toString().indexOf(getString(R.string.terms_of_use)),
                spannedString.toString().indexOf(getString(R.string.terms_of_use)) + getString(R.string.terms_of_use).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Yellow colour over the same range marks the link visually.
        spannedString.setSpan(new ForegroundColorSpan(Color.YELLOW),
                spannedString.toString().indexOf(getString(R.string.terms_of_use)),
                spannedString.toString().indexOf(getString(R.string.terms_of_use)) + getString(R.string.terms_of_use).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The privacy-policy text opens the same page as the terms text.
        spannedString.setSpan(new URLSpan("https://www.camera-vendor.example/privacy-and-terms-tw"),
                spannedString.toString().indexOf(getString(R.string.privacy_policy)),
                spannedString.toString().indexOf(getString(R.string.privacy_policy)) + getString(R.string.privacy_policy).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannedString.setSpan(new ForegroundColorSpan(Color.YELLOW),
                spannedString.toString().indexOf(getString(R.string.privacy_policy)),
                spannedString.toString().indexOf(getString(R.string.privacy_policy)) + getString(R.string.privacy_policy).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        agreementText.setText(spannedString);
        // Without LinkMovementMethod the URLSpans are drawn but taps on them do nothing.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        //
        //  Text watcher for each [EditText].
        //
        emailField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Any edit to the email clears its tip and red colouring through the
                // "update_email_tips" state.
                RegisterModel.getInstance().updateEmailTips();
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Runs after the edit is applied, so the "button_enable" check reads the new text.
                RegisterModel.getInstance().buttonEnable();
            }
        });

        passwordField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Password strength is recomputed on each keystroke through
                // "update_password_tips".
                RegisterModel.getInstance().updatePasswordTips();
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                RegisterModel.getInstance().buttonEnable();
            }
        });

        confirmPasswordField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Only re-checks the match and the button; the confirm field has no tips of its
                // own beyond the mismatch message.
                RegisterModel.getInstance().buttonEnable();
            }
        });

        //
        //  Click listener for hidden button.
        //
        hiddenIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The model decides between the "show_password" and "hide_password" states.
                RegisterModel.getInstance().clickHiddenPassword();
            }
        });

        //
        //  Click listener for done button to register. This will call register api.
        //
        requestQueue = GalmevelApp.getInstance().getRequestQueue();

        doneButton.setOnClickListener((View view) ->
        {
            // The view argument is passed along but not read by submitRegistration.
            submitRegistration(view);
        });
    }

    @Override
    public void onDestroy()
    {
        // Subscriptions are cleared after the superclass has run its own teardown.
        super.onDestroy();

        // clear disposes every collected subscription, so no pending state reaches views of a
        // destroyed activity; the set itself stays usable.
        disposables.clear();
    }

    /**
     * Defines what to do when a navigation bar button is clicked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the navigation bar's home button is handled here; other items go to the superclass.
        switch (item.getItemId())
        {
            case android.R.id.home:

                // Back goes to the login screen explicitly instead of popping the back stack.
                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
                // Slide-right animation so the move reads as a step back.
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                // finish removes this screen, so Back from the login screen does not return to it.
                finish();

                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Create an observer for [RegisterModel].
     *
     * @return : Observer for [RegisterModel]
     */
    public final Observer<String> createStateObserver()
    {
        return new Observer<String>()
        {
            @Override
            public void onSubscribe(Disposable disposable)
            {
                // Every subscription, including each Observable.just from handleResendResponse, is
                // added here and later cleared in onDestroy.
                disposables.add(disposable);
            }

            @Override
            public void onNext(String response)
            {
                // Any string not listed below falls through the switch and changes nothing.
                switch (response)
                {
                    //
                    //  Register successful.
                    //
                    case "register_succeed":

                        // The success message goes in the email tip, and the field and tip are
                        // coloured green.
                        setTextResource(R.string.register_success, emailTips);
                        setEditTextColor(R.color.login_green, emailField);
                        setTextColor(R.color.login_green, emailTips);
                        // The done button is disabled so the same account cannot be submitted
                        // again.
                        RegisterModel.getInstance().buttonDisable();
                        registerTitle.setText(getString(R.string.account_verification));

                        //
                        //  Turn off email field and password field.
                        //
                        emailField.setEnabled(false);
                        // The email stays visible but read-only, because resendVerificationEmail
                        // reads it.
                        passwordField.setEnabled(false);
                        confirmPasswordField.setEnabled(false);
                        passwordField.setVisibility(View.GONE);
                        confirmPasswordField.setVisibility(View.GONE);
                        hiddenIcon.setVisibility(View.GONE);
                        passwordTips.setVisibility(View.GONE);

                        // Two descriptions separated by a blank line; only the second becomes the
                        // clickable, yellow resend link, located by its first index in the
                        // combined text.
                        SpannableString spannedString = new SpannableString(String.format("%s\n\n%s", getString(R.string.account_verification_description_1), getString(R.string.account_verification_description_2)));

                        spannedString.setSpan(new ClickableSpan()
                        {
                            @Override
                            public void onClick(@NonNull View view)
                            {
                                // resendVerificationEmail disables agreementText; the two
                                // setEnabled calls that follow leave the view enabled when onClick
                                // returns.
                                resendVerificationEmail();
                                agreementText.setEnabled(false);
                                agreementText.setEnabled(true);
                            }

                        }, spannedString.toString().indexOf(getString(R.string.account_verification_description_2)),
                           spannedString.toString().indexOf(getString(R.string.account_verification_description_2)) + getString(R.string.account_verification_description_2).length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        spannedString.setSpan(new ForegroundColorSpan(Color.YELLOW),
                                spannedString.toString().indexOf(getString(R.string.account_verification_description_2)),
                                spannedString.toString().indexOf(getString(R.string.account_verification_description_2)) + getString(R.string.account_verification_description_2).length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        agreementText.setText(spannedString);
                        // Needed again so the ClickableSpan receives taps in the new text.
                        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

                        break;

                    //
                    //  Email used.
                    //
                    case "email_used":

                        // Reached when the register reply lacks the success marker; the email tip
                        // shows the email-used message in red.
                        setTextResource(R.string.email_used, emailTips);
                        setEditTextColor(R.color.login_red, emailField);
                        setTextColor(R.color.login_red, emailTips);

                        break;

                    //
                    //  Email does not exist.
                    //
                    case "register_failure":

                        // Reached on any Volley error for the register request, including
                        // timeouts; the tip shows the email-does-not-exist message.
                        setTextResource(R.string.email_does_not_exist, emailTips);
                        setEditTextColor(R.color.login_red, emailField);
                        setTextColor(R.color.login_red, emailTips);

                        break;

                    //
                    //  Show password.
                    //
                    case "show_password":

                        hiddenIcon.setImageResource(R.drawable.icn_eye);
                        // HideReturnsTransformationMethod shows the characters as typed; both
                        // password fields switch together so they stay in the same mode.
                        passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        ((EditText)findViewById(R.id.confirm_password)).setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                        break;

                    //
                    //  Hide password.
                    //
                    case "hide_password":

                        // Masking both fields with PasswordTransformationMethod again and swapping
                        // the icon back.
                        hiddenIcon.setImageResource(R.drawable.icn_eye_slash);
                        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        confirmPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());

                        break;

                    //
                    //  Enable/disable done button.
                    //
                    case "button_enable":

                        // Plain string equality, so two empty fields count as matching and clear
                        // the tip.
                        boolean isPasswordInconsistent = !passwordField.getText().toString().equals(confirmPasswordField.getText().toString());

                        if (isPasswordInconsistent)
                        {
                            // On a mismatch the tip turns red and the case ends early, leaving the
                            // done button in whatever state it already had.
                            setTextResource(R.string.password_inconsistent, confirmPasswordTips);
                            setTextColor(R.color.login_red, confirmPasswordTips);

                            break;
                        }
                        else
                        {
                            //
                            //  Clear error messages.
                            //
                            setTextResource(R.string.empty, confirmPasswordTips);
                            setTextColor(R.color.login_text, confirmPasswordTips);
                        }

                        // Both fields must be matching and the email and password non-empty before
                        // the button turns on; no format check on the email is made here.
                        if (emailField.getText().toString().isEmpty() || passwordField.getText().toString().isEmpty())
                        {
                            break;
                        }

                        // The opaque yellow background marks the enabled state; "button_disable"
                        // swaps in the transparent one.
                        doneButton.setBackground(getResources().getDrawable(R.drawable.bg_button_yellow));
                        doneButton.setEnabled(true);

                        break;

                    case "button_disable":

                        doneButton.setEnabled(false);
                        doneButton.setBackground(getResources().getDrawable(R.drawable.bg_button_yellow_transparent));

                        break;

                    //
                    //  Change email tips properties.
                    //
                    case "update_email_tips":

                        // Resets the email tip and colours to the neutral state that an error or
                        // success left.
                        setTextResource(R.string.empty, emailTips);
                        setEditTextColor(R.color.login_text, emailField);
                        setTextColor(R.color.login_text, emailTips);

                        break;

                    //
                    //  Change password tips properties.
                    //
                    case "update_password_tips":

                        String passwordInputText = passwordField.getText().toString();
                        int colorID = 0;
                        int stringID = R.string.empty;
                        boolean containLetter = false;
                        boolean containNumber = false;
                        boolean containSymbol = false;

                        // Only ASCII a-z, A-Z and 0-9 count as letters or digits; every other
                        // character, including spaces and non-Latin letters, sets containSymbol.
                        for (int i = 0; i < passwordInputText.length(); i++)
                        {
                            char tempChar = passwordInputText.charAt(i);

                            if ((('a' <= tempChar && tempChar <= 'z') || ('A' <= tempChar && tempChar <= 'Z')))
                            {
                                containLetter = true;
                            }
                            else if (('0' <= tempChar && tempChar <= '9'))
                            {
                                containNumber = true;
                            }
                            else
                            {
                                containSymbol = true;
                            }
                        }

                        // Rules apply in order, so any password of length 8 or more with a symbol
                        // is rated good before the letter-and-digit rule is checked. Examples: ""
                        // shows the empty string in neutral colour; "abc!" (4 chars) is poor, red;
                        // "abcd1234" is ordinary, yellow; "abcd123!" is good, green; "12345678"
                        // (digits only) is poor.
                        if (passwordInputText.length() == 0)
                        {
                            colorID = R.color.login_text;
                        }
                        else if (passwordInputText.length() >= 8 && containSymbol)
                        {
                            colorID = R.color.login_green;
                            stringID = R.string.safety_good;
                        }
                        else if (passwordInputText.length() >= 8 && containLetter && containNumber)
                        {
                            colorID = R.color.login_yellow;
                            stringID = R.string.safety_ordinary;
                        }
                        else
                        {
                            colorID = R.color.login_red;
                            stringID = R.string.safety_poor;
                        }

                        setTextResource(stringID, passwordTips);
                        setTextColor(colorID, passwordTips);

                        break;

                    case "resend_succeed":

                        // The resend link is enabled again only once a successful reply arrives.
                        agreementText.setEnabled(true);

                        // 8000 is a custom duration in milliseconds passed to Snackbar.make in
                        // place of a LENGTH constant.
                        Snackbar snackBar = Snackbar.make(activityLayout, getString(R.string.resend_verification_suceed_hint), 8000).setActionTextColor(getResources().getColor(R.color.galmevel_blue));

                        // The action only dismisses the bar; the action colour set here replaces
                        // the one set just above.
                        snackBar.setAction(getString(R.string.OK), (View v) ->
                        {
                            snackBar.dismiss();

                        }).setActionTextColor(getResources().getColor(R.color.text_blue));

                        snackBar.getView().setBackgroundColor(getResources().getColor(R.color.darkest_grey));

                        // The text view is looked up by the Material library's id for the Snackbar
                        // message so it can be made white on the dark background.
                        TextView snackBarText = snackBar.getView().findViewById(R.id.snackbar_text);
                        snackBarText.setTextColor(getResources().getColor(R.color.white));

                        snackBar.show();

                        break;

                    case "resend_failure":

                        // The application context is used so the toast does not depend on this
                        // activity's window.
                        Toast.makeText(getApplicationContext(), getString(R.string.resend_verification_fail_hint), Toast.LENGTH_LONG).show();

                        break;
                }
            }

            @Override
            public void onError(Throwable e)
            {
            }

            @Override
            public void onComplete()
            {
            }
        };
    }

    /**
     * Submit a register request.
     *
     * @param view : Right now not used.
     */
    private void submitRegistration(View view)
    {
        // The button is disabled through the model before the request is queued, so further taps
        // do not send a second registration while this one is pending.
        RegisterModel.getInstance().buttonDisable();

        //
        //  Register using [Volley].
        //
        StringRequest registerRequest = new RegistrationRequest(this, Request.Method.POST, GalmevelAPI.get_restful_api_url("user"),
                                                                (String response) -> handleRegisterResponse(response),
                                                                (VolleyError error) -> handleRegisterError(error));

        // 5000 ms timeout and zero retries, so the POST is sent once and a timeout goes straight
        // to handleRegisterError.
        registerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(registerRequest);
    }

    /**
     * Resend a verification email. This will be called after email registered.
     */
    public final void resendVerificationEmail()
    {
        // Disables the link while the resend request is in flight; a successful reply re-enables
        // it.
        agreementText.setEnabled(false);

        String url = GalmevelAPI.get_restful_api_url("validation");

        StringRequest resendRequest = new StringRequest(Request.Method.POST, url,
                                                        (String response) -> handleResendResponse(response),
                                                        (VolleyError error) -> handleResendError(url, error))
        {
            @Override
            public Map<String, String> getParams()
            {
                Map<String,String> params = new HashMap<>();
                // The email is read when Volley builds the body, from the read-only field left
                // after sign-up.
                params.put("email", emailField.getText().toString());
                params.put("scope", "resend");
                return params;
            }
        };

        // Same single-attempt, 5000 ms policy as registration.
        resendRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(resendRequest);
    }

    /**
     * Change property of [EditText].
     *
     * @param colorID : Color id of the color resource.
     * @param editTextField : [EditText] to know what you want to change.
     */
    public final void setEditTextColor(int colorID, EditText editTextField)
    {
        // A null field is ignored instead of throwing.
        if (editTextField == null) return;

        // mutate gives this field its own drawable state, so the color filter does not tint other
        // views that share the same background resource.
        Drawable background = editTextField.getBackground().mutate();
        // SRC_ATOP tints the background with the given colour while keeping its shape; the text
        // gets the same colour.
        background.setColorFilter(getResources().getColor(colorID), PorterDuff.Mode.SRC_ATOP);
        editTextField.setTextColor(getResources().getColor(colorID));
    }

    /**
     * Change property of [TextView].
     *
     * @param colorID : Color id of the color resource.
     * @param tipsField : [TextView] to know what you want to change
     */
    public final void setTextColor(int colorID, TextView tipsField)
    {
        // A null view is ignored, as in setEditTextColor.
        if (tipsField == null) return;

        tipsField.setTextColor(getResources().getColor(colorID));
    }

    /**
     * Change content of [TextView].
     *
     * @param stringID : String id of string resource.
     * @param tipsField : [TextView] to know what you want to change
     */
    public final void setTextResource(int stringID, TextView tipsField)
    {
        if (tipsField == null) return;

        // getText keeps any styling stored in the string resource, which getString would drop.
        tipsField.setText(getResources().getText(stringID));
    }

    /**
     * Handle the response of register request.
     *
     * @param response : Response fetched back.
     */
    private void handleRegisterResponse(String response)
    {
        // The raw reply is logged at debug level.
        Log.d(TAG, "get response: " + response);

        // Success is a plain substring test for "result":true with no space; any other body, such
        // as one with a space after the colon, counts as failure and is shown as email used.
        boolean isSuccess = response.contains("\"result\":true");

        //
        //  Publish a state.
        //
        RegisterModel.getInstance().buttonResponse(isSuccess ? "register_succeed" : "email_used");
    }

    /**
     * Handle the error response returned from request.
     *
     * @param error : Error response returned by the request.
     */
    private void handleRegisterError(VolleyError error)
    {
        Log.d(TAG, "request error");

        error.printStackTrace();

        // Every register error, whatever its cause, maps to the single failure state.
        RegisterModel.getInstance().buttonResponse("register_failure");
    }

    /**
     * Handle the response of resend request.
     *
     * @param response : Response fetched back.
     */
    private void handleResendResponse(String response)
    {
        Log.d(TAG, "get response: " + response);

        // Only a body of exactly "1" counts as success; anything else, including "1" with a
        // trailing newline, is a failure.
        boolean isSuccess = response.equals("1");
        String responseString = (isSuccess) ? "resend_succeed" : "resend_failure";

        //
        //  Publish a state.
        //
        Observable.just(responseString).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Handle the error response returned from request.
     *
     * @param url : request url
     * @param error : Error response returned by the request
     */
    private void handleResendError(String url, VolleyError error)
    {
        Log.d(TAG, "request " + url + " error");

        error.printStackTrace();

        // Unlike a non-"1" reply, a network error is reported through the model.
        RegisterModel.getInstance().buttonResponse("resend_failure");
    }
}
