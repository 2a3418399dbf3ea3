package com.mivorio.dev800077.app920601;

import android.app.Activity;
import android.content.Context;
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

    /** The theme of the app's screens. */
    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The app's name; the same under every theme. */
    static String getAppName(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }
}
