/*
 * Each screen supplies its layout, toolbar choice, Up target and Analytics label through abstract
 * hooks that this base calls during the lifecycle: onCreate sets up the network helper, layout and
 * action bar, onPostCreate reads the toolbar colour, onStart and onStop report to Analytics, and
 * the menu handlers add Preferences and handle Up. Up asks the subclass's parent list through
 * findParentClass, which ActivityState also uses to answer from outside.
 */
package com.mivorio.dev746621.app851884;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The base of every screen: it sets up the content and the toolbar through the subclass's hooks,
 * reports the screen to Analytics, adds the Preferences item to the options menu and handles Up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Whether the Up arrow is shown. */
    protected abstract boolean isParentReachable();

    /** Class names of the parent screens, the first loadable one other than this screen wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the subclass's layout hook, so NetworkState has a context by the time
        // any screen code queries it.
        NetworkState.init(getApplicationContext());
        // The layout must be in place before the toolbar lookup below, and when isToolbarEnabled
        // is true it must contain R.id.toolbar.
        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
        }
        ActionBar actionBar = getSupportActionBar();
        // The action bar is null when no toolbar is installed and the theme provides none, so the
        // Up arrow is then silently skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Called here rather than from onCreate, once the subclass has finished its layout.
        int backgroundColor = -1;
        View toolbar = findViewById(R.id.toolbar);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        // Only a plain ColorDrawable gives a colour; gradients, images or a missing toolbar report
        // -1, and the text colour is always reported as -1 from here.
        if (background instanceof ColorDrawable) {
            backgroundColor = ((ColorDrawable) background).getColor();
        }
        onToolbarSwatchReady(backgroundColor, -1);
    }

    /**
     * The toolbar's colours are known. -1 means none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The label is the type and title joined by ": ", so type "List" with title "Home" reports
        // "List: Home".
        Analytics.activityStart(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.activityStop(this);
    }

    /**
     * Called by the ad service once a delayed ad may load. The ad stand-in never calls it.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The framework path always adds Preferences; subclasses that build their own menus can
        // call the overload with false to leave it out.
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * Adds the items common to every screen (Preferences) when addCommonItems is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        if (addCommonItems) {
            menu.add(Menu.NONE, R.id.preferences, Menu.NONE, R.string.options_menu_preferences);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up starts the parent with CLEAR_TOP, so an existing instance of it in the task comes
        // forward and the screens above it are closed; this screen finishes either way, so with no
        // parent Up just closes it.
        if (id == android.R.id.home) {
            Class<?> parent = findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        } else if (id == R.id.preferences) {
            startActivity(new Intent(this, MivorioPreferencesActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first class named by the activity's parent list that loads and is not its own, or null.
     */
    private static Class<?> findParentClass(MivorioActivity activity) {
        // The order of the array decides the parent, and entries must be fully qualified class
        // names because Class.forName is used.
        for (String name : activity.getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                // Skipping the screen's own class keeps a screen that lists itself from reopening
                // itself on Up.
                if (parent != activity.getClass()) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // not in this build: try the next one
            }
        }
        return null;
    }

    /**
     * Answers whether a screen has a parent to go Up to.
     */
    public static class ActivityState {
        public ActivityState() {
        }

        /**
         * True iff activity is a MivorioActivity with a loadable parent other than itself. Only
         * the "material" style has parents.
         */
        public boolean isParentReachable(Activity activity, String style) {
            // The && chain reaches findParentClass only for the material style and a
            // MivorioActivity, so the cast never fails.
            return "material".equals(style) && activity instanceof MivorioActivity
                    && findParentClass((MivorioActivity) activity) != null;
        }
    }
}
