package com.dordalio.songs.ikhits;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
	final Audio535940 owner;

	TrackInfoFailureRunnable(final Audio535940 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Closes the wait dialog and reports the failure with a long toast.
		owner.removeDialog(Audio535940.DIALOG_TRACK_INFO_WAIT);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
