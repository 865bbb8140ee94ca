/*
 * Every screen built on this class is set up in one fixed order. The subclass's setContentView
 * runs first. Then the view with id toolbar is looked up and, only when isToolbarEnabled answers
 * true, becomes the action bar, with Up shown as isParentReachable answers. In onPostCreate, the
 * theme's colorPrimary and the icon colour of the toolbar_theme overlay are passed to
 * onToolbarSwatchReady. Subclasses steer all this by overriding the boolean hooks, which all
 * answer false here, and getParentClassNamesArray, which ParentHelper walks; Up in the menu only
 * finishes the screen.
 */
package com.dratatec.mcdavomusicas;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout, then its toolbar, and hands the
 * toolbar's colours to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether a screen's Up can lead anywhere: one of its parent screens must exist.
     */
    public static class ParentHelper {
        /**
         * Walks the names in order and answers true at the first one Class.forName can load; a
         * screen that is not an AndromoActivity, or that lists no parents as this base does,
         * answers false.
         */
        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity))
                return false;
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException ex) {
                    // Not in this build.
                }
            }
            return false;
        }
    }

    /**
     * Calls setContentView with the screen's layout.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Screens that colour their own window answer false.
     */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Told the toolbar's primary colour and its icon and text colour.
     */
    protected void onToolbarSwatchReady(int primaryColor, int primaryIconTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // findViewById gives null when the layout has no toolbar view, and the check below lets
        // such layouts through; setContentView must run first or the lookup finds nothing.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * After the screen's own onCreate, so the views it inflated take the colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // When toolbar_theme resolves to 0 no theme is obtained, and -1 is passed as the icon
            // colour instead.
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    theme != 0 ? ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, theme)) : -1);
        }
    }

    /**
     * Only the menu reaches the platform's onCreateOptionsMenu here; the inflater and searchable
     * flag go no further in this base.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchable) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up (android.R.id.home) closes this screen rather than starting a parent, so the back
        // stack decides where the user lands.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
