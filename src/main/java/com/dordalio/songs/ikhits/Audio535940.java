/*
 * Shows one audio playlist as a list with transport controls, and drives playback by sending
 * intents to a bound AudioService and downloads through a bound AudioCacheService. onCreate either
 * builds the playlist directly from string-array resources or, when the playlist is expandable,
 * asks Audio535940_PlaylistManager to load, expand or save it; PlaylistManagerReceiver then
 * installs whatever list the manager produced. onStart binds both services and registers local
 * broadcast receivers, and onStop saves the playlist, cancels the background cache sync and
 * releases those bindings and registrations. The fields playlist, audioService and
 * audioCacheService are shared by the click handlers, the context menu, the receivers and
 * CacheSyncTask. Because the bindings complete asynchronously, these paths test those fields
 * before use.
 */
package com.dordalio.songs.ikhits;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays a list of audio files.
 */
public class Audio535940 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuProvider
{

    //
    // Public methods
    //

    @Override
    public void onItemClicked(int index)
    {
        // A negative index names no row, so nothing is played and the playlist's current index is
        // left as it was.
        if (index < 0) {
            return;
        }

        // playTrackAt moves the playlist's current index and, if the service is bound, sends it a
        // play intent for this row.
        playTrackAt(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row index and its group id names the action, so
     * onContextItemSelected can recover both from a single MenuItem. An invalid index or a missing
     * playlist leaves the menu empty. A null item still gets the ringtone, notification, alarm and
     * share entries under a generic header, but it gets no info, cache or player entries.
     */
    @Override
    public void onBuildContextMenu(ContextMenu menu, int idx)
    {
        if ((playlist != null) && playlist.isValidIndex(idx)) {
            AudioItem item = playlist.getItem(idx);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, idx, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only when hasPhoneService finds a phone radio. A device that
            // returns no TelephonyManager counts as having one.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(GROUP_RINGTONE, idx, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION_SOUND,
                         idx, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(GROUP_ALARM_SOUND, idx,
                         0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(GROUP_SHARE, idx, 0, R.string.audio_context_menu_share);
            }

            if (item != null) {
                // The cache and player entries read the item's uri, so they are added only for a
                // non-null item.
                addCacheAndPlayerEntries(menu, item, idx);
            }
        }
    }

    /**
     * Offers each cache and player entry only where its handler in onContextItemSelected can act.
     */
    private void addCacheAndPlayerEntries(ContextMenu menu, AudioItem item, int idx)
    {
        // isCurrent is true only when the service holds this same playlist and that playlist's
        // current index is this row. The play, pause and stop entries below depend on it.
        boolean isCurrent = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(idx);
        // With no cache service bound, the state counts as NONE. downloading is then false and
        // cached is false, so the download entries can still be offered and the request is routed
        // by intent.
        CacheItem.Status cacheState = (audioCacheService != null)
                ? audioCacheService.getItem(item.uri).state : CacheItem.Status.NONE;
        boolean downloading = (cacheState == CacheItem.Status.QUEUED) || (cacheState == CacheItem.Status.DOWNLOADING);
        boolean cached = (audioCacheService != null) && audioCacheService.isCached(item.uri);

        // Downloading is offered only for a downloadable item that is not a live stream and is
        // neither cached, queued nor downloading. Once a download starts, these two entries give
        // way to the cancel entry.
        if (item.isDownloadable() && !item.type.isLiveStream() && !cached && !downloading) {
            menu.add(GROUP_PLAY_AND_CACHE, idx, 0, R.string.audio_context_menu_play_and_cache);
            menu.add(GROUP_CACHE, idx, 0, R.string.audio_context_menu_cache);
        }
        if (downloading) {
            menu.add(GROUP_CANCEL_CACHE, idx, 0, R.string.audio_context_menu_cancel_cache);
        }
        // When isCurrent is false, the second test is skipped, so audioService is dereferenced
        // only after isPlayingCurrentPlaylist has found it non-null. For the current row, exactly
        // one of play and pause is offered, chosen by isPlaying; any other row always gets play.
        if (!isCurrent || !audioService.isPlaying()) {
            menu.add(GROUP_PLAY, idx, 0, R.string.audio_context_menu_play);
        }
        if (isCurrent && audioService.isPlaying()) {
            menu.add(GROUP_PAUSE, idx, 0, R.string.audio_context_menu_pause);
        }
        // Stop is offered for the current row in any state except stopped, including paused.
        if (isCurrent && !audioService.isStopped()) {
            menu.add(GROUP_STOP, idx, 0, R.string.audio_context_menu_stop);
        }
        // Restart needs the bound player and applies either to the current row or to any row the
        // cache already knows. These are the two cases the GROUP_RESTART handler treats
        // separately.
        if ((audioService != null) && (isCurrent || ((audioCacheService != null) && audioCacheService.containsItem(item.uri)))) {
            menu.add(GROUP_RESTART, idx, 0, R.string.audio_context_menu_restart);
        }
        if (cached) {
            menu.add(GROUP_DELETE_CACHE, idx, 0, R.string.audio_context_menu_delete_cache);
        }
    }

    //
    // Protected methods
    //

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio535940_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The array holds class names without a package; onCreate searches it to compute
        // parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The write-settings screen opened by requestWriteSettings returns here. The result code
        // is not consulted; canWriteSettings is read again instead. If the grant was given, the
        // parked action moves on to the storage-permission step. Otherwise the parked type and row
        // are cleared, so a later permission result cannot act on them.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // A value of -1 in either field means no action is parked.
                if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1)) {
                    requestStorageAndSet(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches on the view id; a view whose id matches no branch does nothing.
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play first hands the activity's playlist to the service, so that the TRACK_INDEX
            // extra refers to this list. With no playlist, index 0 is sent. startPosition is reset
            // to 0 before each play request, here and in the other play paths.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.dordalio.songs.ikhits.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.dordalio.songs.ikhits.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // If the service is playing this list, previous and next go to the service, which
            // changes track. Otherwise only the local current index moves and the list is redrawn
            // to show the new selection, without starting playback. With no playlist at all, a
            // toast reports it.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes. Any mode other than SEQUENTIAL
            // counts as on and switches back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            // setRepeatMode saves each step and announces it with a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the entries built by onBuildContextMenu: the item id is the playlist row and the
     * group id is the action. An action either acts directly on a bound service or leaves an
     * Intent in intent, which is started once after the switch. trackEvent marks the play actions.
     * Unknown groups and items without an id go to the superclass. Every handled group returns
     * true, even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int idx = item.getItemId();
        // An item id of -1 marks a menu item that carries no row, so this activity does not own
        // it.
        if (idx == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        boolean trackEvent = false;

        int groupId = item.getGroupId();
        switch (groupId) {
            case GROUP_TRACK_INFO:
                // The item is parked in pendingTrackItem before the wait dialog is shown, because
                // onPrepareDialog for that dialog reads it to start the lookup task.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(idx);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
                break;
            // Setting a system sound needs WRITE_SETTINGS first and then storage permission. If
            // WRITE_SETTINGS is missing, requestWriteSettings parks the type and row and opens the
            // settings screen, and onActivityResult resumes from there. The notification and alarm
            // cases follow the same two steps.
            case GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(SETTINGS_TYPE_RINGTONE, idx);
                    } else {
                        requestWriteSettings(SETTINGS_TYPE_RINGTONE, idx);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(SETTINGS_TYPE_NOTIFICATION, idx);
                    } else {
                        requestWriteSettings(SETTINGS_TYPE_NOTIFICATION, idx);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(SETTINGS_TYPE_ALARM, idx);
                    } else {
                        requestWriteSettings(SETTINGS_TYPE_ALARM, idx);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    String shareString;
                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(idx);
                        if (sharedItem != null) {
                            shareString = describeTrack(sharedItem);
                            // describeTrack returns an empty string for an item with neither a
                            // title nor a uri. The share text then falls back to the activity
                            // title found through parentIndex.
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, parentIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Starts a download whose completion plays the row. The play intent is wrapped in a
            // PendingIntent and handed to the cache, together with the download request. The play
            // intent carries the row, the playlist id, the manager's action prefix and a second
            // PendingIntent that loads the saved playlist file.
            case GROUP_PLAY_AND_CACHE:
                if (playlist != null) {
                    AudioItem which = playlist.getItem(idx);
                    if ((which != null) && which.isDownloadable() && !which.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestIdGenerator.
                        // PendingIntents whose request code and intent match are shared by the
                        // system, and the extras do not count in that match.
                        int requestId = RequestIdGenerator.next();

                        String useTitle = which.title;

                        Intent audioIntent = new Intent("com.dordalio.songs.ikhits.audio.action.PLAY",
                                                        null, this, AudioService.class);
                        audioIntent.putExtra("com.dordalio.songs.ikhits.extra.TRACK_INDEX", idx);
                        audioIntent.putExtra("com.dordalio.songs.ikhits.extra.PLAYER_TYPE", 0);
                        audioIntent.putExtra("com.dordalio.songs.ikhits.extra.PLAYLIST_ID", playlist.id);
                        audioIntent.putExtra("com.dordalio.songs.ikhits.extra.PLAYLIST_MANAGER_PREFIX",
                                             Audio535940_PlaylistManager.getActionPrefix());

                        // A null or empty title is left out rather than sent as an empty extra.
                        if ((useTitle != null) && (!useTitle.isEmpty())) {
                            audioIntent.putExtra("com.dordalio.songs.ikhits.extra.TITLE", useTitle);
                        }

                        Intent loadIntent = Audio535940_PlaylistManager.createLoadIntent(this,
                                "Audio535940_playlist.json");
                        audioIntent.putExtra("com.dordalio.songs.ikhits.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestId, audioIntent, 0);
                        if (playIntent != null) {
                            // With the cache service bound, the download is requested in process.
                            // Otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY set, which starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(which.uri, false, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.dordalio.songs.ikhits.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(),
                                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.dordalio.songs.ikhits.extra.FROM_URI", which.uri);
                                cacheIntent.putExtra("com.dordalio.songs.ikhits.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dordalio.songs.ikhits.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Uses the same eligibility test as play-and-cache, but only downloads the file. In
            // the unbound case the DOWNLOAD intent, with AUTOPLAY false, is left in intent and
            // started after the switch.
            case GROUP_CACHE:
                if (playlist != null) {
                    AudioItem which = playlist.getItem(idx);
                    if ((which != null) && which.isDownloadable() && !which.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.dordalio.songs.ikhits.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dordalio.songs.ikhits.extra.FROM_URI", which.uri);
                            intent.putExtra("com.dordalio.songs.ikhits.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.enqueueDownload(which.uri);
                        }
                    }
                }
                break;
            // The cancel request goes to FileDownloader only while the cache still reports QUEUED
            // or DOWNLOADING, so a download that finished after the menu opened is left alone. The
            // intent carries the uri, the current time and the key of the cache file currently
            // open, and it is started through the cache service's own context.
            case GROUP_CANCEL_CACHE:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem which = playlist.getItem(idx);
                    if (which != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String from = which.uri;
                        if ((cacheService.cache != null) && (from != null) && (from.length() > 0)) {
                            CacheItem.Status state = cacheService.cache.getState(from);
                            if ((state == CacheItem.Status.QUEUED) || (state == CacheItem.Status.DOWNLOADING)) {
                                Intent cancelIntent = new Intent("com.dordalio.songs.ikhits.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.dordalio.songs.ikhits.extra.FROM_URI", from);
                                cancelIntent.putExtra("com.dordalio.songs.ikhits.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.dordalio.songs.ikhits.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentKey);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Both play groups play the chosen row through playTrackAt and count as a play event.
            case GROUP_PLAY:
            case GROUP_PLAY_ALL:
                playTrackAt(idx);
                trackEvent = true;
                break;
            case GROUP_PAUSE:
                // Pause and stop act only if the service holds this playlist and the row is its
                // current one, which is the same test as isCurrent in the menu. A menu left open
                // for another row therefore does nothing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
            case GROUP_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            // For the current row, the service seeks to 0 and the cache entry is stored again
            // through setItemStateAt with 0 and its existing state. For any other row, only the
            // cache entry is stored this way. The list is redrawn only when one of these branches
            // ran.
            case GROUP_RESTART:
                if ((audioService != null) && (playlist != null)) {
                    boolean refreshList = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemStateAt(playlist.getUri(idx), 0, audioCacheService.getItem(playlist.getUri(idx)).state);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemStateAt(playlist.getUri(idx), 0, audioCacheService.getItem(playlist.getUri(idx)).state);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file for the row, either directly when the cache is bound or
            // through a DELETE intent that is started after the switch.
            case GROUP_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem which = playlist.getItem(idx);
                    if (which != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.dordalio.songs.ikhits.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dordalio.songs.ikhits.extra.FROM_URI", which.uri);
                        } else {
                            audioCacheService.deleteItem(which.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only the unbound cache paths, delete, pause and stop fill intent, so each of them needs
        // just this one startService.
        if (intent != null) {
            startService(intent);
        }

        if (trackEvent) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Sets up the controls and the list, restores the dialog and status state, and then obtains a
     * playlist in one of three ways. It requests a load from the manager when the playlist is
     * expandable and no manager job is running. It builds the playlist from resources when it is
     * not expandable. While a manager job is running, it waits for that job's broadcast. The
     * service bindings happen later, in onStart, so nothing here can rely on audioService.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // localBroadcastManager has to exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        Intent intent;

        setToolbarTitle(R.string.Audio535940_activity_title);

        // The controls layout is inflated into the stub; if inflation returns no view, the stub is
        // hidden instead.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View musicView = stub.inflate();
            if (musicView == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The layout has to contain R.id.recycler, because recycler is used below without a null
        // check.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 means not yet known. The index is the position of this class in activity_000_classes,
        // whose entries carry no package: with package com.dordalio.songs.ikhits the entry
        // "Audio535940" matches this class. Without a match it stays -1.
        if (parentIndex == -1) {
            String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int foundIndex = -1;
            for (int i = 0; i < classNamesArray.length; i++) {
                if (className.equals(packagePrefix + classNamesArray[i])) {
                    foundIndex = i;
                    break;
                }
            }
            parentIndex = foundIndex;
        }

        boolean myTrackInfoIsRestored = false;

        // On recreation, a parked pendingTrackItem counts as restored track-info state, just like
        // an open info dialog. Either one makes the playlist load below pass a max age of 0
        // instead of one day.
        if (savedInstanceState != null) {
            myTrackInfoIsRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = myTrackInfoIsRestored;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                myTrackInfoIsRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is put back into the title view, and statusText keeps driving
            // the placeholder checks.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to play once both the playlist and the service are ready;
            // -1 means none. refreshPlaylistView and playerConnection both check it, and whichever
            // finds both ready acts on it and clears it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        Playlist.Builder builder;

        autoPlayPending = false;

        // A new manager job is started only when none is running. Otherwise this activity waits
        // for the running job's broadcast, which PlaylistManagerReceiver handles.
        if (!Audio535940_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is one day on a plain start: 86400000 ms is 24 × 60 × 60 × 1000. It
                // is 0 when a track-info dialog was open or being fetched at recreation.
                long maxAgeMillis = 0L;
                if (!showingTrackInfo && !myTrackInfoIsRestored) {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // A non-expandable playlist is built directly from four string arrays: files,
                // titles, descriptions and types.
                builder = new Playlist.Builder(this);
                // expandPlaylistFromResources uses the same id, and syncPlaylistWithService
                // compares the id and ownerClassName field by field.
                builder.id = "Audio535940/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;

                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio535940_track_files),
                                  resources.getStringArray(R.array.Audio535940_track_titles),
                                  resources.getStringArray(R.array.Audio535940_track_descriptions),
                                  resources.getStringArray(R.array.Audio535940_track_types));

                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;

                // Add shuffle mode

                builder.shuffleMode = getShuffleMode();

                // Add repeat mode

                builder.repeatMode = getRepeatMode();

                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // A job is already running. On a fresh start, the expandable flag and the refresh
            // action are computed here, because no saved state supplies them. A running expand
            // shows the refresh progress, which is deferred if the menu does not exist yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio535940_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors read the title color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two track-info dialogs by id. onPrepareDialog runs before each show and fills
     * their content.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO_WAIT:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the wait dialog cancels the running lookup and drops the parked
                    // item. removeDialog discards the dialog, so the next showDialog creates it
                    // again.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            if (pendingTrackTask != null) {
                                pendingTrackTask.cancel(true);
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_TRACK_INFO_WAIT);
                            }
                        }
                    });
                }
                break;

            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can
                    // reach its text and scroll views.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    dialog = builder.setTitle(R.string.track_info_dialog_title)
                                    .setView(trackInfoView)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Clearing showingTrackInfo tells onSaveInstanceState,
                                            // and onCreate after recreation, that the dialog is
                                            // closed.
                                            showingTrackInfo = false;
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface)
                                        {
                                            showingTrackInfo = false;
                                        }
                                    })
                                    .create();
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown in the action bar; otherwise it
        // is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set. refreshMenuItem is cached so
        // that startRefreshProgress can expand its action view. A refresh that began before the
        // menu existed, marked by refreshInProgress, is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running lookup and drops the parked item and the service reference. Unbinding
        // has already happened in onStop.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Share takes its text from the service when it has a prepared track: the now-playing text,
     * plus the uri for url tracks. Otherwise it describes the playlist's current row, and it falls
     * back to the activity title. The shuffle items do not set processed, so they also reach the
     * superclass. The repeat items count as processed only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        Intent intent;

        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        } else if (itemId == R.id.refresh) {
            // The list position is saved before the playlist is rebuilt, so that
            // refreshPlaylistView can scroll back to it.
            saveListPosition();
            expandPlaylistFromResources();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();

            processed = true;
        } else if (itemId == R.id.share) {
            StringBuilder shareMessage = new StringBuilder();
            String messageText;

            boolean shouldBuildMessage = true;
            if (audioService != null) {
                if (audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as now-playing text.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && (!nowPlaying.equals(getString(R.string.no_track))))
                    {
                        shareMessage.append(getString(R.string.listening_to, nowPlaying));
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isUrl()) {
                        if (shareMessage.length() > 0) shareMessage.append(" ");
                        shareMessage.append(currentItem.uri);
                    }
                    shouldBuildMessage = false;
                }
            }
            // This fallback runs when there is no service or its track is not prepared.
            // describeTrack already wraps the text in the listening-to string.
            if (shouldBuildMessage) {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareMessage.append(describeTrack(audioItem));
                }
            }
            messageText = shareMessage.toString();

            if (messageText.length() == 0) {
                messageText = getString(R.string.listening_to, ActivityTitles.getTitle(this, parentIndex));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, messageText);
            startActivity(intent);
            processed = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            processed = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the list scroll position, the player state and the current row on every pause.
        // retainingConfig is set in onRetainCustomNonConfigurationInstance and cleared here.
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * For the info dialog, each field is filled from the trackInfo strings, and the heading, rule
     * and text of any empty field are hidden. For the wait dialog, the lookup task that suits the
     * parked item is started: stream metadata for live streams, an asset file descriptor for
     * assets, and the uri otherwise. If no item is parked, the wait dialog is simply removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView view;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // showingTrackInfo keeps a closed dialog from being filled, and trackInfoView
                // exists only after onCreateDialog has built the info dialog.
                if (showingTrackInfo && (trackInfoView != null)) {
                    view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            view.setText(trackInfoTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View viewHeading, viewLine;

                    viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                    viewLine = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                        if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                        if (viewLine != null) viewLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    viewHeading = trackInfoView.findViewById(R.id.album_heading);
                    viewLine = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                        if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                        if (viewLine != null) viewLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    viewHeading = trackInfoView.findViewById(R.id.year_heading);
                    viewLine = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                        if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                        if (viewLine != null) viewLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                        if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                        if (viewLine != null) viewLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    viewHeading = trackInfoView.findViewById(R.id.description_heading);
                    viewLine = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                        if (viewLine != null) viewLine.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the new description
                                // has been laid out, and it restores the trackInfoScrollY kept by
                                // onSaveInstanceState.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                        if (viewLine != null) viewLine.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TRACK_INFO_WAIT:
                {
                    // The item is copied to a final local, so the callbacks still have it after
                    // pendingTrackItem is cleared by showTrackInfo.
                    final AudioItem trackItem = pendingTrackItem;
                    if (trackItem != null) {
                        if (trackItem.type.isLiveStream()) {
                            // A stream whose metadata failed last time, recorded in lastBadHtml,
                            // is not queried again; empty info is shown at once instead.
                            if (differsFromLastBad(trackItem.uri)) {
                                pendingTrackItem = trackItem;
                                ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoTask.Listener()
                                {
                                    @Override
                                    public void onTrackInfo(TrackInfo trackInfo)
                                    {
                                        // Remember a stream whose metadata could not be read.
                                        if (trackInfo == null) {
                                            lastBadHtml = trackItem.uri;
                                        }
                                        showTrackInfo(trackItem, trackInfo);
                                    }
                                });
                                pendingTrackTask = shoutcastTask;
                                shoutcastTask.execute(new String[]{trackItem.uri});
                            } else {
                                showTrackInfo(trackItem, TrackInfo.empty());
                            }
                        } else {
                            pendingTrackItem = trackItem;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo trackInfo)
                                {
                                    showTrackInfo(trackItem, trackInfo);
                                }
                            };
                            // Assets are opened through the asset manager, under the playlist's
                            // folder when it has one. For example, folder music and uri a.mp3 give
                            // music/a.mp3.
                            if (trackItem.isAsset()) {
                                AssetInfoTask assetTrackTask = new AssetInfoTask(callback);
                                pendingTrackTask = assetTrackTask;
                                try {
                                    String assetFilename = trackItem.uri;
                                    String assetsFolder = playlist.folder;
                                    if ((assetsFolder != null) && (!"".equals(assetsFolder))) {
                                        assetFilename = assetsFolder + "/" + assetFilename;
                                    }
                                    assetTrackTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    pendingTrackTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(DIALOG_TRACK_INFO_WAIT);
                                                showTrackInfo(trackItem, TrackInfo.empty());
                                            }
                                        });
                                    }
                                }
                            } else {
                                UriInfoTask streamTrackTask = new UriInfoTask(callback);
                                pendingTrackTask = streamTrackTask;
                                streamTrackTask.execute(new String[]{trackItem.uri});
                            }
                        }
                    } else {
                        // With no parked item there is nothing to fetch, so the wait dialog is
                        // removed once preparation has finished.
                        if (handler != null) {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                                }
                            });
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current modes. getShuffleMode and getRepeatMode
     * read the preferences first, so the checkmarks follow the saved choice. A repeat mode other
     * than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu subMenu;
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemToCheck;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemToCheck = R.id.shuffle_mode_off;
                } else {
                    itemToCheck = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemToCheck = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the SETTINGS_TYPE value that requestStorageAndSet passed, so it selects
     * the sound type, and the row comes from pendingPermissionIndex. A denial sets nothing. The
     * parked values are cleared after every request code, including the ones handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case SETTINGS_TYPE_RINGTONE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(pendingPermissionIndex, SOUND_TYPE_RINGTONE);
                }
            }
            break;

        case SETTINGS_TYPE_NOTIFICATION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(pendingPermissionIndex, SOUND_TYPE_NOTIFICATION);
                }
            }
            break;

        case SETTINGS_TYPE_ALARM:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsSound(pendingPermissionIndex, SOUND_TYPE_ALARM);
                }
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // When a stopped activity with an expandable playlist comes back, the manager runs again.
        // An EXPANDED status expands from resources once more, and a SAVED status reloads the file
        // with a one-day max age. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio535940_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a restart caused by a configuration change; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Stores the track-info state and the status text under the keys that onCreate reads back.
        // The scroll offset is read from the live view and written only while the dialog is
        // showing.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // refreshInProgress is saved so that a deferred refresh indicator survives recreation and
        // is started by onCreateOptionsMenu.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        // Binds the player and the cache and registers three local receivers. Each step is
        // guarded, so a second onStart without an onStop registers nothing twice.
        // refreshPlaybackUi then shows the idle state until playerConnection reports the service.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bindService while one is still pending; onStop unbinds
        // and resets both flags.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;

            // Load the service in preparation, but do not play.
            Intent intent = new Intent("com.dordalio.songs.ikhits.audio.action.START",
                                       null, this, AudioService.class);

            intent.putExtra("com.dordalio.songs.ikhits.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound becomes true only in cacheConnection.onServiceConnected, which also registers
        // cacheLoadedReceiver; onStop releases both together.
        if (!cacheBound) {
            bindService(new Intent("com.dordalio.songs.ikhits.AudioCache.action.START", null, this,
                                   AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // One receiver takes all five player broadcasts, and it ignores them unless the service
        // holds this activity's playlist.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.dordalio.songs.ikhits.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.dordalio.songs.ikhits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.dordalio.songs.ikhits.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.dordalio.songs.ikhits.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.dordalio.songs.ikhits.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dordalio.songs.ikhits.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dordalio.songs.ikhits.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        // These broadcasts report the outcome of the load, expand and save requests that this
        // activity sends to the manager.
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter =
                new IntentFilter("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.
                addAction("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.
                addAction("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.
               addAction("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.
                addAction("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless a save or expand is already running, because a
        // running expand is followed by its own save.
        if (playlistExpandable &&
                (!Audio535940_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending, or one whose service disconnected, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            // cacheLoadedReceiver was registered when the cache bind completed, so it is
            // unregistered under the same cacheBound condition.
            localBroadcastManager.unregisterReceiver(cacheLoadedReceiver);
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Setting these to null makes the next use look the views up again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor)
    {
        // A background color of -1 means none was extracted, so the controls keep their
        // background. The title color is applied in either case, and applyThemeColors reads -1 as
        // a request to take the color from the theme.
        if (bgColor != -1) {

            toolbarColor = bgColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //
    // Inner Classes
    //

    /**
     * Brings the cache states of the playlist's tracks in line with the files
     * on storage and with the player state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * startCacheSync sets this before execute. The task reads the playlist and both services
         * through it on the worker thread.
         */
        Audio535940 activity;

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object resultObject)
        {
            // doInBackground returns a Boolean. true means some cache entry changed and the list
            // has to be redrawn.
            Boolean result = (Boolean) resultObject;
            if (!isCancelled() && result) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the rows and reconciles each cache entry. Kept downloads and DOWNLOADED entries
         * are checked against their file on external storage, queued entries are enqueued again
         * when a network is up, and PLAYING or STREAMING marks are cleared from rows that are not
         * current. With the player bound, the current row is then marked STREAMING, PLAYING or
         * PAUSED from the service. Without the player, only the file checks run. The loop stops
         * early when the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean externalStorageIsAvailable = false;
                String state = Environment.getExternalStorageState();
                // Read-only media still counts, because the checks below only test whether files
                // exist.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalStorageIsAvailable = true;
                }

                boolean networkIsAvailable = NetworkUtil.isNetworkAvailable();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem;
                    if (isSamePlaylist) {
                        currentTrackItem = activity.audioService.getCurrentItem();
                    } else {
                        currentTrackItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();

                    for (int i = 0; (i < trackCount) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;

                            boolean isCurrentTrack = false;
                            // A row is matched to the service's current item by comparing
                            // AudioItem.fileNameOf of both uris, ignoring case, rather than by
                            // index.
                            if ((currentTrackItem != null) && (item.uri != null) && (currentTrackItem.uri != null)) {
                                String thisAudioFile = AudioItem.fileNameOf(item.uri);
                                String currentTrackFile = AudioItem.fileNameOf(currentTrackItem.uri);
                                isCurrentTrack = thisAudioFile.equalsIgnoreCase(currentTrackFile);
                            }

                            if (activity.audioCacheService.containsItem(from)) {
                                CacheItem trackCacheItem = activity.audioCacheService.getItem(from);
                                // A kept download whose file is gone loses its retained flag, and
                                // its state is left as it is.
                                if (trackCacheItem.downloaded) {
                                    // Verify download item.

                                    boolean audioExists = false;
                                    // Without mounted storage, or with no file name recorded, the
                                    // file counts as missing.
                                    if (externalStorageIsAvailable &&
                                        (activity.audioCacheService != null) &&
                                        (trackCacheItem.fileName != null) &&
                                        (trackCacheItem.fileName.length() > 0))
                                    {
                                        File audioFile = new File(activity.audioCacheService.getItemPath(from));
                                        if (audioFile.exists()) {
                                            audioExists = true;
                                        }
                                    }
                                    if (!audioExists) {
                                        activity.audioCacheService.setItemRetained(from, false);
                                        result = true;
                                    }
                                } else {
                                    // Verify cached item.

                                    if (trackCacheItem.state == CacheItem.Status.DOWNLOADED) {
                                        // A DOWNLOADED cache entry is retained if its file exists
                                        // and reset to NONE if it does not. result turns true in
                                        // both cases, so any DOWNLOADED entry leads to a redraw.
                                        boolean audioExists = false;
                                        if (externalStorageIsAvailable &&
                                            (activity.audioCacheService != null) &&
                                            (trackCacheItem.fileName != null) &&
                                            (trackCacheItem.fileName.length() > 0))
                                        {
                                            File audioFile = new File(activity.audioCacheService.getItemPath(from));
                                            if (audioFile.exists()) {
                                                audioExists = true;
                                            }
                                        }
                                        if (audioExists) {
                                            activity.audioCacheService.setItemRetained(from, true);
                                        } else {
                                            activity.audioCacheService.setItemState(from, CacheItem.Status.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                // A QUEUED entry is enqueued again only while a network is up, and
                                // only for a downloadable item that is not a live stream. A
                                // PLAYING or STREAMING mark on a row that is not the service's
                                // current one becomes STOPPED.
                                CacheItem.Status cacheState = trackCacheItem.state;
                                if (networkIsAvailable && cacheState == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.Status.PLAYING) || (cacheState == CacheItem.Status.STREAMING)) {
                                    if ((!isSamePlaylist) || (!isCurrentTrack)) {
                                        activity.audioCacheService.setItemState(from, CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current row's mark follows the service, even for a row the cache
                            // did not contain. A stopped service leaves the mark unchanged.
                            if (isSamePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(from, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(from, CacheItem.Status.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(from, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the file checks run and no play-state marks
                    // change.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;

                            if (activity.audioCacheService.containsItem(itemPath)) {
                                CacheItem trackCacheItem = activity.audioCacheService.getItem(itemPath);
                                if (trackCacheItem.downloaded) {
                                    // Verify download item.

                                    boolean nameExists = false;
                                    if (externalStorageIsAvailable &&
                                        (activity.audioCacheService != null) &&
                                        (trackCacheItem.fileName != null) &&
                                        (trackCacheItem.fileName.length() > 0))
                                    {
                                        File audioFile = new File(activity.audioCacheService.getItemPath(itemPath));
                                        if (audioFile.exists()) {
                                            nameExists = true;
                                        }
                                    }

                                    if (!nameExists) {
                                        activity.audioCacheService.setItemRetained(itemPath, false);
                                        result = true;
                                    }
                                } else if (trackCacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    // Verify cached item.

                                    boolean itemExists = false;
                                    if (externalStorageIsAvailable &&
                                        (activity.audioCacheService != null) &&
                                        (trackCacheItem.fileName != null) &&
                                        (trackCacheItem.fileName.length() > 0))
                                    {
                                        File filenameToExamine = new File(activity.audioCacheService.getItemPath(itemPath));
                                        if (filenameToExamine.exists()) {
                                            itemExists = true;
                                        }
                                    }

                                    if (itemExists) {
                                        activity.audioCacheService.setItemRetained(itemPath, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemPath, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * Receives the results of loading, expanding and saving the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // LOADED and EXPANDED replace the activity's playlist with the manager's current one,
            // keep the modes chosen here, align it with the service's list and redraw it. LOADED
            // also saves the list back and refreshes the playback controls. NOT_LOADED falls back
            // to expanding from resources, and ERROR_EXPANDING ends the refresh progress.
            String action = intent.getAction();

            if ("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This test runs against the old playlist, before it is replaced: the service
                // counts as current if it had this list or had no list at all.
                boolean servicePlayerIsCurrent = (audioService != null) &&
                                                 ((audioService.getPlaylist() == null) ||
                                                  audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the list is replaced, so the preferred modes override
                // whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistLoaded = Audio535940_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {
                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (servicePlayerIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from the resource arrays
                // and saved after expansion, because SAVE_AFTER_EXPANDING is set.
                expandPlaylistFromResources();

            } else if ("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlayerIsCurrent = (audioService != null) &&
                                                 ((audioService.getPlaylist() == null) ||
                                                  audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistExpanded = Audio535940_PlaylistManager.getCurrentPlaylist();
                if (playlistExpanded != null) {
                    playlist = playlistExpanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (servicePlayerIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();

            } else if ("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's current track over to a newly arrived list and then installs that
         * list in the service. The field comparison below uses the playlist field, which both
         * callers set to list just before calling.
         */
        private void syncPlaylistWithService(Playlist list)
        {
            if ((audioService != null) && (list != null)) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null) {
                    Playlist.ensureInitialized();

                    // The lists count as the same if they are one object or equal in every listed
                    // field. If they differ and the service's list is not isSameAs the new one,
                    // the method returns without touching the service.
                    boolean same = true;
                    if (playlist != playerPlaylist) {
                        if (playlist != null) {
                            same = ObjectUtils.areEqual(playerPlaylist.ownerClassName, playlist.ownerClassName) &&
                                   ObjectUtils.areEqual(playerPlaylist.id, playlist.id) &&
                                   ObjectUtils.areEqual(playerPlaylist.updateMode, playlist.updateMode) &&
                                   ObjectUtils.areEqual(playerPlaylist.folder, playlist.folder) &&
                                   ObjectUtils.areEqual(playerPlaylist.shuffleMode, playlist.shuffleMode) &&
                                   ObjectUtils.areEqual(playerPlaylist.source, playlist.source) &&
                                   ObjectUtils.areEqual(playerPlaylist.repeatMode, playlist.repeatMode) &&
                                   ObjectUtils.areEqual(playerPlaylist.title, playlist.title) &&
                                   ObjectUtils.areEqual(playerPlaylist.items, playlist.items) &&
                                   ObjectUtils.areEqual(playerPlaylist.shuffleOrder, playlist.shuffleOrder);
                        } else {
                            same = false;
                        }
                    }

                    if (!same) {
                        if (!playerPlaylist.isSameAs(list)) {
                            return;
                        }

                        // Compare current items.
                        int playerIndex = playerPlaylist.getCurrentIndex();
                        // The current index is found in three steps: the service list's current
                        // index, if its item is the service's current item; otherwise the first
                        // equal item in the new list; otherwise the first item whose uri matches
                        // ignoring case. An index that is not valid for the new list leaves its
                        // current index unchanged.
                        if ((playerIndex == -1) ||
                            !AudioItem.isSameTrack(playerPlaylist.getItem(playerIndex), audioService.getCurrentItem()))
                        {
                            playerIndex = -1;

                            // Try to find the current track by item.
                            AudioItem savedItem = audioService.getCurrentItem();
                            if (savedItem != null) {
                                if (list.items != null) {
                                    int itemCount = list.items.size();
                                    for (int i = 0; i < itemCount; ++i) {
                                        if (savedItem.equals(list.items.get(i))) {
                                            playerIndex = i;
                                            break;
                                        }
                                    }
                                }

                                if (playerIndex == -1) {
                                    // Try to find the current track by path.

                                    String savedFilename = savedItem.uri;
                                    if ((list.items != null) &&
                                        (savedFilename != null))
                                    {
                                        int itemCount = list.items.size();
                                        for (int i = 0; i < itemCount; ++i) {
                                            AudioItem listItem = list.items.get(i);
                                            if (savedFilename.equalsIgnoreCase(listItem.uri)) {
                                                playerIndex = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (list.isValidIndex(playerIndex)) {
                            list.setCurrentIndex(playerIndex);
                        }
                    }

                    // The new list records the service's state, which saveListPosition later
                    // stores as playerState.
                    list.playerState = audioService.getState();
                }

                // Except after the early return above, the service ends up holding list with
                // startPosition 0.
                audioService.setPlaylist(list);
                audioService.startPosition = 0;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.dordalio.songs.ikhits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dordalio.songs.ikhits.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives messages from the AudioService to update the controls.
     *
     * The service reports state changes, position changes, now playing text
     * changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped, so the controls follow playback of
            // this list only.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.dordalio.songs.ikhits.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dordalio.songs.ikhits.extra.STATE");
                intent.getIntExtra("com.dordalio.songs.ikhits.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name, so every STATE_CHANGED broadcast
                // has to carry a valid one.
                switch (AudioService.State.valueOf(stateName)) {
                    // Stopped resets the seek bar and the time. The title is blanked unless it
                    // shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    // Paused shows the play button and makes the current-time text blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list, so the rows show the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.dordalio.songs.ikhits.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until refreshPlaybackUi has found the seek bar.
                if (seekBar != null) {
                    int nowAtPosition = intent.getIntExtra("com.dordalio.songs.ikhits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(nowAtPosition);
                    setCurrentTimeText(TimeFormatter.format(nowAtPosition));
                }
            } else if ("com.dordalio.songs.ikhits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String resultText = intent.getStringExtra("com.dordalio.songs.ikhits.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder. A non-empty text that arrives
                // while the service is stopped blanks the title, unless the title already shows
                // the placeholder, in which case the new text replaces it.
                if ((resultText == null) || (resultText.length() == 0)) {
                    resultText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if ((audioService.getState() == AudioService.State.Stopped) &&
                            (statusText != null))
                        {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                resultText = "";
                            }
                        }
                    }
                }
                setTrackTitle(resultText);
            } else if ("com.dordalio.songs.ikhits.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.dordalio.songs.ikhits.extra.ERROR_MESSAGE");
                if (errorText != null) setTrackTitle(errorText);
            }
        }
    }

    //
    // Private methods
    //

    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasPhoneService()
    {
        // Only a TelephonyManager that reports PHONE_TYPE_NONE counts as having no phone; a
        // missing manager counts as having one.
        boolean result = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Asks the manager to build the playlist from the resource arrays, passing their resource ids
     * rather than their contents, and to save the result to the JSON file. An empty list with this
     * activity's id and modes is installed as the manager's current playlist first, and the
     * EXPANDED broadcast later reads getCurrentPlaylist. The refresh progress starts here and
     * stops on EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylistFromResources()
    {
        Intent intent = new Intent("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio535940_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.id = "Audio535940/playlist_0";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist expandedList = builder.build();
        Audio535940_PlaylistManager.setCurrentPlaylist(expandedList);

        intent.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio535940_track_files);
        intent.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio535940_track_titles);
        intent.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio535940_track_descriptions);
        intent.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio535940_track_types);
        intent.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.FILENAME",
                        "Audio535940_playlist.json");
        intent.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * The modes are kept in a named preferences file, separate from the activity-private file that
     * holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
                "com.dordalio.songs.ikhits.AudioActivity",
                Context.MODE_PRIVATE);
    }

    // Gets the current repeat mode, preferring the one saved in Preferences.
    private Playlist.RepeatMode getRepeatMode()
    {
        // loadRepeatMode returns a mode whenever getPrefs returns preferences, falling back to
        // OFF, so the playlist and service fallbacks are reached only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // Gets the current shuffle mode, preferring the one saved in Preferences.
    private Playlist.ShuffleMode getShuffleMode()
    {
        // As with repeat, a stored or default SEQUENTIAL value comes back whenever the preferences
        // exist, so the fallbacks below are reached only without them.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void loadPlaylistIfStale(long maxAgeMilliseconds)
    {
        // The manager receives the file name and a max age in milliseconds, and its LOADED or
        // NOT_LOADED broadcast reports the outcome.
        Intent intent = new Intent("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio535940_PlaylistManager.class);
        intent.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.FILENAME",
                        "Audio535940_playlist.json");
        intent.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliseconds);
        startService(intent);
    }

    // Gets the default repeat mode from Preferences if it is available.
    private Playlist.RepeatMode loadRepeatMode()
    {
        String repeatName;
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            // The default OFF applies only when the key is absent; a stored name that is not a
            // RepeatMode constant makes valueOf throw.
            repeatName = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        return repeatMode;
    }

    // Gets the default shuffle mode from Preferences if it is available.
    private Playlist.ShuffleMode loadShuffleMode()
    {
        String shuffleName;
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            shuffleName = sharedPrefs.getString("PLAYLIST_MODE",
                                                Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        return shuffleMode;
    }

    private boolean differsFromLastBad(String fromUrl)
    {
        // A null uri never differs, so it is never queried. Any non-null uri differs while
        // lastBadHtml is null.
        boolean differs = false;

        if (fromUrl != null) {
            if (!fromUrl.equals(lastBadHtml)) {
                differs = true;
            }
        }

        return differs;
    }

    private void applyThemeColors(int titleColor)
    {
        // With -1, the title color is read from the toolbar theme; if no such theme is set,
        // activeColor keeps its previous value. Any other value becomes activeColor. inactiveColor
        // is derived from activeColor through the theme, or equals it. The transport buttons and
        // the texts take activeColor, while the shuffle and repeat indicators start with
        // inactiveColor.
        if (titleColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                activeColor = titleColor;
            }
        } else {
            activeColor = titleColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), activeColor);
        }

        ImageView buttonView = findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        buttonView = findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Before API 23, WRITE_SETTINGS is granted at install time, so it counts as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }

        return canWrite;
    }

    /**
     * Moves the playlist's current index, then plays the row through the service; the adapter's
     * item is used only to check that the row exists. Without a bound service nothing is sent,
     * although the index has already moved. If the binding was lost, it binds again with the play
     * intent; otherwise the controls are refreshed.
     */
    private void playTrackAt(int idx)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem trackItem = null;

        if (adapter != null) {
            trackItem = adapter.getItem(idx);
        }

        if ((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dordalio.songs.ikhits.extra.TRACK_INDEX", idx);
            startService(playIntent);

            // Setting trackTitleView to null makes refreshPlaybackUi treat the title as unset and
            // rewrite it from the now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The playlist reaches the manager through its static current playlist rather than through the
     * intent, so setCurrentPlaylist has to run before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio535940_PlaylistManager.class);
        intent.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.FILENAME",
                        "Audio535940_playlist.json");

        Audio535940_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void restoreListPosition()
    {
        // Reads the activity-private preferences written by saveListPosition, and scrolls to row 0
        // when nothing is saved.
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int first = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, together with
            // the player state and the current row. commit writes the values synchronously.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor sharedEdit = sharedPrefs.edit();
                if (sharedEdit != null) {
                    sharedEdit.putInt("listIndex", first);
                    if (playlist != null) {
                        sharedEdit.putString("playerState", playlist.playerState.name());
                        sharedEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    sharedEdit.commit();
                }
            }
        }
    }

    private String getSoundTypeName(int soundType)
    {
        int nameId;
        // Maps a SOUND_TYPE value to its display name. The alarm value 4 is tested first; any
        // value other than 1, 2 or 4 throws.
        if (soundType != SOUND_TYPE_ALARM) {
            switch (soundType) {
                case SOUND_TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case SOUND_TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private void setAudioAsSound(int itemIndex, int soundType)
    {
        // Hands the row's item and the playlist's folder to SetRingtoneService. Each failed check
        // ends with a toast: storage not mounted, no playlist, an invalid row, a live stream, or a
        // ringtone on a device without a phone.
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds can be set without a phone; only ringtones
                        // need one.
                        if (hasPhoneService() || (soundType != SOUND_TYPE_RINGTONE)) {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.dordalio.songs.ikhits.SetRingtoneService.AUDIO_ITEM", audioItem);
                            service.putExtra("com.dordalio.songs.ikhits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.dordalio.songs.ikhits.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(service);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void refreshPlaylistView()
    {
        // Installs the playlist in the adapter, creating the adapter on first use, and scrolls to
        // the saved position. If the service is bound, it plays a requested track: autoPlayTrack,
        // or row 0 when autoPlayPending is set. Playback starts only when the service is stopped,
        // or paused on another list, so a session of this list is not interrupted. The request is
        // cleared even when it is not acted on. A cache sync is started last.
        if (recycler == null) return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean servicePlayerIsCurrent =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && (!servicePlayerIsCurrent)))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean servicePlayerIsCurrent =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && (!servicePlayerIsCurrent)))
                {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
        startCacheSync();
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on every call, because onStop sets it to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or with the service on another list, every control is reset to the
            // no-track state and the method returns early.
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            seekBar.setEnabled(true);

            // The duration and position are read only from a prepared player, and a value of -1
            // from either is shown as 0:00.
            if (audioService.isPrepared()) {
                int length = audioService.getDuration();
                seekBar.setMax(length);

                // The title is rewritten only when no title view is cached, no text has been set,
                // or the title shows the placeholder. An error text set by the ERROR broadcast
                // therefore stays in place.
                if ((trackTitleView == null) ||
                    (statusText == null) ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormatter.format(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // progressRunnable posts itself again every second for as long as the service
                    // keeps playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek. setProgress calls made by this class report fromUser
                    // as false.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startTitleBlink()
    {
        // The running flag keeps repeated Paused broadcasts from queueing extra blink tasks; the
        // first blink comes after intervalMillis.
        if (titleBlinker != null) {
            TitleBlinker blinker = titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.blinkTask, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private void resetTitleBlink()
    {
        // Stops blinking and makes the time text visible again, since the blink may have stopped
        // while the text was hidden.
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText mirrors the title, so it survives recreation through onSaveInstanceState and
        // drives the placeholder checks in the receivers.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String title)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    private void setTotalTimeText(String title)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    /**
     * This is the second step of setting a sound. It parks the type and row, then either sets the
     * sound at once when storage permission is held, or requests the permission with type as the
     * request code so that onRequestPermissionsResult can pick the sound. When a rationale should
     * be shown, a confirm dialog asks first; declining or cancelling clears the parked values.
     */
    private void requestStorageAndSet(final int type, final int index)
    {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)
        {
            // Explain why the permission is needed before asking for it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is read when the button is pressed, and it
                                // still holds type because only the cancel and decline paths clear
                                // it.
                                ActivityCompat.requestPermissions(Audio535940.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission was already granted.

            switch (type) {
                // SETTINGS_TYPE values are converted to SOUND_TYPE values here; the two differ for
                // alarms, 3 against 4.
                case SETTINGS_TYPE_RINGTONE:
                    setAudioAsSound(index, SOUND_TYPE_RINGTONE);
                    break;
                case SETTINGS_TYPE_NOTIFICATION:
                    setAudioAsSound(index, SOUND_TYPE_NOTIFICATION);
                    break;
                case SETTINGS_TYPE_ALARM:
                    setAudioAsSound(index, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    private void requestWriteSettings(final int type, final int index)
    {
        // This is the first step of setting a sound. It parks the type and row and asks for
        // confirmation. OK opens the system write-settings screen for this package with
        // SETTINGS_REQUEST_CODE, and onActivityResult continues with requestStorageAndSet if the
        // grant was given.
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dordalio.songs.ikhits"));
                            startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    void showTrackInfo(final AudioItem trackItem, final TrackInfo trackInfo)
    {
        // Called from the lookup callbacks. It clears the pending lookup, then posts a runnable
        // that removes the wait dialog, fills the trackInfo fields and opens the info dialog,
        // whose onPrepareDialog reads those fields.
        pendingTrackTask = null;
        pendingTrackItem = null;

        final Runnable showInfoDialog = new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(DIALOG_TRACK_INFO_WAIT);

                // The info counts as missing when trackInfo is null or is the shared empty
                // instance, compared by identity. In that case the title is the track's own and
                // the stream section is empty.
                if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
                    String sep = System.getProperty("line.separator");
                    StringBuilder sb;

                    // With a stream title, the dialog title becomes the track title, a blank line,
                    // and then the stream title.
                    if (trackInfo.getStreamTitle().length() > 0) {
                        sb = new StringBuilder(trackItem.title);
                        sb.append(sep);
                        sb.append(sep);
                        sb.append(trackInfo.getStreamTitle());
                        trackInfoTitle = sb.toString();
                    } else {
                        trackInfoTitle = trackItem.title;
                    }

                    sb = new StringBuilder();
                    // A status of 0 reads as offline; any other value reads as online.
                    String onlineText = getString(trackInfo.status != 0
                             ? R.string.metadata_status_online
                             : R.string.metadata_status_offline);

                    sb.append(onlineText);
                    sb.append(sep);

                    String listenersText =
                             getString(R.string.metadata_current_listeners,
                                     trackInfo.currentListeners, trackInfo.uniqueListeners);

                    sb.append(listenersText);
                    sb.append(sep);

                    String peakListenersText =
                             getString(R.string.metadata_peak_listeners,
                                     trackInfo.peakListeners);
                    sb.append(peakListenersText);
                    sb.append(sep);

                    String maxListenersText =
                             getString(R.string.metadata_max_listeners,
                                     trackInfo.maxListeners);
                    sb.append(maxListenersText);
                    sb.append(sep);

                    String bitrateText =
                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    sb.append(bitrateText);

                    trackInfoShoutcast = sb.toString();
                } else {
                    trackInfoTitle = trackItem.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are always blanked here, so onPrepareDialog hides those
                // sections. The description comes from the playlist item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = trackItem.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        };

        if (handler != null) {
            handler.post(showInfoDialog);
        }
    }

    static void hideTrackInfoProgress(Audio535940 owner)
    {
        owner.removeDialog(DIALOG_TRACK_INFO_WAIT);
    }

    /** Fills an open info dialog's views from the track-info fields again. */
    static void refreshTrackInfoViews(Audio535940 owner)
    {
        // showDialog on a dialog that is already open runs onPrepareDialog again, which rewrites
        // its views from the fields.
        if (owner.showingTrackInfo && (owner.trackInfoView != null)) {
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static void resetTrackInfoState(Audio535940 owner)
    {
        owner.pendingTrackTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoScrollY = 0;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same click listener handles both buttons, and the callers tell them apart by the
        // which argument.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service holds a list that isSameAs this one, whatever its play state.
        // Many paths use this to decide whether the service is playing this list.
        return (audioService != null) &&
               (playlist != null) &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only while this list is playing; otherwise play is shown, so exactly one
        // of the two is visible.
        boolean showPause = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback)
    {
        // Applies the mode to the service and to the playlist, updates the icon, saves the mode
        // under REPEAT_MODE for getRepeatMode, and shows the feedback. The menu callers pass null
        // and get no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedEdit = sharedPrefs.edit();
            if (sharedEdit != null) {
                sharedEdit.putString("REPEAT_MODE", repeatMode.name());
                sharedEdit.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the repeat icon and end
            // up with different tints, inactive and active.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    int tintColor =
                            ThemeUtils.getColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(tintColor);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback)
    {
        // The activity's list is shuffled first, then the service's. When their orders can line
        // up, because the service list is empty or the same size as the order, the service copies
        // the activity's shuffle order so both agree; otherwise it shuffles on its own. For
        // example, a 5-entry order is copied onto a 5-track service list, while a 6-track list
        // shuffles itself. SEQUENTIAL only changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistIsSame = false;
                if ((playlist != null) && (playlist.shuffleOrder != null)) {
                    int serviceSize = servicePlaylist.items != null
                                        ? servicePlaylist.items.size() : 0;
                    if ((serviceSize == 0) ||
                        (playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                    {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        playlistIsSame = true;
                    }
                }

                if (!playlistIsSame) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedEdit = sharedPrefs.edit();
            if (sharedEdit != null) {
                sharedEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                sharedEdit.commit();
            }
        }

        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only changes the tint and keeps whatever icon is currently set.
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String feedback)
    {
        if ((feedback != null) && (feedback.length() > 0)) {
            // A single Toast is reused, so a new message replaces the text of one still showing
            // instead of queueing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(feedback);
                toast.show();
            }
        }
    }

    private void startRefreshProgress()
    {
        // refreshInProgress is true only while a start is waiting for the menu to be built.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // The menu is not ready yet; start the progress once it is.
            refreshInProgress = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag here also cancels a start that is still waiting for the menu.
        refreshInProgress = false;
    }

    /**
     * Make a track title that a user will see.
     * @param trackItem an AudioItem
     * @return a string that describes the track
     */
    private String describeTrack(AudioItem trackItem)
    {
        String result = "";

        if (trackItem != null) {
            String title = trackItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // For example, title Song with album A and artist B gives Song (A, B); with only
                // artist B it gives Song (B). With no album, artist or year, the title is used
                // alone.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }

                // For url tracks, the uri is appended after a space.
                if (trackItem.isUrl()) {
                    boolean prependSpace = true;
                    if (title.length() == 0) {
                        prependSpace = false;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    if (prependSpace) {
                        sb.append(" ");
                    }
                    sb.append(trackItem.uri);
                    title = sb.toString();
                }

                result = title;
            } else {
                // Without a title, the uri alone describes the track.
                String filename = trackItem.uri;
                if ((filename != null) && (filename.length() > 0)) {
                    result = trackItem.uri;
                }
            }
        }

        // An empty result means there is nothing to describe, and the share paths then use the
        // activity title.
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    //
    // Private member variables
    //

    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    /**
     * Group ids select the action in onContextItemSelected, so each one has to be distinct from
     * every other group used in that switch.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY_AND_CACHE = 11;
    private static final int GROUP_CACHE = 12;
    private static final int GROUP_CANCEL_CACHE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_ALL = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE_CACHE = 19;

    /**
     * Managed dialog ids for showDialog and removeDialog. The static helpers below use them as
     * well.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_WAIT = 3;

    // Permission request codes; they also select the sound to set.
    private static final int SETTINGS_TYPE_RINGTONE = 1;
    private static final int SETTINGS_TYPE_NOTIFICATION = 2;
    private static final int SETTINGS_TYPE_ALARM = 3;

    // Sound types passed to SetRingtoneService.
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    /**
     * The alarm value is 4 while SETTINGS_TYPE_ALARM is 3, so the two sets cannot be mixed;
     * requestStorageAndSet and onRequestPermissionsResult convert between them.
     */
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Checked only in onActivityResult, while the permission codes 1 to 3 arrive in
     * onRequestPermissionsResult.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    private static boolean controlsEnabled = true;
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    /**
     * The position of this class in activity_000_classes, computed in onCreate, or -1 when it is
     * absent. It is passed to ActivityTitles.getTitle for the share fallbacks.
     */
    int parentIndex = -1;

    /**
     * The parked permission flow: which sound and which row. A value of -1 in both means no flow
     * is in progress.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private int toolbarColor;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is set by playerConnection, and serviceBinding marks a bind request that has
     * been sent; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Null until playerConnection connects, and again after onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean titleBlinkState = false;

    /**
     * The handler is created together with the activity on the UI thread, so the runnables posted
     * to it run there.
     */
    private final Handler handler = new Handler();

    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It survives recreation as a Parcelable in the saved
     * state.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackTask;
    /**
     * The uri of the last stream whose metadata lookup returned null; differsFromLastBad skips
     * that stream.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    String infoGenre;
    String infoLocation;
    String trackInfoError;

    private boolean autoPlayPending;
    private boolean retainingConfig;
    private String statusText;
    private int displayRotation = -1;

    private Playlist playlist;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private AudioCacheController currentLoader;

    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    private boolean refreshInProgress;
    private CacheSyncTask cacheSyncTask;
    private boolean needRefreshAction;

    /**
     * The row requested through the AutoPlayTrack extra, or -1 when none is pending.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // audioService is taken from the binder's serviceRef, and the null checks below allow
            // for it being null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startTitleBlink();
                }
            }

            // Adopts the service's list when it is non-empty and the same playlist, so this
            // activity and the service share one object; otherwise the service is given this
            // activity's list. Then a pending auto-play request is played, as the second of the
            // two places that can do so.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // playlist now refers to the service's own object, so index and mode
                            // changes made here are seen by the service.
                            playlist = servicePlaylist;

                            // Make the service playlist current.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recycler.getAdapter();
                            if (adapter != null) adapter.setPlaylist(servicePlaylist);
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Update the shuffle and repeat indicators.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Runs CacheSyncTask once the playlist and the cache map are both in memory: on cache
     * connection, when the bound service has loaded a map, and when a playlist arrives. A sync
     * still running is cancelled first, so that onStop's cancel reaches the only one.
     */
    private void startCacheSync()
    {
        // No sync runs while the cache service is still loading its map; the LOADED broadcast
        // calls startCacheSync again once loading finishes.
        if ((playlist != null) && cacheBound && !audioCacheService.isLoading()) {
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // activity has to be set before execute, because doInBackground reads it straight
            // away.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private BroadcastReceiver cacheLoadedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            startCacheSync();
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // LOADED is registered here rather than in onStart, and onStop unregisters it under
            // cacheBound.
            IntentFilter loadedFilter = new IntentFilter("com.dordalio.songs.ikhits.AudioCache.broadcast.LOADED");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            localBroadcastManager.registerReceiver(cacheLoadedReceiver, loadedFilter);

            // Switches the service to the shared cache file. A service with no cache switches
            // directly, as does one with no key open; one with another key open saves that cache
            // first. A cache that is already current is left alone.
            AudioCacheService cacheService = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (cacheService.cache != null) {
                    if (!cacheFilename.equals(cacheService.currentKey)) {
                        if ((cacheService.currentKey == null) || (cacheService.currentKey.length() <= 0)) {
                            cacheService.switchCache(cacheFilename, true);
                        } else {
                            // Save the open cache before switching to the shared one.
                            cacheService.saveFile(cacheService.currentKey);
                            cacheService.switchCache(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.switchCache(cacheFilename, false);
                }
            }

            // If this activity's own cache file is not recorded as not found and is not the open
            // cache, AudioCacheLoader merges it into the shared cache and deletes it.
            AudioCacheService mergeService = audioCacheService;
            String activityCacheFilename = "Audio535940_cache.dat";
            if ((activityCacheFilename.length() > 0)
                    && !AudioCacheService.wasNotFound(mergeService, activityCacheFilename)
                    && !activityCacheFilename.equals(mergeService.currentKey))
            {
                // Merge this activity's own cache file into the shared cache.
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.dordalio.songs.ikhits.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.dordalio.songs.ikhits.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }

            // A sync runs now if the playlist is already there; otherwise refreshPlaylistView
            // starts one once the playlist arrives.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            currentLoader = null;
        }
    };

    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the current-time view between visible and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls the position once a second and stops posting itself when playback stops, when
            // the service is gone, or when onStop has cleared seekBar.
            if (audioService != null) {
                if (seekBar == null) return;
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

}
