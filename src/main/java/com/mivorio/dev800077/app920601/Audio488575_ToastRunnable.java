package com.mivorio.dev800077.app920601;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying no track info could be obtained.
 */
final class Audio488575_ToastRunnable
	implements
		Runnable
{
	final Audio488575 audio;
	
	Audio488575_ToastRunnable(Audio488575 _audio) {
		super();
		audio = _audio;
	}

	@Override
	public final void run() {
		// Report there is no info for the item.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
