package tw.com.galmevel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import tw.com.galmevel.view.callback.PasscodeChangedCallback;
import tw.com.galmevel.view.fragment.SchedulePasscodeFragment;
import tw.com.galmevel.view.util.PasscodeUtil;
import tw.com.galmevel.view.viewmodel.AddPasscodeViewModel;
import tw.com.galmevel.view.viewmodel.GroupViewModel;

/**
 * The native passcode editor's schedule page, given the arguments AddPasscodeViewModel prepares
 * for it. Nothing in the app starts this editor (the lock screen opens the React Native ones), so
 * a bare activity stands for its host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PasscodeEditorTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    private ActivityController<Host> controller;

    public static class Host extends AppCompatActivity implements PasscodeChangedCallback {
        final List<JSONObject> changes = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCodeChanged(JSONObject passcode) {
            changes.add(passcode);
        }
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void aRecurringPasscodeGetsSaturdayAddedOnItsSchedulePage() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        GroupViewModel groups = new GroupViewModel(app);
        groups.refreshGroupData(true);
        DataTest.await(() -> groups.getGroupData().getValue() != null && groups.getGroupData().getValue().length() > 0, "the groups");

        Bundle args = new Bundle();
        args.putBoolean("is_add_passcode", false);
        args.putString("device_id", "401");
        args.putString("code_id", "b2c3d4");
        AddPasscodeViewModel editor = new AddPasscodeViewModel(app, args);
        DataTest.await(() -> Boolean.TRUE.equals(editor.allInitDataReady().getValue()), "the passcode, the lock's status and the groups");
        assertEquals(0, (int) editor.getFragmentIndex().getValue());

        controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        SchedulePasscodeFragment page = new SchedulePasscodeFragment();
        page.setArguments(editor.getSwitchFragmentBundleData().getValue());
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        assertEquals(host.getString(R.string.optional), page.endTimeView.getText().toString());

        page.saturdayView.performClick();
        JSONObject saved = editor.generateCodeData(page);
        String recurring = saved.getString("recurring");
        assertTrue(recurring, recurring.endsWith(":28800-64800:123456"));
        assertEquals("true", saved.getString("endless"));
        assertEquals("5678", saved.getString("code"));
        assertTrue(PasscodeUtil.validatePasscode(host, saved, editor.getCodeList(), editor.getMasterCode()));
        assertTrue(host.changes.size() > 0);
    }
}
