/*
 * A started and bound service that plays a playlist's tracks one MediaPlayer at a time, on the
 * main thread. onStartCommand maps PLAY, PAUSE, STOP, PREVIOUS and NEXT onto play, pause, stop and
 * the playlist's cursor. A PLAY for a list that is not loaded yet is held until the static
 * onPlaylistLoaded hook delivers it. Each play replaces the player and prepares it asynchronously.
 * MediaPlayer callbacks then start playback, move to the next track or report an error. Every
 * state change is mirrored into the playlist and broadcast locally.
 */
package com.dordalio.songs.ikhits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets from the asset folder, a cached copy when
 * the shared audio cache holds one, else the URL. Reports its state as local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener
{
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.dordalio.songs.ikhits";
    /** The cache map file that Audio535940 shares with every player. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Lets the static playlist hooks run their work on the main thread, where the service's other
     * callbacks also run.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Lets the static hooks reach the running instance without keeping it alive; when it is empty,
     * the hooks do nothing.
     */
    private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    /** Where the next track starts, in milliseconds. */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private boolean autoPlay;
    /**
     * Set while a PLAY waits for another playlist to load; pendingIndex is the track it asked for.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    /**
     * Used only while there is no playlist; once a playlist is set, its own modes take precedence.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    public String getPlayAction() { return PREFIX + ".audio.action.PLAY"; }

    public String getPauseAction() { return PREFIX + ".audio.action.PAUSE"; }

    public String getStopAction() { return PREFIX + ".audio.action.STOP"; }

    public String getPreviousAction() { return PREFIX + ".audio.action.PREVIOUS"; }

    public String getNextAction() { return PREFIX + ".audio.action.NEXT"; }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Each new instance replaces the reference the static hooks use.
        running = new WeakReference<AudioService>(this);
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // The reference is cleared only if it still points here, so a newer instance stays
        // reachable.
        if (running.get() == this) {
            running.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(PREFIX + ".extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + ".extra.PLAYLIST_ID");
            // A null PLAYLIST_ID means the current playlist. A different id defers playback until
            // that list arrives through onPlaylistLoaded.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // Play once the playlist manager has loaded that list.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoPlay = true;
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + ".extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // If the load intent was cancelled, the request stays pending but will not
                        // autoplay, so a later load only sets the playlist.
                        autoPlay = false;
                    }
                }
            } else if ((state == State.Paused) && ((index == -1) || (playlist == null)
                                                  || AudioItem.isSameTrack(playlist.getItem(index), currentItem))) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();
                // -1 means there is no previous track, and the current one keeps playing.
                if (index != -1) play(index);
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // MANUAL tells the playlist the user skipped, in contrast with the AUTOMATIC
                // advance in onCompletion.
                int index = playlist.next(Playlist.Advance.MANUAL);
                if (index != -1) play(index);
            }
        }
        // After the process is killed, the system does not recreate the service just to deliver a
        // null intent.
        return START_NOT_STICKY;
    }

    /** The playlist manager loaded a list: a PLAY that waits for it goes on now. */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = running.get();
                // A load for a different id, or one arriving when nothing is pending, is ignored.
                if ((service != null) && (loaded != null) && (service.pendingPlaylistId != null)
                        && service.pendingPlaylistId.equals(loaded.id))
                {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    if (service.autoPlay) {
                        // A pending index of -1 makes play fall back to the current or first
                        // track.
                        service.play(service.pendingIndex);
                    }
                }
            }
        });
    }

    /** An expanded list with tracks serves a waiting PLAY like a loaded one. */
    static void onPlaylistExpanded(final Playlist expanded)
    {
        // A list that is still empty after expansion does not serve a waiting PLAY.
        if ((expanded != null) && (expanded.size() > 0)) {
            onPlaylistLoaded(expanded);
        }
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null) {
            // The service's fallback modes take the playlist's values so that they survive if the
            // playlist is later cleared.
            repeatMode = playlist.repeatMode;
            shuffleMode = playlist.shuffleMode;
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : shuffleMode;
    }

    public State getState() { return state; }

    public boolean isPrepared() { return (state == State.Playing) || (state == State.Paused); }

    public boolean isPlaying() { return state == State.Playing; }

    public boolean isPaused() { return state == State.Paused; }

    public boolean isStopped() { return state == State.Stopped; }

    /** True while the current track plays from its URL rather than a file here. */
    public boolean isStreaming() { return streaming && (state != State.Stopped); }

    public AudioItem getCurrentItem() { return currentItem; }

    public int getDuration()
    {
        // -1 while stopped or still preparing, when the player has no valid duration.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The current track's title, its file name when it has none, "" without a track. */
    public String getNowPlayingText()
    {
        if (currentItem == null) return "";
        if ((currentItem.title != null) && (currentItem.title.length() > 0)) return currentItem.title;
        return AudioItem.fileNameOf(currentItem.uri);
    }

    public void seekTo(int position)
    {
        // Seeks only a prepared player. Otherwise the position is kept for the next onPrepared.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent(PREFIX + ".broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + ".extra.SEEK_POSITION", position);
            broadcast(intent);
        } else {
            startPosition = position;
        }
    }

    /** Plays the track at index, or the current track (the first without one) for -1. */
    private void play(int index)
    {
        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with current index 3 plays track 3, and with no current track
            // (-1) it plays track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) return;

        // The old player is released first, so any late callbacks from it fail the player identity
        // checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        setState(State.Preparing);
        Intent trackChanged = new Intent(PREFIX + ".broadcast.TRACK_CHANGED");
        trackChanged.putExtra(PREFIX + ".extra.TRACK_INDEX", index);
        broadcast(trackChanged);
        Intent textChanged = new Intent(PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra(PREFIX + ".extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textChanged);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The cache is checked even for assets, but an asset always takes priority over a
            // cached copy.
            String cachedPath = cachedPathOf(item.uri);
            streaming = false;
            if (item.isAsset()) {
                // For example, folder "music" and uri "a.mp3" open the asset "music/a.mp3".
                String path = ((playlist.folder != null) && (playlist.folder.length() > 0))
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                // Only an http or https uri counts as streaming; other uris are handed to the
                // player as they are.
                streaming = item.isUrl();
                player.setDataSource(item.uri);
            }
            // Preparation finishes later in onPrepared or onError; until then the state stays
            // Preparing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while setting the source stops the service's playback and broadcasts the
            // error text.
            reportError();
        }
    }

    /** The downloaded copy of uri in the shared cache, null when there is none. */
    private static String cachedPathOf(String uri)
    {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILENAME);
        // Both the map's downloaded flag and the file itself must exist. If the file has been
        // removed, play falls back to the URL.
        if ((cache != null) && (uri != null) && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            if ((path != null) && new File(path).exists()) return path;
        }
        return null;
    }

    private void pause()
    {
        // A pause while Preparing or Stopped does nothing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume()
    {
        if (state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
    }

    private void stop()
    {
        releasePlayer();
        startPosition = 0;
        setState(State.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Ignores callbacks from a player that has since been replaced.
        if (mediaPlayer != player) return;
        // The stored start position is applied before start, so playback begins there, and it is
        // used only once.
        if (startPosition > 0) {
            player.seekTo(startPosition);
            startPosition = 0;
        }
        player.start();
        setState(State.Playing);
    }

    /** At the end of a track the playlist's repeat and shuffle modes pick the next one. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        if (mediaPlayer != player) return;
        // A -1 from the playlist, or no playlist at all, ends playback with stop.
        int next = (playlist != null) ? playlist.next(Playlist.Advance.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        if (mediaPlayer == player) {
            reportError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void reportError()
    {
        releasePlayer();
        setState(State.Stopped);
        Intent intent = new Intent(PREFIX + ".broadcast.ERROR");
        // The message uses the current item's text, which remains set after the player is
        // released.
        intent.putExtra(PREFIX + ".extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play,
                                                                   getNowPlayingText()));
        broadcast(intent);
    }

    private void setState(State newState)
    {
        state = newState;
        // Mirrors the state into the playlist so that its holders see it without a broadcast.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = new Intent(PREFIX + ".broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + ".extra.STATE", newState.name());
        intent.putExtra(PREFIX + ".extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast gets the default category, so receivers' filters must allow it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
