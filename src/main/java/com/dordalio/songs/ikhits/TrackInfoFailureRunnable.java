package com.dordalio.songs.ikhits;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
	final Audio535940 owner;

	TrackInfoFailureRunnable(final Audio535940 owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and reports the failure with a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
