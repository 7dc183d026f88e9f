package tw.com.galmevel.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens screens as the system would, follows the ones they start, and closes them all after the
 * test (give it a higher rule order than StandInRule, so the screens close before the stand-in).
 */
public class Screens extends ExternalResource {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    public <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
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

    @Override
    protected void after() {
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
    }
}
