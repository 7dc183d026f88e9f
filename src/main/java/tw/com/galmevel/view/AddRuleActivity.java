package tw.com.galmevel.view;

import android.os.Bundle;

/**
 * "Add rule" from the rule list (RuleActivity, request 11): the rule editor opened on an empty,
 * enabled rule group with notifications on. Done saves the picked trigger and actions as a new
 * group and returns reset_rule=true, so the list reloads; Back returns reset_rule=false.
 */
public class AddRuleActivity extends EditRuleDetailActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These defaults go in before super.onCreate so the editor starts from them. An intent
        // that already carries rule_data is left as it is.
        if (!getIntent().hasExtra("rule_data")) {
            getIntent().putExtra("rule_data", "{\"group_id\":\"\",\"status\":\"1\",\"notification\":\"1\"}");
            getIntent().putExtra("rule_group_data", "[]");
        }
        super.onCreate(savedInstanceState);
    }
}
