package com.dordalio.songs.ikhits;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio535940 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio535940 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback that shows the info dialog with only the title and location filled in. The
		// state is reset before the fields are set.
		Audio535940.hideTrackInfoProgress(owner);
		Audio535940.resetTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.infoGenre = "";
		owner.trackInfoDescription = "";
		owner.infoLocation = item.uri;
		Audio535940.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(Audio535940.DIALOG_TRACK_INFO);
	}
}
