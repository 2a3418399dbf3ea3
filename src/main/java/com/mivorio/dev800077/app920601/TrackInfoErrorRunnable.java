/*
 * Clears dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev800077.app920601;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio488574 outer;
	
	TrackInfoErrorRunnable(Audio488574 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
