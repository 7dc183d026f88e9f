/*
 * Walks the app once under Robolectric, from the launcher through sign-in, the device pages, the
 * side menu, four of its pages and a camera's live view, saving a PNG of each screen. StandInRule
 * runs first, then Screens opens activities and follows the one each tap starts. The count field
 * numbers the images in the order screen is called, so reordering those calls renames the files.
 */
package tw.com.galmevel.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.galmevel.view.DataTest.await;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import tw.com.galmevel.view.view.BasicCameraPreviewViewImpl;
import tw.com.galmevel.view.view.SideMenuView;

/**
 * The program's start (README): the stand-in server in process, then the app from its launcher,
 * signed in with the stand-in's account, through the screens the side menu reaches, then a
 * camera's live view from its tile. Each screen is drawn to target/screens/NN-name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {GLThreadShadow.class, GLViewShadow.class}, qualifiers = "w360dp-h640dp",
        instrumentedPackages = {"tw.com.galmevel.view.GLView"})
public class StartProgram {
    // Lower order is outer, so the server runs and the system properties are set before Screens
    // opens any activity.
    @Rule(order = 0)
    public StandInRule standIn = new StandInRule();

    @Rule(order = 1)
    public Screens screens = new Screens();

    private int count = 0;

    private void screen(Activity activity, String name) throws Exception {
        // Runs the main looper's pending work so posted layout and text updates land before the
        // view is drawn.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a view not yet laid out has zero size, and
        // createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // For the third call, with "devices", ++count gives 3 and the file is 03-devices.png.
        File file = new File(dir, String.format("%02d-%s.png", ++count, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
    }

    // Calls the activity's side-menu callback as a menu tap would, then hands back the activity
    // that call started.
    private Activity sideMenu(Activity main, String page) throws Exception {
        ((SideMenuView.SideMenuCallback) main).onPageSelected(page);
        return screens.follow(main);
    }

    @Test
    public void start() throws Exception {
        // Clears the stored user data and saves it, so the launcher starts signed out.
        UserData.log_out();
        UserData.save_user_data(ApplicationProvider.getApplicationContext());

        Activity login = screens.open(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        screen(login, "launcher");
        login.findViewById(R.id.login_signin).performClick();
        SigninActivity signin = (SigninActivity) screens.follow(login);
        ((EditText) signin.findViewById(R.id.email)).setText("demo@example.com");
        screen(signin, "sign-in");
        Screens.signIn(signin);

        DeviceViewActivity main = (DeviceViewActivity) screens.follow(signin);
        // Waits until the pager holds group pages, then sleeps to give the rest of the device
        // screen time to load before it is drawn.
        await(() -> main.pagerAdapter.getCount() > 0, "the group pages");
        Thread.sleep(1500);
        screen(main, "devices");
        main.drawerLayout.openDrawer(android.view.Gravity.LEFT, false);
        screen(main, "side-menu");
        main.drawerLayout.closeDrawer(android.view.Gravity.LEFT, false);
        for (String page : new String[] {"rule", "action", "timeline", "setting"}) {
            Activity next = sideMenu(main, page);
            Thread.sleep(1000);
            screen(next, page);
        }
        ((BasicCameraPreviewViewImpl) Screens.tile(main, "102")).thumbnailView.performClick();
        NewCameraViewActivity camera = (NewCameraViewActivity) screens.follow(main);
        // Waits for the fragment's videoStarted flag, so the image shows the live view.
        await(() -> camera.liveViewFragment.videoStarted, "the live view");
        screen(camera, "camera");
    }
}
