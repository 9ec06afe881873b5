package com.draridor.abdulkadirsehitoglu;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the subclass's layout, puts the toolbar up as the action
 * bar, shows Up when a parent screen of this app is reachable, and reports start and stop to
 * the activity tracker.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Looks for the first class named by an AndromoActivity's getParentClassNamesArray() that is
     * an activity of this app.
     */
    public static class ParentActivityChecker
    {
        /**
         * True when the activity has a parent screen in this app. The key names the caller's
         * layout; this plain check does not depend on it.
         */
        public boolean isReachable(Activity activity, String key)
        {
            return findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity)
        {
            if (!(activity instanceof AndromoActivity))
            {
                return null;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray())
            {
                try
                {
                    Class<?> parent = Class.forName(name, false, activity.getClassLoader());
                    if (Activity.class.isAssignableFrom(parent))
                    {
                        return parent;
                    }
                } catch (ClassNotFoundException e)
                {
                    // not a class of this app; try the next name
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null && isParentReachable() && !isDetailActivity())
        {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        int primaryColor = ThemeHelper.getPrimaryColor(this);
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().setStatusBarColor(primaryColor);
        }
        onToolbarSwatchReady(primaryColor, getApplicationInfo().theme);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityTracker.onActivityStarted(this, getActivityTitleForAnalytics(), getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        ActivityTracker.onActivityStopped(this);
    }

    /**
     * Up opens the parent screen found by ParentActivityChecker, on top of its existing instance.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            Class<?> parent = ParentActivityChecker.findParent(this);
            if (parent != null)
            {
                Intent up = new Intent(this, parent);
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(up);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets a subclass build its menu with the given inflater. Returns show, which tells the
     * system whether to display the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show)
    {
        super.onCreateOptionsMenu(menu);
        return show;
    }

    /**
     * Sets the subclass's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether R.id.toolbar in the layout becomes the action bar.
     */
    protected boolean isToolbarEnabled()
    {
        return false;
    }

    protected void setToolbarTitle(int resId)
    {
        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.setTitle(resId);
        }
    }

    /**
     * Called at the end of onCreate with the toolbar's colour (the theme's primary colour) and
     * the app's theme resource.
     */
    protected void onToolbarSwatchReady(int swatch, int activityTheme)
    {
    }

    /**
     * When true, the status bar is coloured with the theme's primary colour.
     */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of the screens Up may lead to; none by default.
     */
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    /**
     * A detail screen shows no Up arrow.
     */
    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return new ParentActivityChecker().isReachable(this, null);
    }

    /**
     * Hook for ads that load after the screen is up. The plain AdHelper never calls it.
     */
    public void onDelayedAdLoad()
    {
    }
}
