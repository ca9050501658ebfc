package com.calsarex.Ada.Dand.Masih;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's content view and its action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout, so its views can be looked up right after onCreate.
     */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The screen has built its views by now, so it gets the toolbar colour for its controls; its
     * ad is loaded once the screen has shown.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getColorTheme(this), -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends a screen's menu creation after it has inflated its own items. The screens pass false
     * for includeSharedItems: there are no items shared by all screens to add.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean includeSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the screen has shown, when an ad may be loaded; the screens load theirs.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Tells the screen the toolbar's background and title colours; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * Tells whether a screen can navigate up to a parent screen.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * A parent is reachable when one of the activity's parent classes is in the app. The
         * style names the navigation style; parents are found the same way in each.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not part of this app
                }
            }
            return false;
        }
    }
}
