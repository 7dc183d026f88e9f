/*
 * Wraps a toolbar, inflated from simple_navigation_bar, that becomes the host activity's support
 * action bar, and exposes title, colour, visibility, up-indicator and drawer-toggle controls. The
 * constructors only inflate and look up views. initialize must then be called with the activity,
 * because every method that goes through getSupportActionBar reads the activity field, and the
 * action bar exists only after setSupportActionBar. The colour setters and addDrawer work on the
 * toolbar directly and do not need the activity.
 */
package tw.com.galmevel.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.amplitude.api.Amplitude;

import tw.com.galmevel.view.R;
import tw.com.galmevel.view.activity.DrawerActivity;

public class SimpleNavigationBar extends RelativeLayout {

    public Context context;
    public RelativeLayout navBar;
    public Toolbar toolbar;
    public AppCompatActivity activity;

    /**
     * Registers the toolbar as the activity's action bar; call this before setTitle, show, hide or
     * any enable method.
     */
    public void initialize(AppCompatActivity activity) {
        this.activity = activity;
        this.activity.setSupportActionBar(this.toolbar);
    }

    public void setTitle(String title) {
        this.activity.getSupportActionBar().setTitle(title);
    }

    /**
     * Colours the inner toolbar rather than this layout, so the visible bar takes the colour.
     */
    @Override
    public void setBackgroundColor(int bgColor) {
        this.toolbar.setBackgroundColor(bgColor);
    }

    public void setTextColor(int txtColor) {
        this.toolbar.setTitleTextColor(txtColor);
    }

    public SimpleNavigationBar(Context context) {
        super(context);
        initViews(context);
    }

    public SimpleNavigationBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SimpleNavigationBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflates with this view as the root, so the layout's views become children of this
     * RelativeLayout and findViewById finds them here.
     */
    public final void initViews(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.simple_navigation_bar, this);
        navBar = findViewById(R.id.simple_nav_bar);
        toolbar = findViewById(R.id.nav_toolbar);
    }

    /**
     * Keeps the inner layout and the activity's action bar in step; hide uses GONE so the bar
     * takes no space.
     */
    public void show() {
        navBar.setVisibility(VISIBLE);
        this.activity.getSupportActionBar().show();
    }

    public void hide() {
        navBar.setVisibility(GONE);
        this.activity.getSupportActionBar().hide();
    }

    /**
     * The three enable methods differ only in the up indicator drawable they set.
     */
    public void enableBackButton() {
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
    }

    public void enableGreyBackButton() {
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_grey);
    }

    public void enableCancelButton() {
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void addDrawer(DrawerActivity drawerActivity, DrawerLayout drawer) {
        drawerActivity.setDrawerLayout(drawer);

        // Both accessibility descriptions use the Timeline string. With the drawer indicator
        // disabled, the toggle shows ic_drawer as a fixed icon instead of the animated one.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(drawerActivity,
                drawer,
                toolbar,
                R.string.Timeline,
                R.string.Timeline);
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(R.drawable.ic_drawer);
        drawer.addDrawerListener(toggle);

        // Set after the toggle is created, because the toggle installs its own navigation click
        // listener when given a toolbar. This replacement logs ClickToggleButton through Amplitude
        // and opens or closes the left drawer itself.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Amplitude.getInstance().logEvent("ClickToggleButton");
                if (drawer.isDrawerOpen(Gravity.LEFT)) {
                    drawer.closeDrawer(Gravity.LEFT);
                } else {
                    drawer.openDrawer(Gravity.LEFT);
                }
            }
        });

        // Runs last so the toolbar icon matches the drawer's current open or closed state.
        toggle.syncState();
    }
}
