package com.meldetec.gerakansenamkegel;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

/**
 * The base of the app's screens.
 * onCreate calls the setContentView() hook, so a subclass finds its views after super.onCreate.
 */
public abstract class AndromoActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the action bar is read and before the subclass's onCreate goes on, so
        // the subclass can use its views right after super.onCreate.
        setContentView();

        ActionBar actionBar = getActionBar();
        // A theme without an action bar gives null here, and no up arrow is shown.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Shows the title in the action bar, when the screen has one.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getActionBar();
        // Without the toolbar flag, the title is left as it was.
        if (isToolbarEnabled() && (actionBar != null)) {
            actionBar.setTitle(titleResId);
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** The class names of the activities that this one may go up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();
}
