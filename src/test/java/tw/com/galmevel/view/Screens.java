package tw.com.galmevel.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.squareup.picasso.PicassoProvider;

import tw.com.galmevel.view.fragment.GroupViewFragmentImpl;
import tw.com.galmevel.view.websocket.WebsocketMgr;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Opens screens as the system would, follows the ones they start, and closes them all after the
 * test (give it a higher rule order than StandInRule, so the screens close before the stand-in).
 * Before the test it starts Picasso's provider as the app's start does; after it, it also drops the
 * notify-center connection a sign-in makes.
 */
public class Screens extends ExternalResource {
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final TimeZone timeZone = TimeZone.getDefault();

    /**
     * Puts the device's clock at about noon (a time zone chosen for the current hour), so the
     * seeded events of the last few hours fall on today whenever the test runs; after() restores it.
     */
    public static void localNoon() {
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
    }

    public <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Makes the screen anew, as the system does after a change or a restore, saved state and all. */
    public Activity recreate(Activity screen) {
        for (ActivityController<?> controller : opened) {
            if (controller.get() == screen) return controller.recreate().get();
        }
        throw new IllegalArgumentException("not opened here: " + screen);
    }

    /** Opens the screen the given one starts next, once it has started one. */
    public Activity follow(Activity from) throws Exception {
        DataTest.await(() -> shadowOf(from).peekNextStartedActivity() != null, "a screen started from " + from);
        Intent next = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return open(type, next);
    }

    /** Signs in on the sign-in screen with the stand-in's account and answers its permission request. */
    public static void signIn(SigninActivity signin) throws Exception {
        ((EditText) signin.findViewById(R.id.email)).setText("demo@example.com");
        ((EditText) signin.findViewById(R.id.password)).setText("demo1234");
        signin.findViewById(R.id.signin_btn).performClick();
        DataTest.await(() -> shadowOf(signin).getLastRequestedPermission() != null, "the permission request");
        String[] asked = shadowOf(signin).getLastRequestedPermission().requestedPermissions;
        signin.onRequestPermissionsResult(123, asked, new int[asked.length]);
    }

    /** Signs out, opens the launcher and signs in with the stand-in's account: the main screen. */
    public DeviceViewActivity signInFromLauncher() throws Exception {
        UserData.log_out();
        UserData.save_user_data(ApplicationProvider.getApplicationContext());
        Activity login = open(LoginActivity.class, new Intent());
        login.findViewById(R.id.login_signin).performClick();
        SigninActivity signin = (SigninActivity) follow(login);
        signIn(signin);
        return (DeviceViewActivity) follow(signin);
    }

    /** The main screen's current group page. */
    public static GroupViewFragmentImpl page(DeviceViewActivity main) {
        return (GroupViewFragmentImpl) main.getFragmentAt(main.viewPager.getCurrentItem());
    }

    /** The tile of a device on the main screen's current page, once it is there. */
    public static View tile(DeviceViewActivity main, String deviceId) throws Exception {
        DataTest.await(() -> page(main) != null && page(main).getDeviceViewById(deviceId) != null, "the tile of " + deviceId);
        return page(main).getDeviceViewById(deviceId);
    }

    /**
     * Swipes to a page and stays there until the screen takes it as the chosen one (1.5 s); a group
     * reload before that returns to the last chosen page, so the swipe is made again.
     */
    public static void swipeTo(DeviceViewActivity main, int page) throws Exception {
        DataTest.await(() -> {
            if (main.viewPager.getCurrentItem() != page) main.viewPager.setCurrentItem(page);
            return main.initial_page_index == page;
        }, "page " + page + " to settle");
    }

    /** Hands Picasso the app, as the manifest's PicassoProvider does when the app starts. */
    @Override
    protected void before() {
        Robolectric.setupContentProvider(PicassoProvider.class, "tw.com.galmevel.view.com.squareup.picasso");
    }

    /** A touch down and up on the view, for rows that act on touch rather than on a click. */
    public static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The view and every view below it. */
    public static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    /** The texts of the shown text views below root, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View v : views(root)) {
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    /** The first text field below root, or null. */
    public static EditText findEditText(View root) {
        for (View v : views(root)) if (v instanceof EditText) return (EditText) v;
        return null;
    }

    @Override
    protected void after() {
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        WebsocketMgr.getInstance().disconnect();
        TimeZone.setDefault(timeZone);
    }
}
