/*
 * Thin static wrappers over an activity's action bar and a menu item. The two action bar setters
 * do nothing when getActionBar() returns null, and setShowAsAction passes its flag bits straight
 * to the item.
 */
package app.ui;

import android.app.Activity;
import android.view.MenuItem;

public abstract class ActionBarCompat {
    static void setHomeEnabled(Activity activity, boolean enabled) {
        if (activity.getActionBar() != null) {
            activity.getActionBar().setHomeButtonEnabled(enabled);
        }
    }

    public static void setSubtitle(Activity activity, CharSequence subtitle) {
        if (activity.getActionBar() != null) {
            activity.getActionBar().setSubtitle(subtitle);
        }
    }

    static void setShowAsAction(@SuppressWarnings("SameParameterValue") MenuItem item, @SuppressWarnings("SameParameterValue") int actionEnum) {
        item.setShowAsAction(actionEnum);
    }
}
