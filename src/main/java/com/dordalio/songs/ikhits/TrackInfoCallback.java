/*
 * Passes the outcome of a track info request on to the owning screen: a result goes to
 * showTrackInfo with the item, and only error codes -3 and -1 store their message.
 */
package com.dordalio.songs.ikhits;

final class TrackInfoCallback implements TrackInfoRequest.Listener
{
	final Audio535940 owner;
	final AudioItem item;

	TrackInfoCallback(final Audio535940 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String message, int code)
	{
		if ((code == -3) || (code == -1))
			owner.trackInfoError = message;
	}
}
