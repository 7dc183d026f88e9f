package tw.com.galmevel.view.activity;

import android.content.Intent;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import tw.com.galmevel.view.DeviceViewActivity;
import tw.com.galmevel.view.R;
import tw.com.galmevel.view.fragment.AddGroupDialogFragment;
import tw.com.galmevel.view.view.GroupListView;

/**
 * Base of the screens with the side menu: the navigation bar hands it the drawer, and the screen
 * opens or closes the menu through it.
 */
public class DrawerActivity extends DialogActivity implements GroupListView.GroupListListener {

    public DrawerLayout drawerLayout;

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    /**
     * Does nothing until the navigation bar has handed over the drawer.
     */
    public void toggleMenu() {
        if (drawerLayout != null) {
            toggleMenu(!drawerLayout.isDrawerOpen(Gravity.LEFT));
        }
    }

    public void toggleMenu(boolean open) {
        if (drawerLayout == null) {
            return;
        }
        if (open) {
            drawerLayout.openDrawer(Gravity.LEFT);
        } else {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    public void onClickAddGroupItem() {
        toggleMenu(false);
        new AddGroupDialogFragment().show(getSupportFragmentManager(), "add_new_group");
    }

    /**
     * Fills the side menu's group list with the groups the main screen shows as pages, in order.
     */
    public void update_groups(String tag, JSONArray groups) {
        List<GroupListView.GroupItem> items = new ArrayList<>();
        // A null array gives an empty list.
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            // Skipped entries leave no gap, so a list position equals the main screen's page index
            // that gogoToSelectedGroup passes on.
            if (group == null || !DeviceViewActivity.shouldShowGroup(group)) continue;
            String id = group.optString("id");
            String name = group.optString("name");
            // The two built-in groups show local names instead of the server's.
            if (id.equals("-1")) {
                name = getString(R.string.MyDevice);
            } else if (id.equals("-999")) {
                name = getString(R.string.DeletedDevice);
            }
            items.add(new GroupListView.GroupItem(id, name));
        }
        GroupListView listView = findViewById(R.id.items);
        listView.setGroupList(tag, items);
        // Set again on every refresh; the list has only this one listener.
        listView.setListener(this);
    }

    /**
     * Opens the main screen on the chosen group's page.
     */
    @Override
    public void goToSelectedGroup(int position) {
        toggleMenu(false);
        Intent intent = new Intent(this, DeviceViewActivity.class);
        intent.putExtra("group_index", position);
        // Returns to an existing main screen, closing the screens above it, instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
