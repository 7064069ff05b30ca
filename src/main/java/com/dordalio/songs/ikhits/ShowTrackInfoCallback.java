package com.dordalio.songs.ikhits;

final class ShowTrackInfoCallback implements TrackDetailsCallback
{
	final Audio535940 owner;
	final AudioItem item;

	ShowTrackInfoCallback(final Audio535940 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackDetails result)
	{
		// Closes the wait dialog before the info dialog opens. A null result still opens it, with
		// blank artist, album and genre.
		Audio535940.hideTrackInfoProgress(owner);
		owner.trackInfoTitle = item.title;
		
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.infoGenre = result.genre;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.infoGenre = "";
		}

		owner.trackInfoDescription = "";
		owner.infoLocation = item.uri;
		// The fields are filled before the views refresh, so the views show this item.
		Audio535940.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio535940.resetTrackInfoState(owner);
		owner.showDialog(Audio535940.DIALOG_TRACK_INFO);
	}
}
