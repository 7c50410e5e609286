package app.norvomex.texting.Activities;

import android.app.Activity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import androidx.legacy.app.ActionBarDrawerToggle;

/**
 * Keeps the DashboardActivity for its title fields. The separate Activity parameter is the one
 * passed to the superclass.
 */
class DrawerToggleListener extends ActionBarDrawerToggle {
    final DashboardActivity activity;

    DrawerToggleListener(DashboardActivity act, Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = act;
    }

    /**
     * Called when a drawer has settled in a completely closed state.
     */
    @Override
    public void onDrawerClosed(View view) {
        // Closed and open both show title, the screen's (setTitle stores what it shows, so showing
        // drawerTitle here lost a picked number's title). invalidateOptionsMenu rebuilds the menu
        // for the new drawer state.
        activity.setTitle(activity.title);
        activity.invalidateOptionsMenu();
    }

    /**
     * Called when a drawer has settled in a completely open state.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        activity.setTitle(activity.title);
        activity.invalidateOptionsMenu();
    }
}
