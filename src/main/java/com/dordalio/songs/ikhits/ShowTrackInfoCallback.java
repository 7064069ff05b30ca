package com.dordalio.songs.ikhits;

final class ShowTrackInfoCallback implements TrackDetailsCallback
{
	final Audio535940 owner;
	final AudioItem item;

	ShowTrackInfoCallback(final Audio535940 owner, final AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackDetails result)
	{
		// Closes dialog 3 before dialog 2 opens. A null result still opens dialog 2, with blank
		// artist, album and genre.
		owner.removeDialog(3);
		Audio535940.hideTrackInfoProgress(owner);
		owner.infoTitle = item.title;
		
		if (result != null)
		{
			owner.infoArtist = result.artist;
			owner.infoAlbum = result.album;
			owner.infoGenre = result.genre;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}

		owner.infoComment = "";
		owner.infoLocation = item.location;
		// The fields are filled before the views refresh, so the views show this item.
		Audio535940.refreshTrackInfoViews(owner);
		owner.trackInfoShown = true;
		Audio535940.resetTrackInfoState(owner);
		owner.showDialog(2);
	}
}
