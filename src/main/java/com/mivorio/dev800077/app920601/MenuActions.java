package com.mivorio.dev800077.app920601;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

/**
 * The app's shared options (the dashboard options menu, on every screen too).
 */
final class MenuActions {
    /** Handles an item of the dashboard options menu; false for any other item. */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.about_text)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return true;
        }
        return false;
    }
}
