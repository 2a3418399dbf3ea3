package com.mivorio.dev800077.app920601;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares the app: a chooser for a plain text message naming it.
 */
final class ShareHelper {
    static Intent createShareIntent(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.listening_to, activity.getString(R.string.app_name)));
        return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
    }
}
