package tw.com.galmevel.view.activity;

import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Base of the screens with the side menu: the navigation bar hands it the drawer, and the screen
 * opens or closes the menu through it.
 */
public class DrawerActivity extends DialogActivity {

    public DrawerLayout drawerLayout;

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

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
}
