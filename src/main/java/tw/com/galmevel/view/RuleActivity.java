/*
 * Shows the user's trigger-to-action rules as tiles in Recently added, My rules and System rules
 * sections, and lets the user toggle, edit and add them. Rule data arrives through update(), which
 * the rule-list and network observables call; it filters the list and posts it to messageHandler,
 * which swaps the shared rules array under lock and calls rebuildRuleList. rebuildRuleList splits
 * the rules with the get*Rules filters, and addRuleSection draws one tile per group, starting
 * background threads for icons and status changes whose results come back through handlers on the
 * UI thread. onCreate creates messageHandler before it registers observers or calls reloadRules,
 * because every one of those paths posts to it.
 */
package tw.com.galmevel.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

import tw.com.galmevel.view.activity.DrawerActivity;
import tw.com.galmevel.view.activity.TimelineActivity;
import tw.com.galmevel.view.fragment.AddGroupDialogFragment;
import tw.com.galmevel.view.view.SideMenuView;
import tw.com.galmevel.view.view.SimpleNavigationBar;

/**
 * Activity to show all the rules and do management
 */
public class RuleActivity extends DrawerActivity implements Observer, AddGroupDialogFragment.OnClickAddGroupListener,
        SideMenuView.SideMenuCallback {

    // debug log tag
    public final String logTag = "Rules";

    // message handler
    public Handler messageHandler = null;
    /**
     * Message codes for messageHandler; background threads and observer callbacks post these so
     * that every view change runs in handleMessage on the thread that created the handler.
     */
    public final int msgShowProgress = 0;
    public final int msgUpdateRules = 1;
    public final int msgSetImage = 2;
    public final int msgPreAddGroup = 3;
    public final int msgPostAddGroup = 4;
    public final int msgNoNetwork = 8;
    public final int msgInternetOk = 9;

    // activity request code
    public final int requestEditRule = 10;
    /**
     * Request codes checked in onActivityResult; as final ints with constant initializers they are
     * constant expressions, which is what lets them be used as switch case labels there.
     */
    public final int requestAddRule = 11;

    // rule status color
    public final int colorEnabled = Color.argb(255, 0, 165, 230);
    /**
     * Each tile picks from this pair by whether the rule's status is "1"; every trigger, arrow and
     * name cell uses the same pair, so a tile is one color.
     */
    public final int colorDisabled = Color.argb(255, 128, 128, 128);

    // device id keys
    public final String myDeviceIdKey = "MY_DEVICE_ID";
    public final String deletedDeviceIdKey = "DELETED_DEVICE_ID";

    // navigation bar
    public SimpleNavigationBar navigationBar;
    public DrawerLayout drawerLayout;

    // globals
    public JSONArray rules = new JSONArray();

    // group ids already shown in the list
    public ArrayList<String> shownGroupIds = new ArrayList<String>();

    // lock
    public ReentrantLock lock = new ReentrantLock();

    /**
     * redraw rule list info
     */
    public void rebuildRuleList() {
        // get ui
        ScrollView scroll = (ScrollView)findViewById(R.id.scroll);
        LinearLayout ruleList = (LinearLayout)findViewById(R.id.rules);

        // remove all views first
        for (int i = 0;i < ruleList.getChildCount();i++) {
            // Each child is cast to RelativeLayout; addRuleSection adds TextView titles and
            // LinearLayout tiles here, so a child that is not a RelativeLayout throws
            // ClassCastException, which is printed and the loop moves on.
            try {
                RelativeLayout child = ((RelativeLayout)ruleList.getChildAt(i));
                child.removeAllViews();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        // Detaching every child makes each rebuild start from an empty list, and shownGroupIds is
        // then cleared so each group can get a tile again in this pass.
        ruleList.removeAllViews();

        // clear group ids
        shownGroupIds.clear();

        // get rules
        JSONArray recently = getRecentlyAddedRules();
        // The three filters do not overlap: recently added ids go only to the first, and the other
        // two split the remaining valid rules on whether system is "1".
        JSONArray user = getUserRules();
        JSONArray system = getSystemRules();

        // add section, order: Recently added, My rules, System rules
        if (recently.length() > 0) {
            // A section is added only when it has rules; shownGroupIds persists across the three
            // calls, so a group already drawn in an earlier section gets no second tile in a later
            // one.
            addRuleSection(ruleList, recently, getString(R.string.RecentlyAdded));
        }
        if (user.length() > 0) {
            addRuleSection(ruleList, user, getString(R.string.Rule));
        }
        if (system.length() > 0) {
            addRuleSection(ruleList, system, getString(R.string.SystemRule));
        }

        // if list is empty, hide
        if (recently.length() == 0 && user.length() == 0 && system.length() == 0) {
            // With all three lists empty, both the scroll view and the list are hidden instead of
            // leaving an empty area.
            ruleList.setVisibility(View.GONE);
            scroll.setVisibility(View.GONE);
        } else {
            ruleList.setVisibility(View.VISIBLE);
            scroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * check if rule is added recently
     * @param ruleId
     * @return true if we should show rule in recently added
     */
    public boolean isRecentlyAdded(String ruleId) {
        // A plain contains check on UserData.recently_added_rule_id, so the ids have to match
        // exactly, case included.
        if (UserData.recently_added_rule_id.contains(ruleId)) {
            return true;
        }
        return false;
    }

    /**
     * get user rules
     * @return valid json array
     */
    public JSONArray getUserRules() {
        JSONArray retval = new JSONArray();

        // loop and check
        lock.lock();
        // The lock keeps the rules array from being swapped mid-loop. A rule is kept only when it
        // is not recently added, system is not "1" and valid is "1"; a rule missing system, valid
        // or id throws JSONException and is skipped.
        for (int i = 0;i < rules.length();i++) {
            try {
                JSONObject rule = rules.getJSONObject(i);

                // get info
                String systemRule = rule.getString("system");
                String valid = rule.getString("valid");
                if (isRecentlyAdded(rule.getString("id"))) {
                    continue;
                }
                if (systemRule.equalsIgnoreCase("1")) {
                    continue;
                }
                if (valid.equalsIgnoreCase("1")) {
                    retval.put(rule);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        lock.unlock();

        return retval;
    }

    /**
     * get system rules
     * @return valid json array
     */
    public JSONArray getSystemRules() {
        JSONArray retval = new JSONArray();

        // loop and check
        lock.lock();
        // Same walk as getUserRules but keeps the other half: rules whose system and valid are
        // both "1", again leaving out recently added ids and skipping rules with missing fields.
        for (int i = 0;i < rules.length();i++) {
            try {
                JSONObject rule = rules.getJSONObject(i);

                // get info
                String systemRule = rule.getString("system");
                String valid = rule.getString("valid");
                if (isRecentlyAdded(rule.getString("id"))) {
                    continue;
                }
                if (systemRule.equalsIgnoreCase("1")) {
                    if (valid.equalsIgnoreCase("1")) {
                        retval.put(rule);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        lock.unlock();

        return retval;
    }

    /**
     * get recently added rules from current data
     * @return
     */
    public JSONArray getRecentlyAddedRules() {
        JSONArray retval = new JSONArray();

        // loop and check
        lock.lock();
        // Unlike the other two filters this one ignores system, so a recently added system rule
        // shows under Recently added, where the switch is not hidden. Reading group_id throws when
        // it is missing, so such a rule is skipped here as well.
        for (int i = 0;i < rules.length();i++) {
            try {
                JSONObject rule = rules.getJSONObject(i);

                // get info
                String valid = rule.getString("valid");
                String groupId = rule.getString("group_id");
                if (valid.equalsIgnoreCase("1") && isRecentlyAdded(rule.getString("id"))) {
                    retval.put(rule);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        lock.unlock();

        return retval;
    }

    /**
     * get all rules that are of the same group id
     * @param groupId
     * @return valid json array
     */
    public JSONArray getRulesInGroup(String groupId) {
        JSONArray retval = new JSONArray();

        // loop and check
        lock.lock();
        for (int i = 0;i < rules.length();i++) {
            try {
                JSONObject rule = rules.getJSONObject(i);

                // get info
                if (rule.getString("group_id").equalsIgnoreCase(groupId)) {
                    retval.put(rule);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        lock.unlock();

        return retval;
    }

    /**
     * reload my rule list data
     */
    public void reloadRules() {
        // check is progress bar is on
        try {
            // While the progress bar shows, a reload is taken to be running and the call returns,
            // so repeated activity results do not start overlapping fetches; if the check itself
            // throws, the reload goes ahead.
            if (isProgressBarShowing()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // show progress and kick get my rule thread
        messageHandler.sendEmptyMessage(msgShowProgress);
        // The progress bar is hidden again only when update() posts msgUpdateRules with the
        // fetched list.
        doUpdateRuleListThread.fire_update();
    }

    /**
     * add rule section
     * @param holder holder layout to add
     * @param ruleList rules
     * @param sectionTitle title to display
     */
    public void addRuleSection(LinearLayout holder, JSONArray ruleList, String sectionTitle) {
        // get screen size
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int phone_width = metrics.widthPixels;
        int phone_height = metrics.heightPixels;
        int col = 1;

        // width and height
        int phone_wh = 20;
        // Tiles are one per row and span the screen width less 20 pixels; a 1080-pixel-wide screen
        // gives fixed_width 1060.
        int fixed_width = (phone_width - phone_wh) / col;
        // A quarter of the screen height, used only for the section title: a 1920-pixel-high
        // screen gives 480, so the title is 96 pixels tall.
        int fixed_height = (phone_height / 4);
        int fixed_interval = Utility.GetDP(this, 24);
        // The icon row gets GetDP(114) less the name row's interval, so the icon row and name row
        // together are GetDP(114) high, and the tile height is that plus the rule-name row.
        int fixed_trig_height = Utility.GetDP(this, 114) - fixed_interval;
        int fixed_rule_height = Utility.GetDP(this, 62);

        // add section title
        TextView sectionTextView = new TextView(this);
        LinearLayout.LayoutParams sectionParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                (int)((double)fixed_height * 0.20));
        // Only sections after the first get a top margin, separating their title from the tiles
        // above.
        if (holder.getChildCount() != 0) {
            sectionParam.setMargins(0, Utility.GetDP(this, 8), 0, 0);
        }
        sectionTextView.setLayoutParams(sectionParam);
        sectionTextView.setBackgroundColor(Color.LTGRAY);
        // The count is the number of rules in the section, not of tiles; several rules in one
        // group make one tile, so the two can differ.
        sectionTextView.setText(String.format("%s (%d)", sectionTitle, ruleList.length()));
        sectionTextView.setTextSize(12);
        sectionTextView.setGravity(Gravity.CENTER_VERTICAL);
        sectionTextView.setPadding(Utility.GetDP(this, 8), 0, 0, 0);

        // add to holder
        holder.addView(sectionTextView);

        // create rule views
        for (int r = 0;r < ruleList.length();r++) {
            JSONObject ruleInfo;
            String ruleName;
            String ruleStatus;
            String notification;
            try {
                // A rule missing name, status or notification is skipped before its group is
                // recorded, so another rule of the same group can still draw the tile.
                ruleInfo = ruleList.getJSONObject(r);
                ruleName = ruleInfo.getString("name");
                ruleStatus = ruleInfo.getString("status");
                notification = ruleInfo.getString("notification");
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            // get group id, trigger and action names
            String triggerName;
            String actionName;
            String groupId;
            try {
                groupId = ruleInfo.getString("group_id");
                // The group is recorded before the trigger and action names are looked up, so if
                // either lookup throws, the group counts as shown without a tile and later rules
                // of that group are skipped too.
                if (shownGroupIds.contains(groupId)) {
                    continue;
                } else {
                    shownGroupIds.add(groupId);
                }

                // Both names come from the template data held by the trigger and action update
                // threads, looked up by the ids nested inside the rule.
                triggerName = doUpdateTriggerListThread.get_trigger_data(
                        ruleInfo.getJSONObject("trigger").getString("id")).getString("template_name");
                actionName = doUpdateActionListThread.get_action_data(
                        ruleInfo.getJSONObject("action").getString("id")).getString("template_name");
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            try {
                // create a layout
                LinearLayout ruleLayout = new LinearLayout(this);
                ruleLayout.setOrientation(LinearLayout.VERTICAL);
                // The whole tile opens the editor; its child views are made non-clickable so taps
                // reach the tile, except the status switch, which has its own listener.
                ruleLayout.setOnClickListener(new RuleEditClickListener(ruleInfo, sectionTitle));
                android.widget.LinearLayout.LayoutParams ruleLayoutParam = new android.widget.LinearLayout.LayoutParams(
                        fixed_width, fixed_trig_height + fixed_interval + fixed_rule_height);
                ruleLayout.setLayoutParams(ruleLayoutParam);

                // add icon row
                TableRow titleRow = new TableRow(this);
                // The tile is a vertical LinearLayout holding the icon row, the name row and the
                // rule name, followed by overlays placed with negative margins.
                TableRow.LayoutParams titleRowParams = new TableRow.LayoutParams(
                        android.widget.TableRow.LayoutParams.MATCH_PARENT, fixed_trig_height);
                titleRow.setWeightSum(1);
                titleRow.setLayoutParams(titleRowParams);
                titleRow.setClickable(false);
                ruleLayout.addView(titleRow);

                // add trigger image
                ImageView triggerImage = new ImageView(this);
                // Weights 0.4, 0.2 and 0.4 against a weight sum of 1 split the row into trigger,
                // arrow and action columns; the name row uses the same split so each label lines
                // up under its icon.
                TableRow.LayoutParams triggerImageParam = new TableRow.LayoutParams(
                        0, TableRow.LayoutParams.MATCH_PARENT, 0.4F);
                triggerImageParam.setMargins(20, 20, 0, 0);
                triggerImage.setLayoutParams(triggerImageParam);
                if (ruleStatus.equalsIgnoreCase("1")) {
                    triggerImage.setBackgroundColor(colorEnabled);
                } else {
                    triggerImage.setBackgroundColor(colorDisabled);
                }
                triggerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                triggerImage.setCropToPadding(true);
                triggerImage.setClickable(false);
                titleRow.addView(triggerImage);
                // Icons load on a background thread and arrive later through msgSetImage; until
                // then the cell shows only its background color.
                loadRuleIcon(triggerImage, ruleInfo, "trigger");

                // add arrow image
                ImageView arrowImage = new ImageView(this);
                TableRow.LayoutParams arrowImageParam = new TableRow.LayoutParams(
                        0, TableRow.LayoutParams.MATCH_PARENT, 0.2F);
                arrowImageParam.setMargins(0, 20, 0, 0);
                arrowImage.setLayoutParams(arrowImageParam);
                arrowImage.setImageResource(R.drawable.arrow_rule);
                if (ruleStatus.equalsIgnoreCase("1")) {
                    arrowImage.setBackgroundColor(colorEnabled);
                } else {
                    arrowImage.setBackgroundColor(colorDisabled);
                }
                arrowImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                arrowImage.setCropToPadding(true);
                arrowImage.setClickable(false);
                titleRow.addView(arrowImage);

                // add action image
                ImageView actionImage = new ImageView(this);
                TableRow.LayoutParams actionImageParam = new TableRow.LayoutParams(
                        0, TableRow.LayoutParams.MATCH_PARENT, 0.4F);
                actionImageParam.setMargins(0, 20, 0, 0);
                actionImage.setLayoutParams(actionImageParam);
                if (ruleStatus.equalsIgnoreCase("1")) {
                    actionImage.setBackgroundColor(colorEnabled);
                } else {
                    actionImage.setBackgroundColor(colorDisabled);
                }
                actionImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                actionImage.setCropToPadding(true);
                actionImage.setClickable(false);
                titleRow.addView(actionImage);
                loadRuleIcon(actionImage, ruleInfo, "action");

                // add action and trigger name row
                TableRow nameRow = new TableRow(this);
                TableRow.LayoutParams nameRowParam = new TableRow.LayoutParams(
                        android.widget.TableRow.LayoutParams.MATCH_PARENT, fixed_interval);
                nameRowParam.setMargins(20, 0, 0, 0);
                nameRow.setWeightSum(1);
                nameRow.setLayoutParams(nameRowParam);
                nameRow.setClickable(false);
                ruleLayout.addView(nameRow);

                // add trigger name
                TextView triggerNameView = new TextView(this);
                TableRow.LayoutParams triggerNameParam = new TableRow.LayoutParams(
                        0, TableRow.LayoutParams.MATCH_PARENT, 0.4F);
                if (ruleStatus.equalsIgnoreCase("1")) {
                    triggerNameView.setBackgroundColor(colorEnabled);
                } else {
                    triggerNameView.setBackgroundColor(colorDisabled);
                }
                triggerNameView.setLayoutParams(triggerNameParam);
                triggerNameView.setText(triggerName);
                triggerNameView.setGravity(Gravity.CENTER);
                triggerNameView.setTextColor(Color.WHITE);
                triggerNameView.setClickable(false);
                nameRow.addView(triggerNameView);

                // add arrow placeholder
                TextView arrowPlaceHolderView = new TextView(this);
                TableRow.LayoutParams arrowPlaceHolderParam = new TableRow.LayoutParams(
                        0, TableRow.LayoutParams.MATCH_PARENT, 0.2F);
                if (ruleStatus.equalsIgnoreCase("1")) {
                    arrowPlaceHolderView.setBackgroundColor(colorEnabled);
                } else {
                    arrowPlaceHolderView.setBackgroundColor(colorDisabled);
                }
                arrowPlaceHolderView.setLayoutParams(arrowPlaceHolderParam);
                arrowPlaceHolderView.setClickable(false);
                nameRow.addView(arrowPlaceHolderView);

                // add action name
                TextView actionNameView = new TextView(this);
                TableRow.LayoutParams actionNameParam = new TableRow.LayoutParams(
                        0, TableRow.LayoutParams.MATCH_PARENT, 0.4F);
                if (ruleStatus.equalsIgnoreCase("1")) {
                    actionNameView.setBackgroundColor(colorEnabled);
                } else {
                    actionNameView.setBackgroundColor(colorDisabled);
                }
                actionNameView.setLayoutParams(actionNameParam);
                actionNameView.setText(actionName);
                actionNameView.setGravity(Gravity.CENTER);
                actionNameView.setTextColor(Color.WHITE);
                actionNameView.setClickable(false);
                nameRow.addView(actionNameView);

                // add rule name
                TextView ruleNameView = new TextView(this);
                // The rule name takes three quarters of the tile width; the status box added next
                // takes the last quarter.
                LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams((int)((double)fixed_width * 0.75),
                        fixed_rule_height);
                nameParams.setMargins(20, 0, 0, 0);
                ruleNameView.setPadding(Utility.GetDP(this, 16), 0, 0, 0);
                ruleNameView.setLayoutParams(nameParams);
                ruleNameView.setBackgroundColor(Color.WHITE);
                ruleNameView.setText(ruleName);
                ruleNameView.setTextSize(14);
                ruleNameView.setSingleLine(true);
                ruleNameView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
                ruleNameView.setGravity(Gravity.CENTER_VERTICAL);
                ruleNameView.setClickable(false);
                ruleLayout.addView(ruleNameView);

                // add status toggle button
                RelativeLayout statusLayout = new RelativeLayout(this);
                LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams((int)((double)fixed_width * 0.25),
                        fixed_rule_height);
                // A left margin of three quarters of the width and a top margin of minus the row
                // height put the status box beside the rule name rather than under it; with
                // fixed_width 1060 the name is 795 pixels wide and the box starts at x 795, 265
                // wide, adding no net height.
                statusParams.setMargins((int)((double)fixed_width * 0.75), -fixed_rule_height, 0, 0);
                statusLayout.setLayoutParams(statusParams);
                statusLayout.setBackgroundColor(Color.WHITE);
                statusLayout.setPadding(Utility.GetDP(this, 32), Utility.GetDP(this, 16),
                        Utility.GetDP(this, 8), Utility.GetDP(this, 16));
                statusLayout.setClickable(false);
                ImageView statusToggleButton = new ImageView(this);
                LinearLayout.LayoutParams statusToggleButtonParams = new LinearLayout.LayoutParams(
                        Utility.GetDP(this, 48), Utility.GetDP(this, 48));
                statusToggleButton.setLayoutParams(statusToggleButtonParams);
                if (ruleStatus.equalsIgnoreCase("1")) {
                    statusToggleButton.setImageResource(R.drawable.switch_on_blue);
                } else {
                    statusToggleButton.setImageResource(R.drawable.switch_off);
                }
                statusToggleButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                statusToggleButton.setAdjustViewBounds(true);
                // Only the switch image handles taps here; a tap flips the status of every rule in
                // this tile's group, not just ruleInfo.
                statusToggleButton.setOnClickListener(new RuleToggleClickListener(ruleInfo));
                statusLayout.addView(statusToggleButton);
                ruleLayout.addView(statusLayout);

                // if is in system rule section, disable status toggle
                if (sectionTitle.equalsIgnoreCase(getString(R.string.SystemRule))) {
                    statusToggleButton.setVisibility(View.GONE);
                }

                // add notification icon
                int notifyIconSize = Utility.GetDP(this, 16);
                ImageView notifyIcon = new ImageView(this);
                LinearLayout.LayoutParams notifyParams = new LinearLayout.LayoutParams(notifyIconSize, notifyIconSize);
                // The top margin is minus the full tile height plus one and a half icon sizes,
                // moving the icon back up so its top sits that far below the tile's top; the left
                // margin puts its center GetDP(12) plus 20 pixels in from the tile's right edge.
                notifyParams.setMargins((int)((double)fixed_width - Utility.GetDP(this, 12) - 20 - (notifyIconSize / 2)),
                        -fixed_trig_height - fixed_interval - fixed_rule_height + notifyIconSize + (notifyIconSize / 2),
                        0, 0);
                notifyIcon.setLayoutParams(notifyParams);
                notifyIcon.setImageResource(R.drawable.icon_rule_notify);
                notifyIcon.setClickable(false);
                // INVISIBLE rather than GONE keeps the icon's space, so the count badge below
                // lands in the same place whether notifications are on or off.
                if (!notification.equalsIgnoreCase("1")) {
                    notifyIcon.setVisibility(View.INVISIBLE);
                }
                ruleLayout.addView(notifyIcon);

                // add status count
                TextView statusCountIcon = new TextView(this);
                LinearLayout.LayoutParams statusCountParams = new LinearLayout.LayoutParams(notifyIconSize, notifyIconSize);
                // Same horizontal center as the notification icon; topMargin starts at 0 on new
                // params, so the += simply places the badge GetDP(32) below that icon.
                statusCountParams.leftMargin = (int)((double)fixed_width - Utility.GetDP(this, 12) - 20 - (notifyIconSize / 2));
                statusCountParams.topMargin += Utility.GetDP(this, 32);
                statusCountIcon.setLayoutParams(statusCountParams);
                statusCountIcon.setGravity(Gravity.CENTER);
                if (ruleStatus.equalsIgnoreCase("1")) {
                    statusCountIcon.setBackgroundResource(R.drawable.bg_rule_count_enable);
                    statusCountIcon.setTextColor(colorEnabled);
                } else {
                    statusCountIcon.setBackgroundResource(R.drawable.bg_rule_count_disable);
                    statusCountIcon.setTextColor(colorDisabled);
                }
                // The badge shows how many rules the group holds, invalid ones included, since
                // getRulesInGroup does not filter.
                JSONArray ruleInGroup = getRulesInGroup(groupId);
                statusCountIcon.setText(String.valueOf(ruleInGroup.length()));
                statusCountIcon.setTextSize(12);
                statusCountIcon.setClickable(false);
                ruleLayout.addView(statusCountIcon);

                // add to list
                holder.addView(ruleLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * rule status toggle button
     *
     */
    public class RuleToggleClickListener implements View.OnClickListener {

        // data
        public JSONObject ruleData;
        /**
         * Created in the constructor, which runs on the UI thread from addRuleSection, so
         * handleMessage runs there; the status thread posts the server reply to it.
         */
        public Handler responseHandler;

        /**
         * constructor
         * @param ruleInfo
         */
        public RuleToggleClickListener(JSONObject ruleInfo) {
            ruleData = ruleInfo;
            // The reply is parsed as a JSON array of rules and merged by id into rules, which also
            // redraws the list; a reply that does not parse is printed and ignored.
            responseHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (!Thread.currentThread().isInterrupted()) {
                        try {
                            // get result
                            String result = (String)msg.obj;
                            JSONArray jsonData = new JSONArray(result);

                            // merge into main list
                            mergeRules(jsonData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        }

        /**
         * set rule status remotely
         * @param enabled
         */
        public void setRuleStatus(final boolean enabled) {
            // set status thread
            Runnable setStatusThread = new Runnable() {
                @Override
                public void run() {
                    try {
                        // get group id
                        String groupId = ruleData.getString("group_id");
                        // The change applies to every rule in the group; if the group has no rules
                        // nothing is sent and no reply is posted.
                        JSONArray ruleInGroup = getRulesInGroup(groupId);
                        if (ruleInGroup.length() == 0) {
                            return;
                        }

                        // change all rules in group
                        for (int i = 0;i < ruleInGroup.length();i++) {
                            // set rule status
                            if (enabled) {
                                // getRulesInGroup puts the same JSONObjects that rules holds, so
                                // status and edit_type change in the shared list before the server
                                // answers, though nothing is redrawn until the reply is merged.
                                ruleInGroup.getJSONObject(i).put("status", "1");
                            } else {
                                ruleInGroup.getJSONObject(i).put("status", "0");
                            }

                            // request edit type
                            ruleInGroup.getJSONObject(i).put("edit_type", "edit");
                        }

                        // call api
                        String[] postValue = {
                                groupId, "PUT", ruleInGroup.toString()
                        };
                        // Parallel arrays: postName[i] names postValue[i], so group_id,
                        // method_type PUT and params, the group's rules as JSON, are posted to the
                        // rules endpoint.
                        String[] postName = {
                                "group_id", "method_type", "params"
                        };
                        String result = (String) HttpClient.HTTPPost(GalmevelAPI.get_restful_api_url("rules"),
                                postName, postValue, 5000, 10000, new String());

                        // after complete, notify response handler
                        Message message = new Message();
                        // responseHandler ignores what and reads only obj, the reply string.
                        message.what = 0;
                        message.obj = result;
                        responseHandler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // Runs off the UI thread because the request blocks; the tile only changes once the
            // reply reaches responseHandler and mergeRules rebuilds the list.
            new Thread(setStatusThread).start();
        }

        @Override
        public void onClick(View view) {
            try {
                // get status
                String status = ruleData.getString("status");

                // set status
                if (status.equalsIgnoreCase("1")) {
                    // The new state is the opposite of this rule's status; for example status "1"
                    // sends "0" for the whole group, and any other value sends "1".
                    setRuleStatus(false);
                } else {
                    setRuleStatus(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * click to edit rule
     *
     */
    public class RuleEditClickListener implements View.OnClickListener {

        // data
        public JSONObject ruleData;
        public String ruleId;
        public String groupId;
        public String ruleType;

        /**
         * constructor
         * @param ruleInfo
         * @param type
         */
        public RuleEditClickListener(JSONObject ruleInfo, String type) {
            // ruleData is set first, so if id or group_id is missing it is still kept while the
            // fields after the failing read stay null.
            try {
                ruleData = ruleInfo;
                ruleId = ruleInfo.getString("id");
                groupId = ruleInfo.getString("group_id");
                ruleType = type;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View view) {
            // set group data
            Intent intentRuleEdit = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("rule_data", ruleData.toString());
            // The editor gets the tapped rule, every rule in its group at click time, and the
            // section title as rule_type.
            bundle.putString("rule_group_data", getRulesInGroup(groupId).toString());
            bundle.putString("rule_type", ruleType);
            intentRuleEdit.putExtras(bundle);

            // go to rule edit
            intentRuleEdit.setClass(RuleActivity.this, EditRuleActivity.class);
            // The editor's result comes back to onActivityResult under requestEditRule.
            startActivityForResult(intentRuleEdit, requestEditRule);
        }
    }

    /**
     * merge new rules into main rule list
     * @param newRules
     */
    public void mergeRules(JSONArray newRules) {
        // lock rules
        lock.lock();

        // build new list
        JSONArray newList = new JSONArray();
        // Builds the list in the old order, replacing each rule by the entry of newRules with the
        // same id, compared case-insensitively; ids found only in newRules are dropped, so a merge
        // never adds rules. For example rules [A, B] and newRules [B2, C] give [A, B2]. An old
        // rule that throws while being matched is left out.
        for (int i = 0;i < rules.length();i++) {
            try {
                JSONObject oldRule = rules.getJSONObject(i);
                JSONObject newRule = null;

                // check if exist in new list
                for (int j = 0;j < newRules.length();j++) {
                    JSONObject info = newRules.getJSONObject(j);
                    String id1 = oldRule.getString("id");
                    String id2 = info.getString("id");
                    if (id1.equalsIgnoreCase(id2)) {
                        newRule = info;
                        break;
                    }
                }

                // check
                if (newRule == null) {
                    newList.put(oldRule);
                } else {
                    newList.put(newRule);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // update rules
        rules = newList;

        // rebuild rule list
        lock.unlock();
        // The lock is released first; the filters that rebuildRuleList calls take it again on
        // their own.
        rebuildRuleList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case requestAddRule:
                try {
                    // reset_rule true reloads; when no Intent comes back, data is null,
                    // getBooleanExtra throws NullPointerException and the catch reloads anyway, so
                    // a result without data also refreshes the list.
                    if (data.getBooleanExtra("reset_rule", false)) {
                        reloadRules();
                    }
                } catch (Exception e) {
                    reloadRules();
                }
                break;
            case requestEditRule:
                try {
                    if (data.getBooleanExtra("reset_rule", false)) {
                        reloadRules();
                    }
                } catch (Exception e) {
                    reloadRules();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule);

        //get screen size
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        navigationBar = (SimpleNavigationBar) findViewById(R.id.rule_navbar);
        navigationBar.initialize(this);
        navigationBar.setTitle(getString(R.string.Rule));
        drawerLayout = (DrawerLayout) findViewById(R.id.rule_drawer);
        navigationBar.addDrawer(this, drawerLayout);

        // init side menu
        SideMenuView view = new SideMenuView(getApplicationContext());
        view.setUsername(UserData.get_username());
        view.setSideMenuCallback(this);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.rule_sideview);
        layout.addView(view);

        // The side menu's add-group icon and its text both lead to onClickAddGroupItem.
        ImageView addGroupButton = (ImageView) findViewById(R.id.sidemenu_add_group_button);
        addGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAddGroupItem();
            }
        });

        TextView addGroupText = (TextView) findViewById(R.id.sidemenu_add_group_text);
        addGroupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAddGroupItem();
            }
        });

        // create handler
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The handler is created in onCreate with no Looper argument, so it is bound to
                // the UI thread's looper and every case here may touch views.
                if (!Thread.currentThread().isInterrupted()) {
                    switch (msg.what) {
                        case msgShowProgress:
                            showProgressBar();
                            break;
                        case msgUpdateRules:
                            hideProgressBar();
                            // rules is only reassigned here and in mergeRules, both under lock, so
                            // the get*Rules filters never walk a list that is being swapped.
                            lock.lock();
                            rules = (JSONArray)msg.obj;
                            lock.unlock();
                            rebuildRuleList();
                            break;
                        case msgSetImage:
                            // obj carries the target ImageView and the data bundle carries the
                            // cache key; the bitmap itself is read back from ImageCache rather
                            // than passed in the message.
                            ImageView view = (ImageView)msg.obj;
                            String imageKey = msg.getData().getString("image_key");
                            Bitmap image = ImageCache.getImage(imageKey);
                            try {
                                view.setImageBitmap(image);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case msgPreAddGroup:
                            showProgressBar();
                            break;
                        case msgPostAddGroup:
                            hideProgressBar();
                            // After a group is added, the side menu groups are redrawn from the
                            // device list thread's current group list.
                            update_groups("rule", doUpdateDeviceListThread.get_group_list());
                            break;
                        case msgNoNetwork:
                            // bringToFront keeps the no-network banner drawn above the rule list.
                            findViewById(R.id.bad_network).setVisibility(View.VISIBLE);
                            findViewById(R.id.bad_network).bringToFront();
                            break;
                        case msgInternetOk:
                            findViewById(R.id.bad_network).setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // load groups
        update_groups("rule", doUpdateDeviceListThread.get_group_list());

        // observe rule list updates
        doUpdateRuleListThread.add_observer(this, null, null);
        // The device list is refreshed as well, since isRuleDeviceValid checks each rule's devices
        // against it when rule updates arrive in update().
        doUpdateDeviceListThread.fire_update();

        // reload data
        reloadRules();

        // check network
        doCheckNetworkThread.add_observer(this, null, null);

        // redraw menu
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        try {
            // The add item is inflated only when the user data's keyholder is "1"; otherwise, or
            // if reading it throws, the menu stays empty.
            if (!UserData.get_user_data().getString("keyholder").equalsIgnoreCase("1")) {
                menu.clear();
            } else {
                // Inflate the menu; this adds items to the action bar if it is present.
                getMenuInflater().inflate(R.menu.menu_add, menu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // remove observers for update
        doUpdateRuleListThread.remove_observer(this);
        // Undoes both add_observer calls made in onCreate.
        doCheckNetworkThread.remove_observer(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Load default group
                SharedPreferences groupIndex = getSharedPreferences("group_index", Context.MODE_PRIVATE);
                // The saved group index, 0 when none was saved, is passed as group_index to the
                // device view that replaces this activity.
                int defaultGroupIndex = groupIndex.getInt("index", 0);
                // go to device view
                Intent intentDeviceView = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("group_index", defaultGroupIndex);
                intentDeviceView.setClass(getApplicationContext(), DeviceViewActivity.class);
                intentDeviceView.putExtras(bundle);
                startActivity(intentDeviceView);
                finish();
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_action_add) {
            // Started for result so the add screen's reset_rule flag can trigger a reload in
            // onActivityResult.
            Intent intentAddRule = new Intent();
            Bundle bundle = new Bundle();
            intentAddRule.putExtras(bundle);
            intentAddRule.setClass(RuleActivity.this, AddRuleActivity.class);
            startActivityForResult(intentAddRule, requestAddRule);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageSelected(String s) {
        switch (s) {
            case "timeline":
                Intent intentTimeLine = new Intent();
                intentTimeLine.setClass(getApplicationContext(), TimelineActivity.class);
                startActivity(intentTimeLine);
                break;
            case "action":
                Intent intentAction = new Intent();
                intentAction.setClass(getApplicationContext(), ActionActivity.class);
                startActivity(intentAction);
                break;
            case "rule":
                // Selecting the page already shown only calls toggleMenu(false) and starts no
                // activity.
                toggleMenu(false);
                break;
            case "setting":
                Intent intentSetting = new Intent();
                intentSetting.setClass(getApplicationContext(), SettingViewActivity.class);
                startActivity(intentSetting);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        try {
            if (!UserData.get_user_data().getString("keyholder").equalsIgnoreCase("1")) {
                menu.clear();
            } else {
                // Inflate the menu; this adds items to the action bar if it is present.
                getMenuInflater().inflate(R.menu.menu_add, menu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each resume fires a network check, whose result reaches update() as a status string, and
     * rebuilds the menu so a keyholder change is reflected.
     */
    @Override
    public void onResume() {
        // check internet
        doCheckNetworkThread.fire_update();

        // redraw menu
        invalidateOptionsMenu();
        super.onResume();
    }

    @Override
    public void postAddGroup() {
        // These callbacks only post messages, so the progress bar and the group redraw both run in
        // messageHandler.
        messageHandler.sendEmptyMessage(msgPostAddGroup);
    }

    @Override
    public void preAddGroup() {
        messageHandler.sendEmptyMessage(msgPreAddGroup);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Called for both observables registered in onCreate; which one fired is told apart only
        // by data, as checked below.
        Log.wtf(logTag, "Got notified");

        // network status notification
        if (data != null) {
            // A non-null data is treated as a network status string; strings other than the two
            // below are ignored, and in every such case the rule list is left untouched.
            String network = (String)data;
            if (network.equalsIgnoreCase("INTERNET_OK")) {
                messageHandler.sendEmptyMessage(msgInternetOk);
            } else if (network.equalsIgnoreCase("NO_INTERNET")) {
                messageHandler.sendEmptyMessage(msgNoNetwork);
            }

            // return because we haven't made any update
            return;
        }

        // get rule list
        JSONArray newRules = doUpdateRuleListThread.get_rule_list();
        Timber.d("get rule list: %s", newRules.toString().length());

        // get rule related data
        JSONArray filterRule = new JSONArray();
        for (int i = 0;i < newRules.length();i++) {
            try {
                JSONObject info = newRules.getJSONObject(i);
                String triggerId = info.getJSONObject("trigger").getString("id");
                JSONObject triggerData = doUpdateTriggerListThread.get_trigger_data(triggerId);
                // Rules whose trigger template has button "1" are left out, and a missing button
                // field counts as "0"; if the trigger lookup throws, the rule is skipped.
                String isHiddenButton = triggerData.optString("button", "0");

                if (isHiddenButton.equalsIgnoreCase("1")) {
                    continue;
                }

                // A rule is kept only when valid is "1" and isRuleDeviceValid accepts it; a
                // missing valid field counts as "0".
                if (info.optString("valid", "0").equalsIgnoreCase("1") && isRuleDeviceValid(info)) {
                    filterRule.put(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The filtered list goes to messageHandler, where msgUpdateRules hides the progress bar,
        // replaces rules and redraws, instead of doing that in the notifying thread.
        Message message = new Message();
        message.what = msgUpdateRules;
        message.obj = filterRule;
        messageHandler.sendMessage(message);
    }

    /**
     * check if rule's related device is valid or not
     * @param ruleInfo
     * @return true if valid
     */
    public boolean isRuleDeviceValid(JSONObject ruleInfo) {
       // Returns true when both the trigger and action device ids are in the device list;
       // otherwise the rule passes only as a system rule, which here means system "1" or a trigger
       // device id of "0". For example trigger device "0" with an unknown action device gives
       // true, while a rule without trigger or action throws before system is read and gives
       // false.
       boolean isSystemRule = false;
       try {
           // get device id of trigger
           String triggerDeviceId = ruleInfo.getJSONObject("trigger").getString("device_id");
           String actionDeviceId = ruleInfo.getJSONObject("action").getString("device_id");
           isSystemRule = ruleInfo.getString("system").equalsIgnoreCase("1");

           // device id == 0
           if (triggerDeviceId.equalsIgnoreCase("0")) {
               isSystemRule = true;
           }

           // if device id is deleted, do not show
           if (doUpdateDeviceListThread.if_contain_device(triggerDeviceId) &&
                   doUpdateDeviceListThread.if_contain_device(actionDeviceId)) {
               return true;
           }
       } catch (Exception e) {
           e.printStackTrace();
       }
       return isSystemRule;
    }

    /**
     * Fetches a rule's trigger or action icon off the UI thread and hands it to messageHandler to
     * set on view; iconType is the key, "trigger" or "action", whose object holds the image name.
     */
    public void loadRuleIcon(final ImageView view, final JSONObject ruleInfo, final String iconType) {
        Runnable getIconThread = new Runnable() {
            @Override
            public void run() {
                try {
                    // get image name
                    JSONObject iconData = ruleInfo.getJSONObject(iconType);
                    String iconName = iconData.getString("image");
                    // An empty image name leaves the cell without an icon and sends no message.
                    if (iconName.length() == 0) {
                        return;
                    }

                    // get from network
                    String imageUrl = String.format("%s%s&api_key=%s", GalmevelAPI.get_site_root(),
                            iconName, UserData.get_api_key());
                    // The image name doubles as the cache key, so each icon is downloaded once and
                    // later tiles reuse it; the URL is the site root, then the name, then
                    // &api_key= and the user's key.
                    if (ImageCache.getImage(iconName) == null) {
                        Bitmap bm = (Bitmap) HttpClient.HTTPGet(imageUrl, 5000, 15000,
                                Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
                        ImageCache.putImage(iconName, bm);
                    }

                    //finish get data, prepare msg
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("image_key", iconName);
                    msg.setData(data);
                    // The message is sent whether the image was fetched or already cached, so the
                    // view is set either way.
                    msg.obj = view;
                    msg.what = msgSetImage;
                    messageHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(getIconThread).start();
    }
}
