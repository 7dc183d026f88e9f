/*
 * Robolectric tests for the screens reached from the main screen's side menu, driven against the
 * StandInRule's server and checked against its recorded state. fromSideMenu opens the login
 * screen, follows it to the main screen because signedIn stored user data, taps a menu row and
 * follows the screen that row starts. Each test then works that screen's controls and waits with
 * await, either for the server state (read by ruleStatus and notification) to change or for the
 * intents the screen starts. The started intents are collected one at a time through
 * getNextStartedActivity, so each test reads them in the order its clicks started them.
 */
package tw.com.galmevel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.galmevel.view.DataTest.await;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import tw.com.galmevel.view.activity.TimelineActivity;

/**
 * The pages the main screen's side menu opens: rules, actions, timeline and settings, against the
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GLThreadShadow.class, GLViewShadow.class}, qualifiers = "w360dp-h1200dp",
        instrumentedPackages = {"tw.com.galmevel.view.GLView"})
public class SideMenuPagesTest {
    // Order 0 keeps this rule outside Screens, so its server is still running while the screens
    // are closed.
    @Rule(order = 0)
    public StandInRule standIn = new StandInRule();

    @Rule(order = 1)
    public Screens screens = new Screens();


    // Storing the user data before each test lets the login screen go straight to the main screen,
    // which fromSideMenu and the group-menu test rely on.
    @Before
    public void signedIn() {
        UserData.save_user_data(ApplicationProvider.getApplicationContext());
    }

    /** The main screen as the launcher opens it with a stored key, then a side menu row tapped. */
    Activity fromSideMenu(int row) throws Exception {
        Activity login = screens.open(LoginActivity.class, new Intent());
        Activity main = screens.follow(login);
        View view = main.findViewById(row);
        // The gear answers a click, while the other menu rows act on touch only, so they get a
        // down and an up event instead.
        if (row == R.id.gear) {
            view.performClick();
        } else {
            Screens.touch(view);
        }
        // The started screen is opened and returned uncast, and each test casts it to the screen
        // it expects.
        return screens.follow(main);
    }

    @Test
    public void theRulesListTurnsARuleGroupOff() throws Exception {
        RuleActivity rules = (RuleActivity) fromSideMenu(R.id.rules_row);
        ViewGroup list = rules.findViewById(R.id.rules);
        List<View> toggles = new ArrayList<>();
        // The toggles are gathered again on each poll, because the cards appear asynchronously,
        // and the list is cleared first so that no view is counted twice.
        await(() -> {
            toggles.clear();
            for (View v : Screens.views(list)) if (shadowOf(v).getOnClickListener() instanceof RuleActivity.RuleToggleClickListener) toggles.add(v);
            return !toggles.isEmpty();
        }, "the rule cards");
        // The group id comes from the first toggle's own listener, so the status checked on the
        // server belongs to the card that was clicked.
        String groupId = ((RuleActivity.RuleToggleClickListener) shadowOf(toggles.get(0)).getOnClickListener()).ruleData.getString("group_id");
        // Waiting for the status to differ from the value before the click works whether the group
        // starts on or off.
        String before = ruleStatus(groupId);
        toggles.get(0).performClick();
        await(() -> !ruleStatus(groupId).equals(before), "the group's status to change on the server");
        shadowOf(rules).clickMenuItem(R.id.menu_action_add);
        assertEquals(AddRuleActivity.class.getName(), shadowOf(rules).getNextStartedActivity().getComponent().getClassName());

        // the side menu's group list leads back to the main screen on that group's page
        ((ViewGroup) rules.findViewById(R.id.items)).getChildAt(1).performClick();
        Intent page = shadowOf(rules).getNextStartedActivity();
        assertEquals(DeviceViewActivity.class.getName(), page.getComponent().getClassName());
        // The side menu's group row at child index 1 must lead to the main screen with group_index
        // 1, and -1 here means the extra is missing.
        assertEquals(1, page.getIntExtra("group_index", -1));
    }

    @Test
    public void aTwoActionRuleIsDeletedFromItsDetails() throws Exception {
        RuleActivity rules = (RuleActivity) fromSideMenu(R.id.rules_row);
        List<View> cards = new ArrayList<>();
        await(() -> {
            cards.clear();
            cards.addAll(Screens.views(rules.findViewById(R.id.rules)));
            // Only views whose click listener edits the rule of group "1" are kept.
            cards.removeIf(v -> !(shadowOf(v).getOnClickListener() instanceof RuleActivity.RuleEditClickListener
                    && ((RuleActivity.RuleEditClickListener) shadowOf(v).getOnClickListener()).groupId.equals("1")));
            return !cards.isEmpty();
        }, "the rule's card");
        cards.get(0).performClick();
        EditRuleActivity details = (EditRuleActivity) screens.follow(rules);
        shadowOf(details).clickMenuItem(R.id.menu_action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(details::isFinishing, "the delete");
        // ruleStatus returns "" when no rule has the group id, so this checks that the rule is
        // gone from the server.
        assertEquals("", ruleStatus("1"));
        // The details screen's result code and data are handed back to the rules screen by hand,
        // so that it reloads and drops the card.
        shadowOf(rules).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        await(() -> !Screens.texts(rules.findViewById(R.id.rules)).contains("Door opens: notify and record"), "the card gone");
    }

    // Returns the status of the first rule with the given group id, or "" if there is none.
    private String ruleStatus(String groupId) {
        for (com.google.gson.JsonElement e : standIn.server.state().rules()) {
            JsonObject rule = e.getAsJsonObject();
            if (rule.get("group_id").getAsString().equals(groupId)) return rule.get("status").getAsString();
        }
        return "";
    }

    @Test
    public void theActionsListRunsAnAction() throws Exception {
        ActionActivity actions = (ActionActivity) fromSideMenu(R.id.actions_row);
        await(() -> Screens.texts(actions.findViewById(R.id.actions)).contains("Leave home"), "the action rows");
        for (View v : Screens.views(actions.findViewById(R.id.actions))) {
            if (shadowOf(v).getOnClickListener() instanceof ActionActivity.PlayButtonListener) {
                v.performClick();
                // Only the first play button is clicked.
                break;
            }
        }
        // The only check that the action ran is the request the server saw for that path.
        await(() -> standIn.requested("rules/press"), "the action to run");
        shadowOf(actions).clickMenuItem(R.id.menu_action_add);
        assertEquals(EditActionDetailActivity.class.getName(), shadowOf(actions).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTimelineShowsEventsAndPlaysAClipFromItsJump() throws Exception {
        TimelineActivity timeline = (TimelineActivity) fromSideMenu(R.id.timeline_row);
        // The view holder at position 2 must be laid out as well, since both rows 1 and 2 are read
        // below.
        await(() -> timeline.adapter.getItemCount() > 2 && timeline.list.findViewHolderForAdapterPosition(2) != null, "the events");
        View row = timeline.list.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(Screens.texts(row).toString(), Screens.texts(row).toString().contains("Motion detected at Front Door Cam"));

        // the coming passcode in the header; a rule's event opens its rule and plays its clip from its jump
        await(() -> Screens.texts(timeline.list.findViewHolderForAdapterPosition(0).itemView).toString().contains("Guest"), "the upcoming events");
        // The click waits for the loaded rule list, since the rule screen it starts must carry
        // rule id 1 in its rule_data.
        await(() -> doUpdateRuleListThread.rules.length() > 0, "the rules");
        // Every view in row 2 with a click listener is clicked, so several screens may be started
        // at once.
        for (View v : Screens.views(timeline.list.findViewHolderForAdapterPosition(2).itemView)) if (v.hasOnClickListeners()) v.performClick();
        Intent next, rule = null, video = null;
        // All started intents are drained, and the last one of each of the two screen classes is
        // kept.
        while ((next = shadowOf(timeline).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(EditRuleActivity.class.getName())) rule = next;
            if (next.getComponent().getClassName().equals(VideoViewActivity.class.getName())) video = next;
        }
        assertTrue(rule != null && rule.getStringExtra("rule_data").contains("\"id\":\"1\""));
        VideoViewActivity player = screens.open(VideoViewActivity.class, video);
        // the clip is 30 s long and starts 25 s in: from its start it would not get there in the wait
        await(() -> player.elapsedTimeView.getText().toString().compareTo("00:25") >= 0, "the clip from 00:25");
        assertTrue(standIn.requested("archive_id=c101-1"));
    }

    private JsonObject notification() {
        return standIn.server.state().account("demo@example.com").getAsJsonObject("notification");
    }

    @Test
    public void theSettingsSwitchNotificationsAndLocationAndSignOut() throws Exception {
        // The token is set before the settings screen opens, so switching push on sends exactly
        // this one token.
        UserData.set_current_gcm_token("fcm-token-1");
        SettingViewActivity settings = (SettingViewActivity) fromSideMenu(R.id.gear);
        CompoundButton notifications = settings.findViewById(R.id.setting_notification);
        notifications.setChecked(true);
        await(() -> notification().getAsJsonArray("tokens").toString().equals("[\"fcm-token-1\"]"), "push to be on");
        notifications.setChecked(false);
        await(() -> notification().getAsJsonArray("tokens").size() == 0, "push to be off");

        // The permission is granted first, so switching location on starts the service without a
        // permission request.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((CompoundButton) settings.findViewById(R.id.setting_gps)).setChecked(true);
        // Idling the main looper runs the work posted by the switch before the started service is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(LocationService.class.getName(), shadowOf(settings.getApplication()).getNextStartedService().getComponent().getClassName());
        ((CompoundButton) settings.findViewById(R.id.setting_gps)).setChecked(false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(LocationService.class.getName(), shadowOf(settings.getApplication()).getNextStoppedService().getComponent().getClassName());

        settings.findViewById(R.id.setting_change_password).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.setting_edit_groups).performClick();
        assertEquals(EditGroupActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.setting_sign_out).performClick();
        await(() -> settings.isFinishing(), "the sign-out");
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Loading the stored user data again shows that sign-out cleared the API key.
        UserData.load_user_data(settings);
        assertEquals("", UserData.get_api_key());
    }

    @Test
    public void theGroupMenuOpensTheArmSettingsOfThePagesGroup() throws Exception {
        // The stored user data from signedIn makes the login screen start the main screen
        // directly.
        DeviceViewActivity main = (DeviceViewActivity) screens.follow(screens.open(LoginActivity.class, new Intent()));
        await(() -> main.pagerAdapter.getCount() > 0, "the group pages");
        // the user's data (keyholder) came back with the stored credentials: the group menu is there
        main.invalidateOptionsMenu();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(201) != null);
        shadowOf(main).clickMenuItem(201);
        Intent arm = shadowOf(main).getNextStartedActivity();
        assertEquals(ArmActivity.class.getName(), arm.getComponent().getClassName());
        // The arm screen must get the id of the group on page 0.
        assertEquals(main.groupAt(0).getString("id"), arm.getStringExtra("group_id"));
    }

    @Test
    public void anExpiredKeyAsksToSignInAgain() throws Exception {
        // The key_expired extra makes the settings screen show its expired-key message as soon as
        // it opens.
        Intent expired = new Intent(ApplicationProvider.getApplicationContext(), SettingViewActivity.class).putExtra("key_expired", true);
        SettingViewActivity settings = screens.open(SettingViewActivity.class, expired);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().equals(settings.getString(R.string.KeyExpired)));
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> settings.isFinishing(), "the sign-out");
        assertFalse(UserData.get_api_key().length() > 0);
    }

    @Test
    public void reusedTimelineRowsWithoutASnapshotShowOnlyTheirOwnEvent() throws Exception {
        // actions run elsewhere: events without a snapshot, enough for their rows to be reused on a scroll
        for (int i = 0; i < 30; i++) HttpClient.HTTPGet(GalmevelAPI.get_restful_api_url("rules/press") + "&group_id=4", 5000, 5000, "");
        // These 30 requests each add an event without a snapshot before the timeline is opened.
        TimelineActivity timeline = (TimelineActivity) fromSideMenu(R.id.timeline_row);
        await(() -> timeline.adapter.getItemCount() > 30 && timeline.list.getChildCount() > 5, "the events");
        // Four scrolls of 250 px move enough rows off screen for their views to be reused and
        // bound again.
        for (int scroll = 0; scroll < 4; scroll++) timeline.list.scrollBy(0, 250);
        List<Integer> bells = new ArrayList<>();
        // Child 0 is skipped, and only the rows after it are checked.
        for (int i = 1; i < timeline.list.getChildCount(); i++) {
            List<String> shown = Screens.texts(timeline.list.getChildAt(i));
            // A reused row that kept its old event's text would show two " pressed" texts, so more
            // than one fails.
            assertTrue(shown.toString(), shown.stream().filter(t -> t.endsWith(" pressed")).count() <= 1);
            for (View v : Screens.views(timeline.list.getChildAt(i))) {
                if (!(v instanceof android.widget.ImageView) || ((android.widget.ImageView) v).getDrawable() == null) continue;
                int icon = shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId();
                // The bell is found by the drawable resource it was created from, whether
                // notifications are on or off.
                if (icon == R.drawable.icon_timeline_notify || icon == R.drawable.icon_timeline_nonotify) bells.add(v.getLeft());
            }
        }
        // each row's notification bell sits at its description's right, inside the row
        assertFalse(bells.isEmpty());
        // A left offset above 0 places each bell past the left edge of its parent.
        assertTrue(bells.toString(), bells.stream().allMatch(left -> left > 0));
    }

    // The new password is typed twice, so a failure can come only from the old password.
    private static void changePassword(ChangePasswordActivity screen, String old) {
        ((android.widget.EditText) screen.findViewById(R.id.old_password)).setText(old);
        ((android.widget.EditText) screen.findViewById(R.id.new_password)).setText("newpass99");
        ((android.widget.EditText) screen.findViewById(R.id.repeat_new_password)).setText("newpass99");
        screen.findViewById(R.id.done).performClick();
    }

    @Test
    public void theSettingsChangeThePasswordOnceTheCurrentOneIsRight() throws Exception {
        SettingViewActivity settings = (SettingViewActivity) fromSideMenu(R.id.gear);
        settings.findViewById(R.id.setting_change_password).performClick();
        ChangePasswordActivity screen = (ChangePasswordActivity) screens.follow(settings);
        changePassword(screen, "wrong");
        // A wrong old password must produce an alert with the server's message, and the screen
        // must stay open.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog, "the answer");
        assertEquals("The old password is incorrect.", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(screen.isFinishing());

        // The password used at sign-in is accepted, so the new one is saved both on the server and
        // in UserData.
        changePassword(screen, "demo1234");
        await(screen::isFinishing, "the screen to close");
        assertTrue(standIn.server.state().snapshot().toString().contains("\"newpass99\""));
        assertEquals("newpass99", UserData.get_password());
    }

    // Finds a group's row by the name stored in its tag, and returns null when no row has that
    // name, which is how the deletion is detected.
    private static android.widget.RelativeLayout row(EditGroupActivity screen, String name) {
        for (View row : screen.groupViews) if (name.equals(row.getTag(R.id.GROUP_NAME_KEY))) return (android.widget.RelativeLayout) row;
        return null;
    }

    private static void answerYes() {
        // Idling after the confirmation runs the work the dialog posts before the test goes on to
        // wait.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theSettingsEditGroupsCreatesRenamesAndDeletesAGroup() throws Exception {
        SettingViewActivity settings = (SettingViewActivity) fromSideMenu(R.id.gear);
        settings.findViewById(R.id.setting_edit_groups).performClick();
        EditGroupActivity screen = (EditGroupActivity) screens.follow(settings);
        ((ViewGroup) screen.findViewById(100)).getChildAt(0).performClick();
        // The new group's name is typed into the first text field of the dialog that was just
        // opened.
        Screens.findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Attic");
        answerYes();
        await(() -> row(screen, "Attic") != null, "the new group's row");
        assertTrue(standIn.server.state().groups().toString().contains("\"Attic\""));

        // Child 2 is clicked both before and after the name in child 1 is changed, and the rename
        // is then confirmed.
        row(screen, "Attic").getChildAt(2).performClick();
        ((android.widget.EditText) row(screen, "Attic").getChildAt(1)).setText("Loft");
        row(screen, "Attic").getChildAt(2).performClick();
        answerYes();
        await(() -> row(screen, "Loft") != null, "the renamed row");
        assertTrue(standIn.server.state().groups().toString().contains("\"Loft\""));

        row(screen, "Loft").getChildAt(2).performClick();
        // After child 2 is clicked, child 0 deletes the group once the deletion is confirmed.
        row(screen, "Loft").getChildAt(0).performClick();
        answerYes();
        await(() -> row(screen, "Loft") == null, "the deleted row");
        assertFalse(standIn.server.state().groups().toString().contains("\"Loft\""));
    }
}
