package tw.com.galmevel.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.galmevel.view.view.SimpleNavigationBar;

/**
 * Editor of an action group: a rule group whose trigger is the play-button template (button "1").
 * Opened by ActionActivity (extras action_group_id and action_group_data both "", a new group) and
 * by EditActionActivity (the group's id and its rules as a JSON array). The rows are edited and
 * saved as in the rule editor, with the button trigger fixed; the result carries reset_action.
 */
public class EditActionDetailActivity extends EditRuleDetailActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // rule_data and rule_group_data are written onto the intent before super.onCreate, so the
        // inherited rule editor starts with them.
        Bundle extras = getIntent().getExtras();
        String groupDataStr = extras.getString("action_group_data", "");
        try {
            JSONArray group = groupDataStr.isEmpty() ? new JSONArray() : new JSONArray(groupDataStr);
            JSONObject rule;
            // An existing group is edited through its first rule. An empty one gets a new rule in
            // the group: status on, notification off, and the button template as trigger on device
            // "0".
            if (group.length() > 0) {
                rule = group.getJSONObject(0);
            } else {
                JSONObject template = getButtonTemplate();
                JSONObject trigger = new JSONObject();
                trigger.put("id", template.getString("id"));
                trigger.put("device_id", "0");
                trigger.put("value", template.optString("fixed_value", ""));
                trigger.put("image", template.optString("image", ""));

                rule = new JSONObject();
                rule.put("group_id", extras.getString("action_group_id", ""));
                rule.put("status", "1");
                rule.put("notification", "0");
                rule.put("trigger", trigger);
            }
            getIntent().putExtra("rule_data", rule.toString());
            getIntent().putExtra("rule_group_data", group.toString());
        } catch (Exception e) {
        }

        super.onCreate(savedInstanceState);

        ((SimpleNavigationBar) findViewById(R.id.edit_rule_detail_navbar)).setTitle(getString(R.string.ActionDetails));
        // The play button is the trigger of every action group, so it cannot be changed here.
        findViewById(R.id.when_delete).setVisibility(View.GONE);
        // Null listeners leave the trigger row with nothing to open.
        findViewById(R.id.when_img).setOnClickListener(null);
        findViewById(R.id.when_text).setOnClickListener(null);
    }

    /** The first trigger template that is a play button. */
    public static JSONObject getButtonTemplate() throws Exception {
        // Throws when no template has button "1". onCreate catches that.
        JSONArray triggers = doUpdateTriggerListThread.get_trigger_list();
        for (int i = 0; i < triggers.length(); i++) {
            if (triggers.getJSONObject(i).optString("button").equals("1"))
                return triggers.getJSONObject(i);
        }
        throw new Exception("no button template");
    }

    public boolean saved = false;

    @Override
    public void saveRule() {
        // Set only when the user saves. finish reports it.
        saved = true;
        super.saveRule();
    }

    /** The rule editor answers reset_rule; the action screens read reset_action. */
    @Override
    public void finish() {
        Intent result = new Intent();
        // Always RESULT_OK. Both flags are false when the user left without saving.
        result.putExtra("reset_action", saved);
        result.putExtra("reset_rule", saved);
        setResult(RESULT_OK, result);
        super.finish();
    }
}
