/*
 * Shows the action templates a rule's "then" step can use in a horizontal strip, and returns the
 * chosen action's settings to the calling screen. onCreate reads the "trigger_data" extra, sets it
 * as a filter on doUpdateActionListThread, registers this activity as an observer and fires an
 * update. update() posts MSG_UPDATE_ACTIONS to message_handler, which copies the action list and
 * calls populateActionList to build the strip and select the first entry. Tapping a template lists
 * its actions, and tapping an action opens AddRuleThenSetupActivity, whose result is passed back
 * upward together with the stored image uri and action data.
 */
package tw.com.galmevel.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.galmevel.view.activity.DialogActivity;
import tw.com.galmevel.view.view.SimpleNavigationBar;

public class AddRuleThenActivity extends DialogActivity implements Observer{

    /**
     * Built with the no-argument Handler constructor inside onCreate, so it is bound to that
     * thread's Looper and update() can post to it from any thread.
     */
    public Handler message_handler = null;

    /**
     * Replaced as a whole on each MSG_UPDATE_ACTIONS and read by populateActionList, both while
     * holding dataLock.
     */
    public JSONArray actionList = new JSONArray();
    /**
     * Must be reentrant: populateActionList holds it while its simulated first click runs
     * selectAction, which locks it again on the same thread.
     */
    public ReentrantLock dataLock = new ReentrantLock();

    /**
     * Set by selectAction and returned in onActivityResult as "selected_action_image_uri".
     */
    public String selected_image_uri = "";
    /**
     * Serialized JSON of the action row last tapped, stored just before the setup screen opens so
     * onActivityResult can return it.
     */
    public String selected_action_data = "";

    public JSONObject triggerData = new JSONObject();

    /**
     * Taken from the trigger data's "available_action_list" and passed to doUpdateActionListThread
     * as the filter.
     */
    public JSONArray available_action_list = new JSONArray();

    public final String logTag = "Actions";
    public final int MSG_SHOW_PROGRESS = 0;
    public final int MSG_UPDATE_ACTIONS = 1;

    /**
     * Request code for AddRuleThenSetupActivity; onActivityResult handles no other code.
     */
    public final int REQUEST_ACTION_SETTINGS = 2;

    /**
     * Static wrappers that let the anonymous handler reach the progress bar methods.
     */
    public static void showProgress(AddRuleThenActivity in_instance) { in_instance.showProgressBar(); };
    public static void hideProgress(AddRuleThenActivity in_instance) { in_instance.hideProgressBar(); };

    /**
     * One template group in the strip, holding its name, its action items and the uri of its icon;
     * a click selects it.
     */
    public class ActionTemplateItem implements View.OnClickListener
    {
        public ActionTemplateItem(String in_name, JSONArray in_item_list, String in_image_uri)
        {
            this.template_name = in_name;
            this.actions = in_item_list;
            this.image_uri = in_image_uri;
        }

        /**
         * Rebuilds the action_settings container from scratch, adding for each action a 60dp row
         * with its "text" and then a 2dp grey divider.
         */
        public void showSettings()
        {
            LinearLayout linearLayoutAction = (LinearLayout) findViewById(R.id.action_settings);
            TextView lbl = (TextView) findViewById(R.id.action_name);

            lbl.setVisibility(View.VISIBLE);
            lbl.setText(this.getTemplateName());

            // Clears the previous template's rows so selecting another template replaces them
            // instead of adding to them.
            linearLayoutAction.removeAllViews();

            for(int i = 0; i < this.actions.length(); i++)
            {
                try {
                    // An entry that is not an object or has no "text" throws before anything is
                    // added, so it is skipped with no row and no divider.
                    JSONObject itemData = this.actions.getJSONObject(i);
                    String show_text = itemData.getString("text");

                    TextView action_item = new TextView(AddRuleThenActivity.this);
                    LinearLayout.LayoutParams item_layout_param = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, Utility.GetDP(AddRuleThenActivity.this, 60));

                    item_layout_param.setMargins(30, 0, 0, 0);
                    action_item.setLayoutParams(item_layout_param);
                    action_item.setBackgroundColor(0xFFFFFFFF);
                    action_item.setTextColor(0xFF000000);
                    action_item.setText(show_text);
                    action_item.setGravity(Gravity.CENTER_VERTICAL);
                    // Each row carries its own item JSON, which its listener forwards to the setup
                    // screen.
                    action_item.setOnClickListener(new ActionSetupClickListener(itemData));

                    linearLayoutAction.addView(action_item);

                    View view = new View(AddRuleThenActivity.this);
                    view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utility.GetDP(AddRuleThenActivity.this, 2)));
                    view.setBackgroundColor(0xFF888888);

                    linearLayoutAction.addView(view);
                }
                catch(Exception e)
                {

                }
            }
        }

        /**
         * Returns the "template_name" of the first action entry that has one and ignores the
         * template_name field; returns an empty string for an empty list or when no entry has the
         * key.
         */
        public String getTemplateName()
        {
            for(int i = 0; i < this.actions.length(); i++)
            {
                try {
                    JSONObject itemData = this.actions.getJSONObject(i);
                    return itemData.getString("template_name");
                }
                catch(Exception e)
                {

                }
            }
            /* Unexpected */
            return "";
        }

        /**
         * Under dataLock, tags this template as selected in the adapter, redraws the strip, lists
         * its actions and records its image uri. The casts rely on populateActionList having
         * already installed a CircularImageArrayAdapter.
         */
        public void selectAction()
        {
            dataLock.lock();
            HorizontalListView action_scroll_view = (HorizontalListView) findViewById(R.id.actions);
            ((CircularImageArrayAdapter)action_scroll_view.getAdapter()).setSelectedTag(this.template_name);
            ((CircularImageArrayAdapter)action_scroll_view.getAdapter()).notifyDataSetChanged();
            this.showSettings();
            /* Update selected image uri */
            selected_image_uri = this.image_uri;
            dataLock.unlock();
        }

        @Override
        public void onClick(View v)
        {
            this.selectAction();
        }

        public String template_name;
        public JSONArray actions;
        public String image_uri;
    };

    /**
     * Sends a strip tap to the matching template listener, then scrolls so the tapped item is
     * centred, assuming all items share the tapped view's width. Example: width 100, position 4,
     * parent width 300 gives 400 + 50 - 150 = 300.
     */
    public class ActionItemClickListener implements AdapterView.OnItemClickListener
    {
        public ActionItemClickListener(View.OnClickListener[] in_listeners)
        {
            this.listeners = in_listeners;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The modulo maps positions from the circular adapter back onto the listeners, e.g.
            // position 7 with 3 listeners goes to index 1; the listeners ignore their view, so
            // null is passed.
            this.listeners[position % this.listeners.length].onClick(null);

            /* Also center the clicked view if it is not centered */

            int scrollX = (position * view.getWidth()) + (view.getWidth()/2) - (parent.getWidth() / 2);

            ((HorizontalListView)parent).scrollTo(scrollX);
        }

        public View.OnClickListener[] listeners;
    };

    /**
     * Opens AddRuleThenSetupActivity for one action, sending its JSON as the "action_data" extra.
     */
    public class ActionSetupClickListener implements View.OnClickListener
    {
        public ActionSetupClickListener(JSONObject in_item_data)
        {
            this.action_data = in_item_data;
        }

        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent();
            intent.setClass(AddRuleThenActivity.this, AddRuleThenSetupActivity.class);

            Bundle bundle = new Bundle();

            selected_action_data = this.action_data.toString();

            bundle.putString("action_data", selected_action_data);

            intent.putExtras(bundle);

            // The result is handled in onActivityResult under REQUEST_ACTION_SETTINGS.
            startActivityForResult(intent, REQUEST_ACTION_SETTINGS);
        }

        public JSONObject action_data;
    };


    /**
     * Rebuilds the strip from actionList while holding dataLock, showing only groups that pass
     * hasAvailableModel and whose first icon is in ImageCache.
     */
    public void populateActionList()
    {
        dataLock.lock();

        HorizontalListView action_list = (HorizontalListView) findViewById(R.id.actions);

        // Produces pairs of template name and that template's action items.
        ArrayList<Pair<String, JSONArray>> model_grouping = doUpdateActionListThread.group_by_template_name(actionList);

        Bitmap bitmaps[] = null;
        View.OnClickListener listeners[] = null;

        /* Dynamic add items into gallery */

        ArrayList<Bitmap> bitmap_list = new ArrayList<Bitmap>();
        ArrayList<View.OnClickListener> listener_list = new ArrayList<View.OnClickListener>();
        ArrayList<String> tag_list = new ArrayList<String>();

        /* Try to add bitmaps, when it has available models */

        for(int i = 0; i < model_grouping.size(); i++)
        {
            try
            {
                String template_name = model_grouping.get(i).first;
                JSONArray action_template_list = model_grouping.get(i).second;

                if(hasAvailableModel(action_template_list) == true) {
                    /* Put the data to lists */
                    ArrayList<String> image_uris = doUpdateActionListThread.get_image_uri_from_template_item(action_template_list);
                    // The first image uri serves as the group's icon; if the list is empty, get(0)
                    // throws and the catch drops the group.
                    String image_uri = image_uris.get(0);

                    Bitmap image_bitmap = ImageCache.getImage(image_uri);

                    // A group is added to all three lists or to none, so bitmap i, listener i and
                    // tag i always describe the same template.
                    if(image_bitmap != null) {
                        bitmap_list.add(image_bitmap);
                        listener_list.add(new ActionTemplateItem(template_name, action_template_list, image_uri));
                        tag_list.add(template_name);
                    }
                }
            }
            catch(Exception e)
            {

            }
        }

        // When no group qualifies, the adapter and item listener from any earlier build stay as
        // they were.
        if(bitmap_list.size() > 0) {

            bitmaps = bitmap_list.toArray(new Bitmap[bitmap_list.size()]);
            listeners = listener_list.toArray(new View.OnClickListener[listener_list.size()]);

            String[] tags = tag_list.toArray(new String[tag_list.size()]);

            action_list.setAdapter(new CircularImageArrayAdapter(
                    this, R.layout.image_list_item_layout, bitmaps, tags, true));

            // After the listener is set, the first template is clicked programmatically so a
            // default selection appears, which reenters dataLock.
            action_list.setOnItemClickListener(new ActionItemClickListener(listeners));

            /* Simulate a click for a default action */
            listeners[0].onClick(null);
        }

        dataLock.unlock();
    }

    /**
     * Returns true as soon as any model in any action's "available_model_list" passes
     * doUpdateDeviceListThread.if_contain_model. Entries without that list are skipped, and an
     * empty array gives false.
     */
    public boolean hasAvailableModel(JSONArray action_list)
    {
        boolean bhas_available_model = false;

        /* Enumerate actions */

        for(int i = 0; i < action_list.length(); i++)
        {
            try
            {
                JSONObject action_item = action_list.getJSONObject(i);
                JSONArray action_model_list = action_item.getJSONArray("available_model_list");

                /* Enumerate available models */

                for(int j = 0; j < action_model_list.length(); j++) {
                    if (doUpdateDeviceListThread.if_contain_model(action_model_list.getString(j))) {
                        bhas_available_model = true;
                        break;
                    }
                }

                if(bhas_available_model == true)
                    break;
            }
            catch(Exception e)
            {

            }
        }

        return bhas_available_model;
    }

    /**
     * Passes on the three values from the setup screen plus the stored image uri and action data,
     * then finishes with RESULT_OK. The result code is not checked; if data is null,
     * getStringExtra throws, the catch swallows it, and this screen stays open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_ACTION_SETTINGS) {
            try{
                String selected_deviceId = data.getStringExtra("selected_action_device_id");
                String selected_threshold = data.getStringExtra("selected_action_threshold");
                String selected_value = data.getStringExtra("selected_action_duration");

                Intent return_intent = new Intent();

                return_intent.putExtra("selected_action_device_id", selected_deviceId);
                return_intent.putExtra("selected_action_threshold", selected_threshold);
                return_intent.putExtra("selected_action_duration", selected_value);
                return_intent.putExtra("selected_action_image_uri", selected_image_uri);
                return_intent.putExtra("selected_action_data", selected_action_data);

                setResult(RESULT_OK, return_intent);
                finish();
            }catch(Exception e){

            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_rule_then);

        SimpleNavigationBar navigationBar = (SimpleNavigationBar) findViewById(R.id.add_rule_then_navbar);

        /* Initialize navigation bar */
        navigationBar.initialize(this);

        navigationBar.setTitle(this.getString(R.string.SelectAction));
        navigationBar.enableBackButton();

        message_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages arriving while the handler's thread is flagged interrupted are dropped.
                if (!Thread.currentThread().isInterrupted())
                {
                    switch (msg.what)
                    {
                        case MSG_SHOW_PROGRESS:
                        {
                            showProgress(AddRuleThenActivity.this);
                            break;
                        }

                        case MSG_UPDATE_ACTIONS:
                        {
                            // The progress bar shown by MSG_SHOW_PROGRESS is hidden once fresh
                            // data arrives.
                            hideProgress(AddRuleThenActivity.this);
                            /* Lock data mutex and load action data */

                            dataLock.lock();
                            // The list is copied under the lock and then rendered;
                            // populateActionList takes the lock again itself.
                            actionList = doUpdateActionListThread.get_action_list();
                            dataLock.unlock();

                            populateActionList();

                            break;
                        }
                    }
                }
            }
        };

        // The caller must supply "trigger_data" as a JSON string with an "available_action_list"
        // array.
        String current_data = this.getIntent().getExtras().getString("trigger_data");

        try {
            JSONObject trigger_data = new JSONObject(current_data);
            triggerData = trigger_data;
            available_action_list =  trigger_data.getJSONArray("available_action_list");
        }
        catch(Exception e)
        {
            // finish() only schedules closing, so the rest of onCreate still runs with the default
            // empty filter list.
            this.finish();
        }

        /* Show progress and filter the action list by the available actions */
        message_handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        // The filter must be set before fire_update so the refreshed list is narrowed to this
        // trigger's actions.
        doUpdateActionListThread.setup_filter_list(this.available_action_list);

        doUpdateActionListThread.add_observer(this, null, null);
        // Results come back asynchronously through update(), not as a return value.
        doUpdateActionListThread.fire_update();
    }

    @Override
    public void onDestroy() {
        /* Reset the filter list */
        JSONArray empty_list = new JSONArray();

        // Restores an empty filter, undoing the one set in onCreate, before this observer is
        // removed.
        doUpdateActionListThread.setup_filter_list(empty_list);

        doUpdateActionListThread.remove_observer(this);
        super.onDestroy();
    }

    /* From observable */
    @Override
    public void update(Observable observable, Object data)
    {
        Log.wtf(logTag, "Got notified");
        // update() may run on the notifying thread, so the refresh is posted to message_handler,
        // where views can be changed.
        message_handler.sendEmptyMessage(MSG_UPDATE_ACTIONS);
    }
}
