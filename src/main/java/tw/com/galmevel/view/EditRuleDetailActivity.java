/*
 * Lets the user edit a group of automation rules that share one trigger ("when") and each have one
 * action ("then"), loaded from the rule_data and rule_group_data extras. Each action is a row
 * layout in then_data, and the tags on the row's text view are the row's whole state;
 * getAddedDevices, fetchAutoName and saveRule read those tags back. Picker and setup screens are
 * started with request codes, and onActivityResult either rewrites the row last tapped or appends
 * a new row. Removing a row only hides it, so a save can send hidden stored rows as deletions.
 * Naming and saving run on worker threads that report to the UI through the handler's message
 * codes.
 */
package tw.com.galmevel.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.galmevel.view.activity.DialogActivity;
import tw.com.galmevel.view.view.SimpleNavigationBar;

/**
 * Screen state lives in public fields shared by the listeners, the handler and two worker
 * runnables. The action rows exist only in the then_data layout and their view tags.
 */
public class EditRuleDetailActivity extends DialogActivity {
    /**
     * Rules parsed from the rule_group_data extra; onCreate turns each usable entry into one
     * action row and does not read this array again.
     */
    public JSONArray groupData = new JSONArray();
    /**
     * Mirrored by the notification switch icon and written into every saved rule as "1" or "0".
     */
    public boolean notificationEnabled = true;
    /**
     * Set from the status field of rule_data and sent back as "1" or "0"; no control on this
     * screen changes it.
     */
    public boolean ruleEnabled = true;
    /**
     * Read from rule_data and copied into every saved rule, so all rows are saved under the same
     * group.
     */
    public String groupId = null;
    public JSONObject ruleData = new JSONObject();
    /**
     * Created in onCreate on the main thread, so messages sent from worker threads are handled on
     * the UI thread; it is null before onCreate runs.
     */
    public Handler handler = null;
    /**
     * Points at the text view of the newest row built by addActionView.
     */
    public TextView lastActionView = null;

    /**
     * Touch handler for a row's text. A completed tap marks that row as pending, so the next
     * picker result replaces it instead of adding a new row.
     */
    public class ActionTouchListener implements View.OnTouchListener {
        public TextView actionView;
        public ImageView actionImage;

        public ActionTouchListener(TextView actionView, ImageView actionImage) {
            this.actionView = actionView;
            this.actionImage = actionImage;
        }

        public boolean onTouch(View v, MotionEvent event) {
            final LinearLayout thenData = (LinearLayout) findViewById(R.id.then_data);

            int action = event.getAction();

            // Masking drops the pointer index bits so that only the action type is compared.
            switch (action & MotionEvent.ACTION_MASK) {
                // DOWN is still consumed by the final return true; without that the view would not
                // receive the later UP.
                case MotionEvent.ACTION_DOWN:
                    break;

                // A cancelled gesture forgets the pending row, so the next result adds a row
                // instead.
                case MotionEvent.ACTION_CANCEL:
                    pendingActionView = null;
                    pendingActionImage = null;
                    break;

                // The pending pair is set before launching, because onActivityResult needs both to
                // be non-null to update this row.
                case MotionEvent.ACTION_UP:
                    pendingActionView = this.actionView;
                    pendingActionImage = this.actionImage;
                    // The count includes hidden rows, since removal only hides them. With at most
                    // one row the full action picker opens, given the trigger data. With more rows
                    // the setup screen opens for the action type in actionData, with the device
                    // ids that already have rows. Example: two rows, one of them removed, still
                    // count as two and open the setup screen.
                    if (thenData.getChildCount() <= 1) {
                        Intent intent = new Intent();
                        Bundle b = new Bundle();
                        b.putString("trigger_data", triggerData.toString());
                        intent.putExtras(b);
                        intent.setClass(EditRuleDetailActivity.this, AddRuleThenActivity.class);
                        EditRuleDetailActivity.this.startActivityForResult(intent, REQUEST_THEN);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(EditRuleDetailActivity.this, AddRuleThenSetupActivity.class);
                        Bundle b = new Bundle();
                        b.putString("action_data", actionData.toString());
                        b.putString("added_device", getAddedDevices().toString());
                        intent.putExtras(b);
                        EditRuleDetailActivity.this.startActivityForResult(intent, REQUEST_THEN_SETUP);
                    }
                    break;
            }

            // Returning true for every event consumes the whole gesture, so the view's own touch
            // handling is skipped.
            return true;
        }
    }

    /**
     * Hides a row and all its children instead of detaching it. The text view stays in then_data
     * with its tags and GONE visibility, and saveRule reads that as a request to delete the stored
     * rule.
     */
    public class RemoveActionListener implements View.OnClickListener {
        public RelativeLayout layout;

        public RemoveActionListener(RelativeLayout layout) {
            this.layout = layout;
        }

        public void onClick(View target) {
            final LinearLayout thenData = (LinearLayout) findViewById(R.id.then_data);

            try {
                // The children must be hidden as well as the row, because saveRule tests the text
                // view's own visibility, not the row's.
                for (int i = 0; i < layout.getChildCount(); ++i)
                    layout.getChildAt(i).setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
            } catch (Exception e) {}
            // Refreshes the header, since this may have been the last visible row.
            updateThenSection();
        }
    }

    /**
     * Checks whether any row is still visible and sets the Then header texts to match. then_img is
     * made visible in both branches, so only the texts differ.
     */
    public void updateThenSection() {
        LinearLayout thenData = (LinearLayout) findViewById(R.id.then_data);
        boolean hasAction = false;

        // A row counts only if the row layout itself is VISIBLE; rows hidden by removal are
        // skipped.
        for(int i=0; i<thenData.getChildCount(); ++i)
            if (thenData.getChildAt(i).getVisibility() == View.VISIBLE) {
                hasAction = true;
                break;
            }

        // With a visible row the hint asks for more devices. With none, the header returns to the
        // plain Then label and the hint is cleared.
        if (hasAction) {
            ((ImageView) findViewById(R.id.then_img)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.then_description)).setText(getString(R.string.AddMoreDevices));
        }
        else {
            ((ImageView) findViewById(R.id.then_img)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.then)).setText(getString(R.string.Then));
            ((TextView) findViewById(R.id.then_description)).setText("");
        }
    }

    /**
     * Collects the ACTION_DEVICE_ID tag of each row's text view, hidden rows included, to send to
     * the setup screen as added_device. Each row built by addActionView has one TextView among its
     * children, so the result has one entry per row, in row order.
     */
    public JSONArray getAddedDevices() {
        final LinearLayout thenData = (LinearLayout) findViewById(R.id.then_data);
        JSONArray retval = new JSONArray();

        for(int i=0; i<thenData.getChildCount(); ++i) {
            // The cast requires then_data to hold only row layouts.
            RelativeLayout layout = (RelativeLayout) thenData.getChildAt(i);

            for(int j=0; j<layout.getChildCount(); ++j) {
                View item = layout.getChildAt(j);

                if (item instanceof TextView) {
                    // A tag that is not a String throws here, and that row is left out of the
                    // result.
                    try {
                        String deviceId = (String) item.getTag(R.id.ACTION_DEVICE_ID);
                        retval.put(deviceId);
                    } catch (Exception e) {}
                }
            }
        }

        return retval;
    }

    /**
     * Builds one 60dp row for an action and appends it to then_data. ruleName and ruleId are empty
     * for a row picked on this screen, so saveRule sends it as an add. When syncRuleNameFromServer
     * is true, a new rule name is requested after the row exists.
     */
    public void addActionView(final String actionDeviceId,
                              final String actionThreshold,
                              final String actionImageUri,
                              final JSONObject actionData,
                              final String ruleName,
                              final String ruleId,
                              boolean syncRuleNameFromServer) {

        final LinearLayout thenData = (LinearLayout) findViewById(R.id.then_data);
        String actionStr;
        String deviceStr;
        Bitmap actionBitmap;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // A missing template name, an unknown device or an image failure returns before anything
        // is added, so no partial row is left in the list.
        try {
            actionStr = actionData.getString("template_name_text");
            JSONObject device = doUpdateDeviceListThread.get_device_data(actionDeviceId);
            deviceStr = device.getString("name");
            doUpdateDeviceListThread.get_device_gateway_name(actionDeviceId);
            actionBitmap = ImageCache.getImage(actionImageUri);
        } catch (Exception e) {
            return;
        }
        // The row is attached before its children are added. Its 60dp height matches the text
        // view's height so that vertical centring works.
        RelativeLayout nrl = new RelativeLayout(this);
        nrl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utility.GetDP(this, 60)));
        thenData.addView(nrl);
        RelativeLayout rl2 = nrl;

        RelativeLayout.LayoutParams rllp;
        rllp = new RelativeLayout.LayoutParams(Utility.GetDP(this, 40), Utility.GetDP(this, 40));
        rllp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        rllp.leftMargin = Utility.GetDP(this, 16);
        ImageView imgView = new ImageView(this);
        // A generated id is needed so the text view can be placed RIGHT_OF this icon.
        imgView.setId(Utility.generateViewId());
        imgView.setLayoutParams(rllp);
        imgView.setBackgroundResource(R.drawable.icon_play_01);
        imgView.setImageBitmap(actionBitmap);
        rl2.addView(imgView);

        rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utility.GetDP(this, 60));
        rllp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        rllp.addRule(RelativeLayout.RIGHT_OF, imgView.getId());
        rllp.leftMargin = Utility.GetDP(this, 10);
        TextView actionView = new TextView(this);
        actionView.setLayoutParams(rllp);
        // With a null key listener the text cannot be typed into.
        actionView.setKeyListener(null);
        actionView.setGravity(Gravity.CENTER_VERTICAL);
        actionView.setTextColor(0xff000000);
        // Two lines: the action's template name in black, then the device name in grey, joined by
        // an HTML line break.
        actionView.setText(Html.fromHtml(String.format("<font color=#000000>%s</font><br><font color=#aaaaaa>%s</font>", actionStr, deviceStr)));
        actionView.setTextSize(15);
        actionView.setFocusableInTouchMode(true);
        rl2.addView(actionView);
        lastActionView = actionView;

        // The hook runs after the text view is in the row but before the remove button and the
        // tags exist, so an override sees a row without its tags.
        onActionAdded();

        rllp = new RelativeLayout.LayoutParams(Utility.GetDP(this, 24), Utility.GetDP(this, 24));
        rllp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        rllp.rightMargin = Utility.GetDP(this, 16);
        ImageView imgv2 = new ImageView(this);
        imgv2.setLayoutParams(rllp);
        imgv2.setBackgroundResource(R.drawable.control_cancl_50p);
        // The remove button is bound to this row's layout, so it hides only this row.
        imgv2.setOnClickListener(new RemoveActionListener(rl2));
        imgv2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgv2.setAdjustViewBounds(true);
        rl2.addView(imgv2);

        // These tags are read back by key in getAddedDevices, saveRule and fetchAutoName.
        // actionData is stored as JSON text and parsed again in those methods.
        actionView.setTag(R.id.ACTION_DEVICE_ID, actionDeviceId);
        actionView.setTag(R.id.ACTION_THRESHOLD, actionThreshold);
        actionView.setTag(R.id.ACTION_IMAGE_URI, actionImageUri);
        actionView.setTag(R.id.ACTION_DATA, actionData.toString());
        actionView.setTag(R.id.ACTION_NAME, ruleName);
        // An empty rule id marks a row that has no stored rule yet.
        actionView.setTag(R.id.ACTION_RULE_ID, ruleId);

        // The listener keeps this row's text and icon so that a later tap can target this row for
        // replacement.
        actionView.setOnTouchListener(new ActionTouchListener(actionView, imgView));

        // onCreate passes false while it loads stored rules, so loading does not request a new
        // name.
        if (syncRuleNameFromServer)
            fetchAutoName();
    }

    public void onActionAdded() {
    }

    /**
     * Rewrites an existing row in place after a pick. It does the same lookups as addActionView
     * and makes the same silent return on failure, which leaves the row unchanged. The rule id tag
     * is not touched, so a replaced stored rule still saves as an edit of that id.
     */
    public void updateActionView(final String actionDeviceId,
                                 final String actionThreshold,
                                 final String actionImageUri,
                                 final JSONObject actionData,
                                 final TextView actionView,
                                 final ImageView actionImage) {
        String actionStr;
        String deviceStr;
        Bitmap actionBitmap;

        try {
            actionStr = actionData.getString("template_name_text");
            JSONObject device = doUpdateDeviceListThread.get_device_data(actionDeviceId);
            deviceStr = device.getString("name");
            doUpdateDeviceListThread.get_device_gateway_name(actionDeviceId);
            actionBitmap = ImageCache.getImage(actionImageUri);
        } catch (Exception e) {
            return;
        }

        // Same two-line format as a newly built row.
        actionView.setText(Html.fromHtml(String.format("<font color=#000000>%s</font><br><font color=#aaaaaa>%s</font>", actionStr, deviceStr)));
        actionImage.setImageBitmap(actionBitmap);
        actionView.setTag(R.id.ACTION_DEVICE_ID, actionDeviceId);
        actionView.setTag(R.id.ACTION_THRESHOLD, actionThreshold);
        actionView.setTag(R.id.ACTION_IMAGE_URI, actionImageUri);
        actionView.setTag(R.id.ACTION_DATA, actionData.toString());
        // The stored name is cleared because the action behind it has changed.
        actionView.setTag(R.id.ACTION_NAME, "");

        // Unlike addActionView, this always requests a new name.
        fetchAutoName();
    }

    /**
     * Trigger shared by the whole group. An empty triggerDeviceId means no trigger is set, which
     * blocks adding actions and saving.
     */
    public String triggerDeviceId = "";
    public String triggerThreshold = "";
    public String triggerImageUri = "";
    /**
     * Trigger type record. Its id is sent with every rule, and its length decides whether tapping
     * the trigger text opens the picker or the setup screen.
     */
    public JSONObject triggerData = new JSONObject();

    /**
     * Last action loaded or picked. A REQUEST_THEN_SETUP result updates only the device id and
     * threshold, and reuses actionImageUri and actionData from these fields.
     */
    public String actionDeviceId = "";
    public String actionThreshold = "";
    public String actionImageUri = "";
    public JSONObject actionData = new JSONObject();

    /**
     * Row chosen by a tap for replacement. Both must be non-null for a result to update it, and
     * each result path clears them afterwards.
     */
    public TextView pendingActionView = null;
    public ImageView pendingActionImage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_rule_detail);
        ((SimpleNavigationBar) findViewById(R.id.edit_rule_detail_navbar)).initialize(this);
        ((SimpleNavigationBar) findViewById(R.id.edit_rule_detail_navbar)).setTitle(getString(R.string.add_rule));
        ((SimpleNavigationBar) findViewById(R.id.edit_rule_detail_navbar)).enableCancelButton();

        // rule_data holds one rule whose trigger, group, status and notification apply to the
        // group; rule_group_data lists the group's rules, one action each.
        Bundle b = getIntent().getExtras();
        String ruleDataStr = b.getString("rule_data");
        String groupDataStr = b.getString("rule_group_data");

        // If either string is not valid JSON or a key is missing, finish() is called. finish()
        // does not stop this method, so the setup below still runs with whatever fields were set.
        try {
            ruleData = new JSONObject(ruleDataStr);
            groupData = new JSONArray(groupDataStr);

            groupId = ruleData.getString("group_id");

            // Only "1", in any case, counts as enabled; any other status value disables the rule.
            if (ruleData.getString("status").equalsIgnoreCase("1"))
                ruleEnabled = true;
            else
                ruleEnabled = false;

            if (ruleData.getString("notification").equalsIgnoreCase("1")) {
                notificationEnabled = true;
                ((ImageView) findViewById(R.id.notification_icon)).setBackgroundResource(R.drawable.switch_on_blue);
            }
            else {
                notificationEnabled = false;
                ((ImageView) findViewById(R.id.notification_icon)).setBackgroundResource(R.drawable.switch_off);
            }
        } catch (Exception e) {
            // data not well-formed
            finish();
        }

        // Handles messages posted by the rename and save threads.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Thread currentThread = Thread.currentThread();
                if (!currentThread.isInterrupted()) {
                    switch (msg.what) {
                        // The server's suggested name replaces the description text, including
                        // anything the user typed.
                        case AUTO_NAME_MESSAGE: {
                            String ruleName = msg.getData().getString("auto_name");

                            EditText dt = (EditText) findViewById(R.id.description_text);
                            dt.setText(ruleName);
                            break;
                        }

                        case PROGRESS_MESSAGE:
                            showProgressBar();
                            break;

                        // reset_rule=true tells the caller that the rules changed.
                        case FINISH_MESSAGE:
                            hideProgressBar();

                            Intent intent = new Intent();
                            intent.putExtra("reset_rule", true);
                            EditRuleDetailActivity.this.setResult(RESULT_OK, intent);
                            finish();
                            break;

                        // A failed save keeps the screen open with all edits, so the user can
                        // retry.
                        case SAVE_FAILED_MESSAGE:
                            hideProgressBar();
                            Toast.makeText(getApplicationContext(), getString(R.string.oops_something_error), Toast.LENGTH_SHORT).show();
                            break;

                    }
                }
            }
        };

        ((ImageView) findViewById(R.id.when_img)).setOnClickListener(new View.OnClickListener() {
            // The trigger icon always opens the full trigger picker.
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(EditRuleDetailActivity.this, AddRuleWhenActivity.class);
                EditRuleDetailActivity.this.startActivityForResult(intent, REQUEST_WHEN);
            }
        });

        ((ImageView) findViewById(R.id.when_delete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the trigger also detaches every action row instead of hiding it, so
                // those rows are never sent as deletes. With then_data empty, saveRule then
                // returns at once.
                triggerDeviceId = "";
                triggerThreshold = "";
                triggerImageUri = "";
                triggerData = new JSONObject();

                ((ImageView) findViewById(R.id.when_img)).setBackground(null);
                ((ImageView) findViewById(R.id.when_img)).setImageResource(R.drawable.control_add_50p);
                ((RelativeLayout.LayoutParams)((ImageView) findViewById(R.id.when_img)).getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, 1);

                ((EditText) findViewById(R.id.when_text)).setText("");
                ((EditText) findViewById(R.id.when_text)).setOnClickListener(null);

                ((TextView) findViewById(R.id.when)).setText(getString(R.string.When));
                ((ImageView) findViewById(R.id.when_delete)).setVisibility(View.GONE);

                ((LinearLayout) findViewById(R.id.then_data)).removeAllViews();
                updateThenSection();
            }
        });


        ((ImageView) findViewById(R.id.then_img)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No action can be added before a trigger is chosen.
                if (triggerDeviceId.length() == 0)
                    return;

                final LinearLayout thenData = (LinearLayout) findViewById(R.id.then_data);
                // The picker opens here only when then_data has no children at all. A row tap
                // opens it for up to one row.
                if (thenData.getChildCount() == 0) {
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    b.putString("trigger_data", triggerData.toString());
                    intent.putExtras(b);
                    intent.setClass(EditRuleDetailActivity.this, AddRuleThenActivity.class);
                    EditRuleDetailActivity.this.startActivityForResult(intent, REQUEST_THEN);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(EditRuleDetailActivity.this, AddRuleThenSetupActivity.class);
                    Bundle b = new Bundle();
                    b.putString("action_data", actionData.toString());
                    b.putString("added_device", getAddedDevices().toString());
                    intent.putExtras(b);
                    EditRuleDetailActivity.this.startActivityForResult(intent, REQUEST_THEN_SETUP);
                }
            }
        });

        ((ImageView) findViewById(R.id.notification_icon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // XOR with true flips the flag, and the icon then follows the new value.
                notificationEnabled ^= true;

                if (notificationEnabled)
                    ((ImageView)v).setBackgroundResource(R.drawable.switch_on_blue);
                else
                    ((ImageView)v).setBackgroundResource(R.drawable.switch_off);
            }
        });


        // Loads the stored trigger. Any missing key or failed lookup goes to the catch, which
        // shows the empty add-trigger state instead.
        try {
            triggerDeviceId = ruleData.getJSONObject("trigger").getString("device_id");
            triggerThreshold = ruleData.getJSONObject("trigger").getString("value");
            triggerImageUri = ruleData.getJSONObject("trigger").getString("image");
            // The trigger record is looked up by the stored id instead of being taken from
            // rule_data itself.
            triggerData = doUpdateTriggerListThread.get_trigger_data(ruleData.getJSONObject("trigger").getString("id"));

            String triggerTemplateName = triggerData.getString("template_name_text");
            // optString falls back to an empty device name, so a missing name does not fail the
            // load.
            String deviceStr = doUpdateDeviceListThread.get_device_data(triggerDeviceId).optString("name", "");
            doUpdateDeviceListThread.get_device_gateway_name(triggerDeviceId);

            Bitmap triggerBitmap = ImageCache.getImage(triggerImageUri);
            ((ImageView) findViewById(R.id.when_img)).setImageBitmap(triggerBitmap);
            ((RelativeLayout.LayoutParams)((ImageView) findViewById(R.id.when_img)).getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            ((RelativeLayout.LayoutParams)((ImageView) findViewById(R.id.when_img)).getLayoutParams()).leftMargin = Utility.GetDP(this, 16);

            ((EditText) findViewById(R.id.when_text)).setText(Html.fromHtml(String.format("<font color=#000000>%s</font><br><font color=#aaaaaa>%s</font>", triggerTemplateName, deviceStr)));
            ((EditText) findViewById(R.id.when_text)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a trigger record, the setup screen opens with the current threshold; an
                    // empty record reopens the picker.
                    if (triggerData.length() == 0) {
                        Intent intent = new Intent();
                        intent.setClass(EditRuleDetailActivity.this, AddRuleWhenActivity.class);
                        EditRuleDetailActivity.this.startActivityForResult(intent, REQUEST_WHEN);
                    } else {
                        Intent intent = new Intent();
                        Bundle b = new Bundle();
                        b.putString("trigger_data", triggerData.toString());
                        b.putString("trigger_threshold", triggerThreshold.toString());
                        intent.putExtras(b);
                        intent.setClass(EditRuleDetailActivity.this, AddRuleWhenSetupActivity.class);
                        EditRuleDetailActivity.this.startActivityForResult(intent, REQUEST_WHEN_SETUP);
                    }
                }
            });

            ((TextView) findViewById(R.id.when)).setText(String.format("%s %s", getString(R.string.When),
                    triggerTemplateName));
            ((ImageView) findViewById(R.id.when_img)).setBackgroundResource(R.drawable.icon_play_01);

            ((ImageView) findViewById(R.id.then_img)).setVisibility(View.VISIBLE);

            ((ImageView) findViewById(R.id.when_delete)).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Resets to the empty state: the add icon is centred, the trigger text and its click
            // handler are cleared, and the delete button is hidden.
            triggerDeviceId = "";
            triggerThreshold = "";
            triggerImageUri = "";
            triggerData = new JSONObject();

            ((ImageView) findViewById(R.id.when_img)).setBackground(null);
            ((ImageView) findViewById(R.id.when_img)).setImageResource(R.drawable.control_add_50p);
            ((RelativeLayout.LayoutParams)((ImageView) findViewById(R.id.when_img)).getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, 1);

            ((EditText) findViewById(R.id.when_text)).setText("");
            ((EditText) findViewById(R.id.when_text)).setOnClickListener(null);

            ((TextView) findViewById(R.id.when)).setText(getString(R.string.When));
            ((ImageView) findViewById(R.id.when_delete)).setVisibility(View.GONE);
        }


        int i=0;

        try {
            // Each group entry that has all its action keys becomes one row. An entry missing any
            // key resets the action fields and is skipped, so it is neither shown nor sent on
            // save.
            for (i = 0; i < groupData.length(); ++i) {
                String actionName;
                String ruleName;
                String ruleId;

                try {
                    JSONObject rule = groupData.getJSONObject(i);
                    ruleName = rule.getString("name");
                    ruleId = rule.getString("id");
                    actionDeviceId = rule.getJSONObject("action").getString("device_id");
                    actionThreshold = rule.getJSONObject("action").getString("value");
                    actionImageUri = rule.getJSONObject("action").getString("image");
                    // The action type record is looked up by the id stored in the rule.
                    actionData = doUpdateActionListThread.get_action_data(rule.getJSONObject("action").getString("id"));
                    actionName = actionData.getString("template_name_text");
                } catch (Exception e) {
                    actionDeviceId = "";
                    actionThreshold = "";
                    actionImageUri = "";
                    actionData = new JSONObject();
                    continue;
                }

                try {
                    addActionView(actionDeviceId,
                            actionThreshold,
                            actionImageUri,
                            actionData,
                            ruleName,
                            ruleId,
                            false);

                    // The description and the Then title are overwritten for every row, so the
                    // last loaded rule decides both. After the loop the action fields hold the
                    // last entry's values, or empty strings if that entry failed.
                    EditText dt = (EditText) findViewById(R.id.description_text);
                    dt.setText(ruleName);

                    ((TextView) findViewById(R.id.then)).setText(String.format("%s %s", getString(R.string.Then), actionName));
                } catch (Exception e) {
                    actionDeviceId = "";
                    actionThreshold = "";
                    actionImageUri = "";
                    actionData = new JSONObject();
                    continue;
                }
            }
        } catch (Exception e) {
        }

        // Sets the header once all rows exist.
        updateThenSection();
    }

    /**
     * Sends the whole group in one PUT request, one rule per row, each paired with the shared
     * trigger, notification, status, group and description. It returns without feedback when
     * then_data is empty or no trigger is set. The child count includes hidden rows, so a group
     * whose rows were all removed can still be saved as deletions.
     */
    public void saveRule() {
        final LinearLayout thenData = (LinearLayout) findViewById(R.id.then_data);
        if (thenData.getChildCount() == 0)
            return;
        if (triggerDeviceId.length() <= 0)
            return;

        // The request runs on a new thread, and results come back only through handler messages.
        final Runnable r = new Runnable() {
            public void run() {
                // PROGRESS is sent first, so the bar is shown while rows are gathered and posted.
                handler.sendEmptyMessage(PROGRESS_MESSAGE);

                JSONArray rules = new JSONArray();

                final LinearLayout thenData = (LinearLayout) findViewById(R.id.then_data);
                // The single description is used as the name of every rule in the group.
                final String description = ((EditText) findViewById(R.id.description_text)).getText().toString();

                for(int i=0; i<thenData.getChildCount(); ++i) {
                    RelativeLayout layout = (RelativeLayout) thenData.getChildAt(i);

                    for(int j=0; j<layout.getChildCount(); ++j) {
                        View item = layout.getChildAt(j);

                        // Only a row's text view carries tags; the icon and the remove button are
                        // ImageViews and are skipped.
                        if (item instanceof TextView) {
                            JSONObject rule = new JSONObject();
                            String actionDeviceId;
                            String actionThreshold;
                            String actionData;
                            String actionName;
                            String ruleId;

                            // A tag that is not a String skips the row.
                            try {
                                actionDeviceId = (String) item.getTag(R.id.ACTION_DEVICE_ID);
                                actionThreshold = (String) item.getTag(R.id.ACTION_THRESHOLD);
                                actionData = (String) item.getTag(R.id.ACTION_DATA);
                                actionName = (String) item.getTag(R.id.ACTION_NAME);
                                ruleId = (String) item.getTag(R.id.ACTION_RULE_ID);
                            } catch (Exception e) {
                                continue;
                            }

                            JSONObject actionDataObj = null;
                            JSONObject triggerObj;
                            try {
                                actionDataObj = new JSONObject(actionData);
                                triggerObj = new JSONObject();
                            } catch (Exception e) {
                                continue;
                            }

                            // Any failure here, such as a trigger or action record without an id,
                            // drops this row from the request without notice.
                            try {
                                triggerObj.put("device_id", triggerDeviceId);
                                triggerObj.put("value", triggerThreshold);
                                triggerObj.put("id", triggerData.getString("id"));

                                JSONObject actionObj = new JSONObject();
                                actionObj.put("device_id", actionDeviceId);
                                actionObj.put("value", actionThreshold);
                                actionObj.put("id", actionDataObj.getString("id"));

                                rule.put("trigger", triggerObj);
                                rule.put("action", actionObj);
                                rule.put("notification", notificationEnabled ? "1" : "0");
                                rule.put("status", ruleEnabled ? "1" : "0");
                                rule.put("group_id", groupId);
                                rule.put("name", description);

                                // A GONE row with a server rule id is sent as "delete". A GONE row
                                // with no id was never stored, so it is skipped. Visible rows are
                                // sent as "edit" when they carry an id and as "add" otherwise.
                                if (item.getVisibility() == View.GONE) {
                                    if (ruleId.length() == 0)
                                        continue;

                                    rule.put("edit_type", "delete");
                                    rule.put("id", ruleId);
                                } else
                                if (ruleId.length() > 0) {
                                    rule.put("edit_type", "edit");
                                    rule.put("id", ruleId);
                                } else
                                    rule.put("edit_type", "add");
                                rules.put(rule);
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                String url = GalmevelAPI.get_restful_api_url("rules");

                String response = "";

                // The saved rules come back as a JSON array; no reply, or any other text, is a
                // failed save, which keeps the screen and its changes.
                response = (String) HttpClient.HTTPPost(url,
                        new String[]{"method_type", "params"},
                        new String[]{"PUT", rules.toString()},
                        5000,
                        15000,
                        "");

                try {
                    new JSONArray(response);
                    handler.sendEmptyMessage(FINISH_MESSAGE);
                } catch (Exception e) {
                    handler.sendEmptyMessage(SAVE_FAILED_MESSAGE);
                }
            }
        };

        Thread saveThread = new Thread(r);
        saveThread.start();
    }

    static final String TAG = "EditRule";

    /**
     * Handler message codes (0, 4, 5, 8) and activity request codes (2, 3, 6, 7) use one numbering
     * with no overlap, though they are matched in different methods.
     */
    static final int AUTO_NAME_MESSAGE = 0;
    static final int REQUEST_WHEN = 2;
    static final int REQUEST_THEN = 3;
    static final int PROGRESS_MESSAGE = 4;
    static final int FINISH_MESSAGE = 5;
    static final int REQUEST_THEN_SETUP = 6;
    static final int REQUEST_WHEN_SETUP = 7;
    static final int SAVE_FAILED_MESSAGE = 8;

    /**
     * Asks the server for a rule name built from the current trigger and each row's action, and
     * posts a non-empty reply to the handler, which puts it in the description box. Rows are read
     * as in saveRule but without a visibility check, so hidden rows are included. Each call starts
     * its own thread.
     */
    public void fetchAutoName() {
        final Runnable r = new Runnable() {
            public void run()
            {
                String response = "";
                String url = GalmevelAPI.get_restful_api_url("rules/autoname");
                // The user's language is added as a lang query parameter.
                url += "&lang=" + UserData.get_language();

                JSONArray rules = new JSONArray();

                final LinearLayout thenData = (LinearLayout) findViewById(R.id.then_data);

                for(int i=0; i<thenData.getChildCount(); ++i) {
                    RelativeLayout layout = (RelativeLayout) thenData.getChildAt(i);

                    for(int j=0; j<layout.getChildCount(); ++j) {
                        View item = layout.getChildAt(j);

                        if (item instanceof TextView) {
                            JSONObject rule = new JSONObject();
                            String actionDeviceId;
                            String actionData;
                            String actionThreshold;

                            try {
                                actionDeviceId = (String) item.getTag(R.id.ACTION_DEVICE_ID);
                                actionThreshold = (String) item.getTag(R.id.ACTION_THRESHOLD);
                                actionData = (String) item.getTag(R.id.ACTION_DATA);
                            } catch (Exception e) {
                                continue;
                            }

                            JSONObject actionDataObj;
                            JSONObject triggerObj;
                            try {
                                actionDataObj = new JSONObject(actionData);
                                triggerObj = new JSONObject();
                            } catch (Exception e) {
                                continue;
                            }

                            // Only trigger and action are sent. A row whose action has no id, or a
                            // trigger without an id, is left out without notice.
                            try {
                                triggerObj.put("device_id", triggerDeviceId);
                                triggerObj.put("value", triggerThreshold);
                                triggerObj.put("id", triggerData.getString("id"));

                                JSONObject actionObj = new JSONObject();
                                actionObj.put("device_id", actionDeviceId);
                                actionObj.put("value", actionThreshold);
                                actionObj.put("id", actionDataObj.getString("id"));

                                rule.put("trigger", triggerObj);
                                rule.put("action", actionObj);
                                rules.put(rule);
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                // Same request shape as saveRule, but with only the params field and no method
                // type.
                response = (String) HttpClient.HTTPPost(url,
                        new String[]{"params"},
                        new String[]{rules.toString()},
                        5000,
                        15000,
                        "");

                try
                {
                    // An empty reply leaves the description unchanged.
                    if (response.length() > 0) {
                        Message message = new Message();
                        Bundle b = new Bundle();

                        b.putString("auto_name", response);
                        message.setData(b);
                        message.what = AUTO_NAME_MESSAGE;
                        handler.sendMessage(message);
                    }
                }
                catch (Exception e)
                {
                }
            }
        };

        Thread getThread = new Thread(r);
        getThread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps the done item from being added twice, since this and
        // onPrepareOptionsMenu both inflate it.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key except BACK is passed to super. BACK leaves with reset_rule=false, so the
        // caller does not reload.
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return super.onKeyDown(keyCode, event);

        Intent intent = new Intent();
        intent.putExtra("reset_rule", false);
        setResult(RESULT_OK, intent);
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done starts an asynchronous save; the screen closes only when FINISH_MESSAGE arrives.
        if (item.getItemId() == R.id.menu_action_done) {
            saveRule();
        } else if (item.getItemId() == android.R.id.home) {
            // Home leaves the same way as BACK and tells the caller not to reload.
            Intent intent = new Intent();
            intent.putExtra("reset_rule", false);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked. A picker closed without a result returns null data, which
        // throws inside each case and is handled by that case's catch.
        switch (requestCode) {
            // A setup result carries only a device id and threshold. The row is rebuilt with the
            // image and action record left in the fields by the last load or pick.
            case REQUEST_THEN_SETUP:
                try {
                    actionDeviceId = data.getStringExtra("selected_action_device_id");
                    actionThreshold = data.getStringExtra("selected_action_threshold");

                    // A row picked by a tap is replaced. Otherwise a new row is added with an
                    // empty name and rule id, and a name is requested.
                    if (pendingActionView != null && pendingActionImage != null) {
                        updateActionView(actionDeviceId, actionThreshold, actionImageUri, actionData, pendingActionView, pendingActionImage);
                        pendingActionView = null;
                        pendingActionImage = null;
                    } else
                        addActionView(actionDeviceId, actionThreshold, actionImageUri, actionData, "", "", true);

                } catch (Exception e) {
                    // On failure the pending row is forgotten, so the next result adds a row.
                    pendingActionView = null;
                    pendingActionImage = null;
                }
                break;

            case REQUEST_THEN: {
                try {
                    String selectedActionImageUri = data.getStringExtra("selected_action_image_uri");
                    actionDeviceId = data.getStringExtra("selected_action_device_id");
                    actionThreshold = data.getStringExtra("selected_action_threshold");

                    // An empty image uri keeps the previous one; a null one throws and ends in the
                    // catch.
                    if (!selectedActionImageUri.isEmpty())
                        actionImageUri = selectedActionImageUri;

                    // The picked action record replaces actionData and is the record the next
                    // setup screen opens for.
                    actionData = new JSONObject(data.getStringExtra("selected_action_data"));

                    String actionTemplateName = actionData.getString("template_name_text");

                    if (pendingActionView != null && pendingActionImage != null) {
                        updateActionView(actionDeviceId, actionThreshold, actionImageUri, actionData, pendingActionView, pendingActionImage);
                        pendingActionView = null;
                        pendingActionImage = null;
                    } else
                        addActionView(actionDeviceId, actionThreshold, actionImageUri, actionData, "", "", true);

                    ((TextView) findViewById(R.id.then)).setText(String.format("%s %s", getString(R.string.Then), actionTemplateName));

                } catch (Exception e) {
                    // The pending row is dropped here as well, so a failed pick never leaves a
                    // stale target.
                    pendingActionView = null;
                    pendingActionImage = null;
                }

            }
            break;

            // A new trigger pick redraws the trigger area the same way onCreate does. Any failure,
            // including null data from a closed picker, clears the trigger and shows the empty
            // state; action rows are kept.
            case REQUEST_WHEN: {
                try {
                    triggerDeviceId = data.getStringExtra("selected_trigger_device_id");
                    triggerThreshold = data.getStringExtra("selected_trigger_threshold");
                    triggerImageUri = data.getStringExtra("selected_trigger_image_uri");
                    triggerData = new JSONObject(data.getStringExtra("selected_trigger_data"));

                    String triggerTemplateName = triggerData.getString("template_name_text");
                    String deviceStr = doUpdateDeviceListThread.get_device_data(triggerDeviceId).optString("name", "");
                    doUpdateDeviceListThread.get_device_gateway_name(triggerDeviceId);

                    Bitmap triggerBitmap = ImageCache.getImage(triggerImageUri);
                    ((ImageView) findViewById(R.id.when_img)).setImageBitmap(triggerBitmap);
                    ((RelativeLayout.LayoutParams)((ImageView) findViewById(R.id.when_img)).getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                    ((RelativeLayout.LayoutParams)((ImageView) findViewById(R.id.when_img)).getLayoutParams()).leftMargin = Utility.GetDP(this, 16);

                    ((EditText) findViewById(R.id.when_text)).setText(Html.fromHtml(String.format("<font color=#000000>%s</font><br><font color=#aaaaaa>%s</font>", triggerTemplateName, deviceStr)));
                    ((EditText) findViewById(R.id.when_text)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (triggerData.length() == 0) {
                                Intent intent = new Intent();
                                intent.setClass(EditRuleDetailActivity.this, AddRuleWhenActivity.class);
                                EditRuleDetailActivity.this.startActivityForResult(intent, REQUEST_WHEN);
                            } else {
                                Intent intent = new Intent();
                                Bundle b = new Bundle();
                                b.putString("trigger_data", triggerData.toString());
                                b.putString("trigger_threshold", triggerThreshold.toString());
                                intent.putExtras(b);
                                intent.setClass(EditRuleDetailActivity.this, AddRuleWhenSetupActivity.class);
                                EditRuleDetailActivity.this.startActivityForResult(intent, REQUEST_WHEN_SETUP);
                            }
                        }
                    });
                    ((TextView) findViewById(R.id.when)).setText(String.format("%s %s", getString(R.string.When), triggerTemplateName));
                    ((ImageView) findViewById(R.id.when_img)).setBackgroundResource(R.drawable.icon_play_01);

                    ((ImageView) findViewById(R.id.then_img)).setVisibility(View.VISIBLE);

                    ((ImageView) findViewById(R.id.when_delete)).setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    triggerDeviceId = "";
                    triggerThreshold = "";
                    triggerImageUri = "";
                    triggerData = new JSONObject();

                    ((ImageView) findViewById(R.id.when_img)).setBackground(null);
                    ((ImageView) findViewById(R.id.when_img)).setImageResource(R.drawable.control_add_50p);
                    ((RelativeLayout.LayoutParams)((ImageView) findViewById(R.id.when_img)).getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, 1);

                    ((EditText) findViewById(R.id.when_text)).setText("");
                    ((EditText) findViewById(R.id.when_text)).setOnClickListener(null);

                    ((TextView) findViewById(R.id.when)).setText(getString(R.string.When));

                    ((ImageView) findViewById(R.id.when_delete)).setVisibility(View.GONE);
                }
            }
            break;

            // Setup changes only the device id and threshold, and the template name comes from the
            // existing triggerData. A failure is ignored and keeps any field that was already
            // assigned.
            case REQUEST_WHEN_SETUP: {
                try {
                    triggerDeviceId = data.getStringExtra("selected_trigger_device_id");
                    triggerThreshold = data.getStringExtra("selected_trigger_threshold");

                    String triggerTemplateName = triggerData.getString("template_name_text");
                    String deviceStr = doUpdateDeviceListThread.get_device_data(triggerDeviceId).optString("name", "");
                    doUpdateDeviceListThread.get_device_gateway_name(triggerDeviceId);

                    ((EditText) findViewById(R.id.when_text)).setText(Html.fromHtml(String.format("<font color=#000000>%s</font><br><font color=#aaaaaa>%s</font>", triggerTemplateName, deviceStr)));
                } catch (Exception e) {
                }
            }
            break;
        }

        // Runs after every result so the Then header matches the visible rows.
        updateThenSection();
    }
}
