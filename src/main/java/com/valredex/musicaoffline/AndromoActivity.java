package com.valredex.musicaoffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's content, makes its toolbar the action bar
 * with the screen's title and an up button when a parent screen is reachable, and tells the
 * screen the toolbar's colours once it is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Whether any parent screen named by a screen can be opened, found out once and then kept.
     */
    public static class ParentReachability {
        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String theme) {
            if (reachable == null) {
                reachable = false;
                for (String name : activity.getParentClassNamesArray()) {
                    try {
                        Class.forName(name);
                        reachable = true;
                    } catch (ClassNotFoundException ignored) {
                    }
                }
            }
            return reachable;
        }
    }

    /**
     * Sets the screen's content view.
     */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called with the toolbar's background and title colours once the screen is built; -1 for a
     * colour that is not known.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    /**
     * Called when ads that were held back may be shown.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary),
                                 ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, ThemeUtils.resolveAttr(this, R.attr.toolbar_theme))));
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(titleResId);
    }

    /**
     * The screen's options menu has been inflated; display says whether it is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
        return super.onCreateOptionsMenu(menu) && display;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
