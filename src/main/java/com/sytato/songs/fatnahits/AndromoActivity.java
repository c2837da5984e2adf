package com.sytato.songs.fatnahits;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate inflates the screen through the setContentView() hook and
 * makes the layout's toolbar the action bar. Once the subclass has made its views,
 * onToolbarSwatchReady is called; there is no header image to take a swatch from, so both of its
 * colours are -1.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to: one of the class names of
     * getParentClassNamesArray, relative to the package, that is not the screen itself.
     */
    static class ParentChecker {
        boolean isReachable(AndromoActivity activity, String style) {
            String own = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                if (!own.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /** Inflates the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    /** -1 for either colour means there is none. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int toolbarBackgroundColor);

    /** Called once the screen has been laid out, for content that waits until then. */
    public void onDelayedAdLoad() {
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }

        getWindow().getDecorView().post(new Runnable() {
            @Override public void run() {
                onDelayedAdLoad();
            }
        });
    } // end onCreate(Bundle)

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int stringResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        } else {
            setTitle(stringResId);
        }
    }

    /**
     * The menu the subclass inflated is shown as it is. The flag asks for the base's own items,
     * of which this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
