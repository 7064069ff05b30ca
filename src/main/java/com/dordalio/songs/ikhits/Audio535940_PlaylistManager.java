/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * field and to private shared preferences, so the static status queries can read it from any
 * context. A loaded or expanded playlist becomes the static currentPlaylist, which a later expand
 * or save reads, and AudioService is told about it. Cancel requests are caught in onStartCommand
 * on the main thread and reach the worker through volatile flags and the current loader or
 * expander.
 */
package com.dordalio.songs.ikhits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio535940_PlaylistManager extends IntentService
{
	/**
	 * Created in onCreate; every broadcast in this class goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The last status set. It is volatile because onDestroy reads it on the main thread while
	 * intents are handled on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared across service instances. LOAD and EXPAND replace it on success, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	/**
	 * The file store for the load or save under way, kept so that a cancel can mark it CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.FileStore loader;
	/**
	 * The builder for the expand under way, kept so that a cancel or onDestroy can call its cancel
	 * method.
	 */
	private volatile Playlist.Builder expander;

	public Audio535940_PlaylistManager()
	{
		super("Audio535940_PlaylistManager");
	}

	/**
	 * Builds a LOAD request; a max age of 0 turns the expiry check off, so any stored playlist is
	 * accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent result = new Intent("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.action.LOAD", null, context, Audio535940_PlaylistManager.class);
		result.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	/**
	 * Returns the loaded playlist or null. On null the status says why: STALE, NOT_FOUND or
	 * ERROR_LOADING, or it stays LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist result = null;
		loader = new Playlist.FileStore();
		
		if (loader != null)
		{
			long now = 0;
			
			try
			{
				now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if ((!loader.isCancelled()) && (loader.state != Playlist.FileStore.State.FAILED))
				{
					// check if playlist has expired

					long age = now - loader.timestamp;
					
					// A maxAge of zero or less accepts any age; otherwise the age must lie in
					// 0..maxAge. With the 86,400,000 ms default, a file saved 25 hours ago is
					// stale, and so is one with a future timestamp, which gives a negative age.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						result = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for a cancel, so it is told even if the request then reports
						// CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the last stored status, turned back into its constant by valueOf, or UNKNOWN when
	 * none has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.dordalio.songs.ikhits.Audio535940.PlaylistManager", MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	public static String getActionPrefix()
	{
		return "com.dordalio.songs.ikhits.Audio535940.PlaylistManager.";
	}

	/**
	 * Sets the playlist that the next EXPAND or SAVE request works from.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to
	 * ERROR_SAVING, as does an IOException; both report through broadcastError with no playlist
	 * id.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// save the given playlist
		
		if ((playlist != null) && (filename != null) && (!(filename.equals(""))))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.FileStore(playlist);
			
			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the stored copy in step: the field feeds the STATUS extra of broadcasts,
	 * and the stored copy feeds readStatus.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent i = new Intent();
		i.setAction("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void storeStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.dordalio.songs.ikhits.Audio535940.PlaylistManager", MODE_PRIVATE);
		SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);

		if (editor != null)
		{
			editor.putString(key, status.name());
			// commit writes synchronously, so a readStatus call made after setStatus returns
			// already sees the new value.
			editor.commit();
		}
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent i = new Intent();
		i.setAction("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, so receivers can tell which failure
		// occurred.
		i.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			i.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			i.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper ctx)
	{
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels work left unfinished when the service is destroyed. The loader is left alone
		// while the status is SAVING, so this does not mark a save in progress as cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.state == Playlist.FileStore.State.PENDING) || (loader.state == Playlist.FileStore.State.RUNNING)))
			loader.state = Playlist.FileStore.State.CANCELLED;
		
		if ((expander != null) && ((expander.state == Playlist.Builder.State.PENDING) || (expander.state == Playlist.Builder.State.RUNNING)))
			expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, in the order the intents were started.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
	
			if ("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.action.LOAD".equals(action))
			{
				// load the playlist if it isn't too old
	
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.FILENAME");
				// Without the extra, playlists older than 24 hours (86,400,000 ms) count as stale.
				final long maxAge = intent.getLongExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				boolean error = false;
				
				if ((filename != null) && (!(filename.equals(""))))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// The cancel check comes before the result check, so a playlist that did load
					// is still reported as CANCELLED_LOADING if a cancel arrived meanwhile.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						final Intent i = new Intent();
						i.setAction("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast is sent, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						i.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					else
					{
						final Intent i = new Intent();
						i.setAction("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status comes from loadPlaylist and tells STALE, NOT_FOUND and
						// ERROR_LOADING apart.
						i.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					}
				}
				else
					error = true;
				
				// Only a null or empty filename sets error; load failures were already reported
				// above.
				if (error)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.action.EXPAND".equals(action))
			{
				// expand the current playlist, optionally saving it
	
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the playlist to expand; currentPlaylist is replaced only if the
				// expand succeeds.
				final Playlist fromPlaylist = currentPlaylist;
				
				if (fromPlaylist != null)
				{
					String playlistId = fromPlaylist.id;
					Playlist playlist = null;
					Resources resources = getResources();
					final int filesResId = intent.getIntExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.FILENAME");
					// A save follows only when the extra asks for it and the filename is not the
					// empty string.
					boolean saveAfter = (!("".equals(filename)) && intent.getBooleanExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// A cancel before expanding starts is reported once, below.
					if (!cancelled && (fromPlaylist != null) && (resources != null))
					{
						// The builder keeps the source playlist's id and name and copies its
						// title, creator, description and artwork; the four string arrays come
						// from resource ids in the extras, which default to 0.
						expander = new Playlist.Builder(fromPlaylist.id, fromPlaylist.name);
						
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
			
							expander.title = fromPlaylist.title;
							expander.creator = fromPlaylist.creator;
							expander.description = fromPlaylist.description;
							expander.artwork = fromPlaylist.artwork;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					
					// As with LOAD, a cancel takes precedence over a built playlist.
					if (cancelled || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						final Intent i = new Intent();
						i.setAction("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
						// With saveAfter set, the status then passes from EXPANDED through SAVING
						// to SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(currentPlaylist);
						
						// save the playlist after expanding (if required)
						
						if (saveAfter)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.action.SAVE".equals(action))
			{
				// save the current playlist
				
				setStatus(PlaylistStatus.SAVING);
				// Setting SAVING here means even a save that fails its argument checks passes
				// through SAVING before ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // IntentService queues intents from here and handles them later on its worker thread, so a
        // CANCEL has to act here to reach an operation that is already running.
        if ((intent != null) && "com.dordalio.songs.ikhits.Audio535940.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
        	// cancel the current operation
        	
        	cancelled = true;
        	
        	if (loader != null)
        		loader.state = Playlist.FileStore.State.CANCELLED;
        	
        	if (expander != null)
        		expander.cancel();
        	
        	stopSelf();
        }
		
		return super.onStartCommand(intent, flags, startId);
	}
}
