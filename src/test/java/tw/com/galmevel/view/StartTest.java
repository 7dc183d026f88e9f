package tw.com.galmevel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.galmevel.view.DataTest.await;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import tw.com.galmevel.view.activity.ForgetPasswordActivity;
import tw.com.galmevel.view.activity.RegisterActivity;

/**
 * The program from its launcher: sign-in, registration, password reset and the smart-daily link,
 * against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GLThreadShadow.class, GLViewShadow.class}, qualifiers = "w360dp-h1200dp",
        instrumentedPackages = {"tw.com.galmevel.view.GLView"})
public class StartTest {
    // Outermost of the two rules, so the server and the seeded sign-in values exist before Screens
    // opens anything.
    @Rule(order = 0)
    public StandInRule standIn = new StandInRule();

    @Rule(order = 1)
    public Screens screens = new Screens();


    // Runs after both rules' before steps, so it undoes the sign-in StandInRule sets up and each
    // test starts from the launcher signed out.
    @Before
    public void signedOut() {
        UserData.log_out();
        UserData.save_user_data(ApplicationProvider.getApplicationContext());
    }

    static String latestDialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives an empty string when there is no dialog, the latest one is dismissed, or it has no
        // android.R.id.message view, so await can poll it before any dialog shows.
        if (dialog == null || !dialog.isShowing()) return "";
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void signsInFromTheLauncherAndIsRefusedAWrongPassword() throws Exception {
        Activity login = screens.open(LoginActivity.class, new Intent());
        login.findViewById(R.id.login_signin).performClick();
        SigninActivity signin = (SigninActivity) screens.follow(login);

        ((EditText) signin.findViewById(R.id.email)).setText("demo@example.com");
        ((EditText) signin.findViewById(R.id.password)).setText("wrong");
        signin.findViewById(R.id.signin_btn).performClick();
        String refused = signin.getString(R.string.LoginFailed);
        // The refusal arrives asynchronously, so await polls until the latest dialog shows the
        // LoginFailed text.
        await(() -> latestDialogText().equals(refused), "the refusal");
        assertEquals("", UserData.get_api_key());

        ShadowDialog.getLatestDialog().dismiss();
        Screens.signIn(signin);

        Activity main = screens.follow(signin);
        assertTrue(main instanceof DeviceViewActivity);
        assertFalse(UserData.get_api_key().isEmpty());
        assertEquals("1", UserData.get_user_data().optString("keyholder"));
    }

    @Test
    public void registersANewAddressAndIsRefusedAUsedOne() throws Exception {
        Activity login = screens.open(LoginActivity.class, new Intent());
        login.findViewById(R.id.login_register).performClick();
        RegisterActivity register = (RegisterActivity) screens.follow(login);
        TextView tips = register.findViewById(R.id.email_tips);

        register("demo@example.com", register);
        await(() -> tips.getText().toString().equals(register.getString(R.string.email_used)), "the used address refused");

        // Read from the title, which only success sets: typing posts an e-mail tip update through an
        // io thread, and one that lands after the server's answer blanks the tips.
        TextView title = register.findViewById(R.id.register_title);
        register("new@example.com", register);
        await(() -> title.getText().toString().equals(register.getString(R.string.account_verification)), "the registration");
        assertTrue(standIn.server.state().account("new@example.com") != null);
    }

    /** Types, then taps Done once the screen has enabled it, as a user can only tap it then. */
    private static void register(String email, RegisterActivity register) throws Exception {
        ((EditText) register.findViewById(R.id.email)).setText(email);
        ((EditText) register.findViewById(R.id.password)).setText("Secret123");
        ((EditText) register.findViewById(R.id.confirm_password)).setText("Secret123");
        await(() -> register.findViewById(R.id.done).isEnabled(), "Done to be enabled");
        register.findViewById(R.id.done).performClick();
    }

    @Test
    public void requestsAPasswordReset() throws Exception {
        Activity login = screens.open(LoginActivity.class, new Intent());
        login.findViewById(R.id.login_signin).performClick();
        Activity signin = screens.follow(login);
        signin.findViewById(R.id.forget_password).performClick();
        ForgetPasswordActivity forget = (ForgetPasswordActivity) screens.follow(signin);

        ((EditText) forget.findViewById(R.id.forget_password_email)).setText("demo@example.com");
        forget.findViewById(R.id.forget_password_send).performClick();
        TextView tips = forget.findViewById(R.id.forget_password_tips);
        // The reset is reported in the tips view, not a dialog, so await polls that view's text.
        await(() -> tips.getText().toString().equals(forget.getString(R.string.reset_password_success)), "the reset");
    }

    @Test
    public void theSmartDailyLinkAsksForSignInThenComesBack() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("galmevel://smart_daily?camera_id=102&event_id=c102-1&offset=0"));
        Activity daily = screens.open(SmartDailyActivity.class, link);
        // Signed out, the smart-daily screen starts the launcher, which records
        // SmartDailyActivity's class name as where to go after sign-in.
        LoginActivity login = (LoginActivity) screens.follow(daily);
        assertEquals(SmartDailyActivity.class.getName(), login.activityAfterLogin);

        login.findViewById(R.id.login_signin).performClick();
        SigninActivity signin = (SigninActivity) screens.follow(login);
        Screens.signIn(signin);
        // After sign-in, the next activity started is the smart-daily screen rather than the
        // device list.
        assertEquals(SmartDailyActivity.class.getName(), shadowOf(signin).getNextStartedActivity().getComponent().getClassName());

        // Signed in, the link plays without asking again.
        SmartDailyActivity again = screens.open(SmartDailyActivity.class, link);
        await(() -> again.playing, "the clip to play");
        // Drains every activity the screen started and checks none is the launcher; an intent with
        // no component is allowed.
        for (Intent next; (next = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertTrue(next.getComponent() == null || !next.getComponent().getClassName().equals(LoginActivity.class.getName()));
        }
    }

    @Test
    public void aClipThatEndedPlaysAgainFromThePlayButton() throws Exception {
        screens.signInFromLauncher();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("galmevel://smart_daily?camera_id=102&event_id=c102-1&offset=13"));
        SmartDailyActivity daily = screens.open(SmartDailyActivity.class, link);
        await(() -> daily.playing, "the clip to play");
        await(() -> !daily.playing, "the clip to end");
        // Counts the requests for this clip's archive so far; playing again must add at least one
        // more.
        long asked = standIn.server.state().requests().stream().filter(r -> r.contains("archive_id=c102-1")).count();
        daily.playPauseButton.performClick();
        await(() -> standIn.server.state().requests().stream().filter(r -> r.contains("archive_id=c102-1")).count() > asked, "the clip again");
    }
}
