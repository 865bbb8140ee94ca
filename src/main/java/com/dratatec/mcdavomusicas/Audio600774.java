/*
 * An Android screen that shows an audio playlist with a player bar and works with three services:
 * AudioService for playback, AudioCacheService for downloads, and a playlist manager that loads,
 * expands and saves the list. onCreate either asks the manager for the list (when the track types
 * make it expandable) or builds the list directly from resource arrays. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of them, so every
 * service call is guarded by a null or bound check. Incoming broadcasts drive the seek bar, the
 * time texts, the play and pause buttons and the list adapter, while the row context menu
 * dispatches by group id to sound-setting, share, track-info, cache and playback actions. Shuffle
 * and repeat modes live in shared preferences and are copied onto both this screen's playlist and
 * the service's playlist. CacheSyncTask runs in the background to bring cache entries in line with
 * files on disk and with the track the service is playing.
 */
package com.dratatec.mcdavomusicas;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v7.app.AlertDialog;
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

/**
 * Acts as the click listener for the player bar buttons and as the row click and row context menu
 * callback of PlaylistAdapter. The same instance is passed three times to the adapter in
 * refreshPlaylistView.
 */
public class Audio600774 extends AndromoActivity
	implements View.OnClickListener,
			PlaylistAdapter.OnItemClickListener,
			PlaylistAdapter.OnItemContextMenuListener
{
	// Request code used when opening the system "modify settings" screen
	private static final int OPEN_SETTINGS_REQUEST_CODE = 50;

	// What differs between the audio screens: Audio600778 sets these in its constructor and
	// overrides the playlist manager's helpers below, so the screen's code stays in one class.
	int titleRes = R.string.Audio600774_activity_title;
	/**
	 * The four resource arrays below are read together, as parallel arrays, both when the list is
	 * built directly in onCreate and when their ids are sent to the manager in expandPlaylist.
	 */
	int trackFilesRes = R.array.Audio600774_track_files;
	int trackTitlesRes = R.array.Audio600774_track_titles;
	int trackDescriptionsRes = R.array.Audio600774_track_descriptions;
	int trackTypesRes = R.array.Audio600774_track_types;
	/**
	 * Name given to every playlist this screen builds, both the automatic list in onCreate and the
	 * shell sent to the manager in expandPlaylist.
	 */
	String playlistName = "Audio600774/playlist_1041843_905754_600774";
	/**
	 * File name sent with every LOAD, EXPAND and SAVE request to the manager, and used for the
	 * manager's load intent inside a download-and-play request.
	 */
	String playlistFile = "Audio600774_playlist.json";
	/**
	 * Merged into the cache service's entries each time the cache service connects, after the
	 * shared cache file has been set.
	 */
	String playlistCacheFile = "Audio600774_cache.dat";
	// The manager's actions and broadcasts are this prefix followed by "action.LOAD",
	// "broadcast.PLAYLIST_LOADED" and so on.
	String playlistManagerPrefix = Audio600774_PlaylistManager.getPrefix();
	/**
	 * Target class of the explicit LOAD, EXPAND and SAVE intents, so these requests go only to
	 * this screen's manager service.
	 */
	Class<?> playlistManagerClass = Audio600774_PlaylistManager.class;

	/**
	 * Read by PlaylistManagerReceiver after a LOADED or EXPANDED broadcast to pick up the list the
	 * manager now holds.
	 */
	Playlist getManagerPlaylist()
	{
		return Audio600774_PlaylistManager.getCurrentPlaylist();
	}

	/**
	 * savePlaylist and expandPlaylist call this just before starting the manager service. Their
	 * intents carry only a file name and resource ids, so the list itself is handed over here.
	 */
	void setManagerPlaylist(Playlist plist)
	{
		Audio600774_PlaylistManager.setCurrentPlaylist(plist);
	}

	Intent createManagerLoadIntent(String filename)
	{
		return Audio600774_PlaylistManager.createLoadIntent(this, filename);
	}

	/**
	 * onRestart compares the result with EXPANDED and SAVED to choose between expanding again and
	 * loading the saved file.
	 */
	PlaylistManagerStatus getManagerStatus()
	{
		return Audio600774_PlaylistManager.getStatus(this);
	}

	boolean isManagerExpanding()
	{
		// Checked in onCreate, where a running expansion restarts the refresh animation on the new
		// activity instance.
		return Audio600774_PlaylistManager.isExpanding(this);
	}

	boolean isManagerLoading()
	{
		// onCreate skips its own load or expand request when this is true, since the running load
		// ends with a broadcast that delivers the list.
		return Audio600774_PlaylistManager.isLoading(this);
	}

	boolean isManagerBusy()
	{
		// onStop saves the list only while this is false.
		return Audio600774_PlaylistManager.isBusy(this);
	}

	// The track-info callbacks: each screen makes them from its own classes.
	TrackLookup.TrackLookupCallback newTrackLookupCallback(AudioItem item)
	{
		return new Audio600774_TrackLookupCallback(this, item);
	}

	ResultListener newTrackResultListener(AudioItem item)
	{
		return new Audio600774_TrackResultListener(this, item);
	}

	/**
	 * Posted on the handler when an asset track's file can't be opened for the info lookup.
	 */
	Runnable newTrackInfoFallback(AudioItem item)
	{
		return new Audio600774_TrackInfoFallback(this, item);
	}

	/**
	 * Posted when dialog 3 is prepared without an item, and handed to the Shoutcast lookup to run
	 * when that lookup fails.
	 */
	Runnable newTrackInfoFailure()
	{
		return new Audio600774_TrackInfoFailure(this);
	}

	// Context menu groups
	private static final int ringtoneGroup = 1;
	/**
	 * Each group id marks one action on a row. The row position travels as the menu item id, so
	 * onContextItemSelected needs both values.
	 */
	private static final int notificationGroup = 2;
	private static final int alarmGroup = 3;
	private static final int shareGroup = 4;
	private static final int trackInfoGroup = 6;
	private static final int downloadAndPlayGroup = 11;
	private static final int downloadGroup = 12;
	private static final int uncacheGroup = 13;
	/**
	 * Both this group and continueWithListGroup lead to playTrack; onCreateItemContextMenu adds
	 * only the first of them.
	 */
	private static final int oneTrackPlayGroup = 14;
	private static final int continueWithListGroup = 15;
	private static final int pauseGroup = 16;
	private static final int stopGroup = 17;
	private static final int rewindGroup = 18;
	private static final int cacheDeleteGroup = 19;

	private static boolean optionsEnabled = true;
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentHelper parentHelper =
		new AndromoActivity.ParentHelper();

	/**
	 * Kept for the activity's life; receivers are registered on it in onStart and unregistered in
	 * onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. The service
	 * connection or refreshPlaylistView, whichever first finds both the list and the service,
	 * plays it once and sets it back to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no autoPlayTrack is set, track 0 is played once the list and the service are
	 * both present. onCreate sets it to false.
	 */
	private boolean pendingAutoPlay;

	// Local broadcast receiver to receive messages from SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dratatec.mcdavomusicas.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dratatec.mcdavomusicas.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	private SetRingtoneReceiver setRingtoneReceiver;

	// Local broadcast receiver to receive messages from AudioService
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this screen's list, so playback
			// started from another list never moves this player bar.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.dratatec.mcdavomusicas.broadcast.STATE_CHANGED".equals(action))
			{
				// The state travels as the enum constant's name; valueOf turns it back into
				// AudioService.State.
				String state = intent.getStringExtra(
					"com.dratatec.mcdavomusicas.extra.STATE");
				AudioService.State audioState =
					AudioService.State.valueOf(state);

				switch (audioState)
				{
				// The buttons switch to pause as soon as preparing starts, and the bar and time
				// restart from zero for the new track.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// seekBar is set to null in onStop, so it is looked up again here in case the
					// view has not been found since.
					if (seekBar == null)
						seekBar = findViewById(
							R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					stopBlinking();

					// The title is blanked only when it holds something other than the no-track
					// text, so a screen that shows no-track keeps it.
					if (statusText != null &&
						!statusText.equals(getString(
						R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				case Playing:
					// refreshPlayerUi reads the duration and position again and starts the
					// once-a-second progress updates.
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					// A paused player makes the current time blink; stopBlinking in the other
					// states ends it and leaves the text visible.
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
					break;

				default:
					break;
				}

				// Rows show each track's play state, so the whole list is redrawn after every
				// state change.
				RecyclerView.Adapter adapter =
					trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dratatec.mcdavomusicas.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same unit as the duration set as the seek bar's max in
					// refreshPlayerUi; a missing extra counts as 0.
					int seekPos = intent.getIntExtra(
						"com.dratatec.mcdavomusicas.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);

					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.dratatec.mcdavomusicas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra(
					"com.dratatec.mcdavomusicas.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string. A non-empty text is
				// dropped to "" when the service is stopped and the title shows something else, so
				// a stopped player doesn't show the last track's text.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getState() == AudioService.State.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.dratatec.mcdavomusicas.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dratatec.mcdavomusicas.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra(
					"com.dratatec.mcdavomusicas.extra.ERROR_MESSAGE");
				// The error text takes the title slot; a broadcast without a message changes
				// nothing.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Receives the manager's load, expand, save and error broadcasts, whose actions are built from
	 * playlistManagerPrefix in onStart.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ((playlistManagerPrefix + "broadcast.PLAYLIST_LOADED").equals(action))
			{
				// Decides, before the list is replaced, whether the service should get the new
				// list. It is false without a service or when the service holds another, non-null
				// list; a service with no list at all counts as current.
				boolean isCurrent = true;
				if (audioService == null ||
					audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSameAs(playlist))
				{
					isCurrent = false;
				}
				// Modes come from the shared preferences, not from the loaded file, so a mode
				// changed since the file was saved still wins.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist =
					getManagerPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Moves the new list's current index to the track the service is playing and
					// hands the list to the service.
					disconnectPlaylist(
						playlist);

					refreshPlaylistView();
					updateIndicators();
					// Writes the list back through the manager right away, with the modes just
					// applied.
					savePlaylist();
					if (isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					// The paused blink is started again here because refreshPlayerUi stops it
					// whenever this list isn't the one playing.
					refreshPlayerUi();
					if (audioService != null &&
						isPlayingThisPlaylist() &&
						audioService.getState() ==
						AudioService.State.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ((playlistManagerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				// With no loaded list to show, the list is built again from the resource arrays.
				expandPlaylist();
			}
			else if ((playlistManagerPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				// Same steps as for a loaded list, except for the save, because expandPlaylist
				// already asks the manager to save after expanding.
				boolean isCurrent = true;
				if (audioService == null ||
					audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSameAs(playlist))
				{
					isCurrent = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist =
					getManagerPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					disconnectPlaylist(
						playlist);

					refreshPlaylistView();
					updateIndicators();
					if (isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// Runs even when the manager returned no list, so the refresh animation always
				// ends with the expansion.
				stopRefreshAnimation();
			}
			else if ((playlistManagerPrefix + "broadcast.PLAYLIST_SAVED").equals(action))
			{
			}
			else if ((playlistManagerPrefix + "broadcast.ERROR").equals(action))
			{
				// The status travels as the name of a PlaylistManagerStatus constant; a broadcast
				// without it is ignored.
				String stateStr = intent.getStringExtra(
					"com.dratatec.mcdavomusicas.PlaylistManager.extra.STATUS");
				if (stateStr == null)
					return;
				PlaylistManagerStatus status =
					PlaylistManagerStatus.valueOf(stateStr);

				switch (status)
				{
				case ERROR_SAVING:
				case ERROR_LOADING:
					break;

				case ERROR_EXPANDING:
					// Only a failed expansion has a visible effect here: the refresh animation
					// ends.
					stopRefreshAnimation();
					break;

				default:
					break;
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistManagerReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Main player GUI elements
	private ImageButton playButton;
	/**
	 * Play and pause share one spot in the bar; updatePlayPauseButtons shows exactly one of them.
	 */
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Mirror of the text last put in the title view, kept so checks against the no-track text
	 * don't need the view. It is saved in the instance state and shown again in onCreate.
	 */
	private String statusText;
	private SeekBar seekBar;
	private int toolbarColor;
	/**
	 * Created with the activity, so it posts to the thread that builds the activity; it runs the
	 * dialog swaps and the dialog auto-hide timer.
	 */
	private final Handler handler = new Handler();

	// Live connection to AudioCacheService
	private AudioCacheService audioCacheService;
	/**
	 * Set from the result of bindService in onStart, so it is already true before the connection
	 * arrives.
	 */
	private boolean cacheBound;
	/**
	 * A CacheSyncTask built when the list exists but the cache service is not yet connected;
	 * startCacheSync runs it once the service is there.
	 */
	private CacheSyncTask pendingPlaylistTask;

	// Live connection to AudioService
	private AudioService audioService;
	/**
	 * serviceBound is set only on connection, while serviceBindingStarted marks a bind request in
	 * flight, so onStart never binds twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindingStarted = false;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the track types need the manager route. It is decided in onCreate, kept in the
	 * instance state, and controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh animation is wanted before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; true only for expandable lists.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 until onCreate reads it; used for the app name in share texts.
	 */
	int appId = -1;
	/**
	 * True while dialog 2 with track info is shown. With trackInfoScrollY it is saved in the
	 * instance state so the dialog can be filled again after a restart.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching. It is saved as a Parcelable and restored in onCreate,
	 * where a non-null value also sets the list's max file age to 0.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A live track whose uri equals this value skips the Shoutcast lookup in dialog 3; see
	 * isNewHtml.
	 */
	volatile String lastBadHtml;

	// Sound setting waiting for a permission
	private int pendingRingtoneType = -1;
	/**
	 * Track index and type code waiting for a permission or a settings change; -1 in both means
	 * nothing is waiting.
	 */
	private int pendingTrackIndex = -1;

	private static String getEventName()
	{
		return "audio_event";
	}

	// Player settings
	private StreamMode streamMode = StreamMode.STREAM;
	/**
	 * Created on first use by showToast and kept, so each new message replaces the one on screen.
	 */
	private Toast toast = null;
	/**
	 * The sync task now running; onStop and startCacheSync cancel it before it is dropped.
	 */
	private CacheSyncTask cacheSyncTask;

	// GUI colors
	private int defaultIconColor = 0xdfffffff;
	/**
	 * applyThemeColors replaces both values. activeIconColor holds the dimmed variant, which the
	 * shuffle and repeat indicators use for their off states.
	 */
	private int activeIconColor = 0xdfffffff;
	/**
	 * Flags that decide which context menu items and which share action are offered.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;

	/**
	 * Toggled at each timer tick; on the next tick the current time is shown when it is true and
	 * hidden when it is false.
	 */
	private boolean blinkVisible = false;
	/**
	 * Makes the current time blink while playback is paused. The Paused state starts the timer,
	 * and stopBlinking ends it and makes the text visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ?
					View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Copies the service's position into the bar and time once a second. It posts itself again
	 * only while the service is playing, so the chain stops by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int pos = audioService.getCurrentPosition();
				// -1 means the service has no position, and the time then reads 0:00.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(
						TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(Audio600774.this.progressUpdater,
						1000);
				}
			}
		}
	};

	/**
	 * Display rotation recorded in onCreate; -1 when no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Connection to AudioService. On connect it refreshes the bar, then makes this screen and the
	 * service agree on one list before any auto-play is started.
	 */
	private ServiceConnection playlistServiceConnection =
		new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder service)
		{
			// The binder carries a reference to the service; its get() may return null, which the
			// checks below allow for.
			audioService =
				(AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();

			// A paused player found at connect time blinks at once, without waiting for the next
			// state broadcast.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this screen's list and does not
				// start playing by itself.
				if (serviceList == null ||
					serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoStart(false);
				}
				else
				{
					// When the service already holds a matching list, this screen adopts the
					// service's instance, so the current index and shuffle order are shared. A
					// different list in the service is left as it is.
					if (playlist.isSameAs(serviceList))
					{
						playlist = serviceList;
						audioService.playerType = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter =
							(PlaylistAdapter)trackList.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// A track from the launch intent comes before the plain pendingAutoPlay request.
				// Both are cleared so the play happens once; refreshPlaylistView runs the same
				// logic when the list arrives after the connection.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);

					pendingAutoPlay = false;
				}
			}

			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared. audioService keeps its reference, and onStop still unbinds
			// because of this flag or serviceBindingStarted.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it sets the shared cache file, merges this
	 * screen's cache file into it, then runs a sync task that may have been waiting for the
	 * service.
	 */
	private ServiceConnection cacheServiceConnection =
		new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeCache(playlistCacheFile);
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// A task still waiting for the service is dropped; startCacheSync builds a new one the
			// next time it runs with a list.
			pendingPlaylistTask = null;
		}
	};

	/**
	 * Sets up the player bar and list views, restores saved state, then gets the playlist by one
	 * of three routes: load through the manager, build from resources, or wait for a load already
	 * running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager =
			LocalBroadcastManager.getInstance(this);

		setToolbarTitle(titleRes);

		// The player bar comes from a ViewStub. With NO_ID the inflated root keeps the id from its
		// own layout instead of one given by the stub.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Every button lookup is guarded, so a layout without some of the controls still works.
		if (playButton == null)
			playButton = findViewById(
				R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(
				R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(
			R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(
			R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = findViewById(
			R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = findViewById(
			R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// The list view is required: it is used without a null check.
		trackList = findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appId == -1)
		{
			appId = AppInfo.getAppId(this);
		}

		// Restore saved data
		boolean showingTrackInfoNow = false;
		// These two locals record whether a track-info dialog was open or loading, which later
		// sets the max age of the saved list.
		boolean gettingTrackInfoNow = false;
		if (savedInstanceState != null)
		{
			showingTrackInfoNow = showingTrackInfo =
				savedInstanceState.getBoolean(
				"ShowingTrackInfo");
			// Each key read here must match the key written in onSaveInstanceState, including the
			// spelling of this one.
			lastBadHtml = savedInstanceState.getString(
				"LastBad7Html");

			gettingTrackInfoItem = savedInstanceState.getParcelable(
				"GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				gettingTrackInfoNow = true;

			trackInfoTitle = savedInstanceState.getString(
				"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
				"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
				"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
				"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
				"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
				"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
				"TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored text goes straight into the title view, so the title survives a
			// rotation before any broadcast arrives.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
				"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
				"PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// The AutoPlayTrack extra is read on every creation, including after a rotation, since
			// getIntent returns the launching intent.
			autoPlayTrack = intent.getIntExtra(
				"AutoPlayTrack", -1);
		}
		pendingAutoPlay = false;

		// A load already running, for example one started before a rotation, will deliver its list
		// by broadcast, so none is started here.
		if (!isManagerLoading())
		{
			// The track types decide whether the list is expandable
			playlistExpandable = Playlist.isExpandable(
				this,
				trackTypesRes,
				trackFilesRes);

			// Is there an expanded, saved playlist to load?
			if (playlistExpandable)
			{
				// Expandable lists get the refresh item in the options menu.
				needRefreshAction = true;

				long fileMaxAgeMillis;
				if (!showingTrackInfoNow &&
					!gettingTrackInfoNow)
				{
					// 24 * 60 * 60 * 1000 is 86,400,000 ms, so the manager gets a file up to one
					// day old. With a track-info dialog open or loading the max age is 0 instead.
					fileMaxAgeMillis = 24 * 60 * 60 * 1000;
				}
				else
				{
					fileMaxAgeMillis = 0;
				}

				loadPlaylistWithMaxAge(fileMaxAgeMillis);
			}
			else
			{
				// Create an "automatic" playlist;
				// the list is not expandable, so running
				// the PlaylistManager is not needed
				Playlist.PlaylistExpander pe =
					new Playlist.PlaylistExpander(this);
				// The direct route builds an AUTOMATIC list from the four resource arrays without
				// the manager, with modes from the shared preferences and this class's name as
				// owner.
				pe.name = playlistName;

				Playlist.PlaylistExpander loaded = pe.addTracks(
					this,
					trackFilesRes,
					trackTitlesRes,
					trackDescriptionsRes,
					trackTypesRes);

				loaded.type = Playlist.Type.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();

				loaded.ownerClassName = this.getClass().getName();

				// refreshPlaylistView then sets up the adapter, scroll position, cache sync and
				// auto-play for the new list.
				playlist = loaded.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// With no saved state, expandability is worked out again from the track types; with
			// saved state the restored value is kept.
			if (savedInstanceState == null)
			{
				// Types can have changed while activity wasn't running
				playlistExpandable = Playlist.isExpandable(
					this,
					trackTypesRes,
					trackFilesRes);

				needRefreshAction = playlistExpandable;
			}

			if (isManagerExpanding())
			{
				startRefreshAnimation();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Prepare ads
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		// The ad is loaded again in onDelayedAdLoad.
		AdsHelper.loadAd(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(
			Context.WINDOW_SERVICE);
		// getDefaultDisplay may return null, in which case displayRotation stays -1.
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the icon color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(titleRes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdsHelper.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stores the first fully visible row in this activity's own preferences so refreshPlaylistView
	 * can scroll back to it, together with the player state and current index when a list exists.
	 * With no fully visible row, position 0 is stored.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int fcvPos = layoutManager.
				findFirstCompletelyVisibleItemPosition();
			if (fcvPos == RecyclerView.NO_POSITION)
			{
				fcvPos = 0;
			}

			// getPreferences is private to this activity. The shared player modes live in
			// getPrefs instead.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", fcvPos);

					if (playlist != null)
					{
						editor.putString("playerState",
							playlist.playerState.name());
						editor.putInt("currentTrack",
							playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the value is on disk before the activity
					// goes on.
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving here, and in the refresh action, keeps the scroll position for the next
		// refreshPlaylistView.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved through the manager only when the manager is neither loading
		// nor expanding.
		if (playlistExpandable &&
			!isManagerBusy())
		{
			// Save the list, possibly re-expanded at start
			savePlaylist();
		}

		// The task reads this activity's fields on a worker thread, so it is cancelled before the
		// services are unbound.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBindingStarted is reset with serviceBound, so onStart binds again. A bind whose
		// connection hasn't arrived yet is undone too.
		if (serviceBound || serviceBindingStarted)
		{
			// Unbinding also clears serviceBindingStarted, so onStart binds again.
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBindingStarted = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			// audioCacheService is cleared on unbind; every use of it checks for null.
			audioCacheService = null;
		}

		// Each receiver field goes back to null so onStart registers a new one.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These hold references to the main view, which will be destroyed
		trackTitleView = null;
		seekBar = null;

		// The animation ends, but refreshMenuItem stays, so a new expansion can start it again.
		stopRefreshAnimation();
	}

	/**
	 * After coming back from the stopped state, an expandable list is refreshed according to the
	 * manager's status: EXPANDED expands again, SAVED loads the file with a one-day max age, and
	 * other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Auto expand?
		if (playlistExpandable)
		{
			AdsHelper.refresh();

			PlaylistManagerStatus status =
				getManagerStatus();

			if (status == PlaylistManagerStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistManagerStatus.SAVED)
			{
				long fileMaxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylistWithMaxAge(fileMaxAgeMillis);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The stream mode is read from the podcast preferences on each start.
		streamMode = PodcastPreferences.getStreamMode(this);

		// Binds only when no connection exists and none is pending. The START action and player
		// type 0 go to the service with the bind intent.
		if (!serviceBound && !serviceBindingStarted)
		{
			serviceBindingStarted = true;
			Intent intent =
				new Intent(
				"com.dratatec.mcdavomusicas.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra(
				"com.dratatec.mcdavomusicas.extra.PLAYER_TYPE",
				0);
			bindService(intent,
				playlistServiceConnection, BIND_AUTO_CREATE);
		}
		// cacheBound holds the result of the bind request, so a failed request leaves it false and
		// the next onStart tries again.
		if (!cacheBound)
		{
			// Bound from the request on, so onStop undoes a bind whose connection hasn't arrived.
			cacheBound = bindService(new Intent(this, AudioCacheService.class),
				cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Subscribe for updates from AudioService
		if (audioServiceReceiver == null)
		{
			// The actions registered here are the ones AudioServiceReceiver compares against.
			IntentFilter messageFilter = new IntentFilter(
				"com.dratatec.mcdavomusicas.broadcast.STATE_CHANGED");
			messageFilter.addAction(
				"com.dratatec.mcdavomusicas.broadcast.NOW_PLAYING_TEXT_CHANGED");
			messageFilter.addAction(
				"com.dratatec.mcdavomusicas.broadcast.POSITION_CHANGED");
			messageFilter.addAction(
				"com.dratatec.mcdavomusicas.broadcast.TRACK_CHANGED");
			messageFilter.addAction(
				"com.dratatec.mcdavomusicas.broadcast.ERROR");
			messageFilter.addCategory(
				Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(
					audioServiceReceiver, messageFilter);
			}
		}

		// Subscribe for updates from SetRingtoneService
		if (setRingtoneReceiver == null)
		{
			IntentFilter messageFilter = new IntentFilter(
				"com.dratatec.mcdavomusicas.SetRingtoneService.RINGTONE_SET");
			messageFilter.addAction(
				"com.dratatec.mcdavomusicas.SetRingtoneService.ERROR");
			messageFilter.addCategory(
				Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(
					setRingtoneReceiver, messageFilter);
			}
		}

		// The manager's actions are built from playlistManagerPrefix, the same way
		// PlaylistManagerReceiver builds them when it compares.
		if (playlistManagerReceiver == null)
		{
			IntentFilter messageFilter = new IntentFilter(
				playlistManagerPrefix + "broadcast.PLAYLIST_LOADED");
			messageFilter.addAction(
				playlistManagerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			messageFilter.addAction(
				playlistManagerPrefix + "broadcast.PLAYLIST_SAVED");
			messageFilter.addAction(
				playlistManagerPrefix + "broadcast.PLAYLIST_EXPANDED");
			messageFilter.addAction(
				playlistManagerPrefix + "broadcast.ERROR");
			messageFilter.addCategory(
				Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver, messageFilter);
			}
		}

		// Shows the bar in its current state without waiting for a broadcast or for the service
		// connection.
		refreshPlayerUi();
	}

	/**
	 * A real primary color also repaints the player bar's background; the icon color is applied in
	 * every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor,
		int primaryIconTextColor)
	{
		// A primaryColor of -1 leaves the player background as-is
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout musicControls =
				findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(primaryIconTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The share item is forced into the toolbar or removed, depending on showShareMenu. The
	 * refresh item is kept only for expandable lists, and its reference lets startRefreshAnimation
	 * expand it later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
			R.menu.audio_list_options_menu, menu);

		if (showShareMenu)
		{
			MenuItem shareItem =
				menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.
					ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem =
				menu.findItem(
				R.id.refresh);

			// An animation asked for before the menu existed starts now that the item is there.
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater,
			menu, false);
	}

	/**
	 * Each time the menu opens, it checks the shuffle and repeat items that match the saved modes.
	 * For example, a stored REPEAT_MODE of ONE_TRACK checks repeat_mode_single, and any mode not
	 * named in the switch checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(
			R.id.shuffle_mode);

		if (shuffleMenu != null)
		{
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode =
					getShuffleMode();

				MenuItem shuffleOptionMenu;
				if (shuffleMode == Playlist.ShuffleMode.
					SEQUENTIAL)
				{
					shuffleOptionMenu = subMenu.findItem(
						R.id.shuffle_mode_off);
				}
				else
				{
					shuffleOptionMenu = subMenu.findItem(
						R.id.shuffle_mode_on);
				}

				if (shuffleOptionMenu != null)
				{
					shuffleOptionMenu.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(
			R.id.repeat_mode);

		if (repeatMenu != null)
		{
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode =
					getRepeatMode();

				int repeatItemId =
					R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem repeatOptionMenu =
					subMenu.findItem(repeatItemId);
				if (repeatOptionMenu != null)
				{
					repeatOptionMenu.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled decides whether the superclass also sees the item. The shuffle items leave it false,
	 * and the repeat items set it only when a list exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent shareIntent;
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			// Scrolls the current track to the top of the list, or shows a toast when there is no
			// current track.
			if (playlist != null && playlist.getCurrentIndex() != -1)
				layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
			else
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();

			handled = true;
			break;

		case R.id.refresh:
			handled = true;
			// The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
			// restore it.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.shuffle_mode_on:
			handled = false;
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			handled = false;
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			handled = false;
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			handled = false;
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			handled = false;
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.stop:
			handled = true;
			if (audioService != null)
			{
				// Playback commands go to the service as intents with its own actions.
				Intent appIntent =
					new Intent(
					audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(appIntent);
			}
			break;

		// The share text comes from the service while it is prepared: the listening_to string with
		// the now-playing title, then the uri of a remote item after a space. Without a prepared
		// service it comes from this list's current item, and when still empty it names the app.
		case R.id.share:
			handled = true;

			String nowPlayingText = "";
			AudioItem sharedItem = null;
			String trackTitle = null;
			if (audioService != null && audioService.isPrepared())
			{
				trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null &&
					trackTitle.length() > 0 &&
					!trackTitle.equals(getString(
					R.string.no_track)))
				{
					nowPlayingText = getString(
						R.string.listening_to,
						trackTitle);
				}

				sharedItem = audioService.getCurrentItem();
				if (sharedItem != null && sharedItem.isRemote())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";

					nowPlayingText += sharedItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				sharedItem = playlist.getCurrentItem();
				nowPlayingText = getNowPlayingText(sharedItem);
			}

			// Default text if nothing is being played
			if (nowPlayingText.length() == 0)
			{
				String appName =
					AppInfo.getAppName(this, appId);
				nowPlayingText = getString(
					R.string.listening_to,
					appName);
			}

			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(
				Intent.EXTRA_TEXT,
				nowPlayingText);

			startActivity(shareIntent);
			break;

		default:
			break;
		}
		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The bar's buttons. Play hands this list to the service first, so the play action always
	 * starts this screen's list at its current index, or 0 without a list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent appIntent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
				appIntent.putExtra("com.dratatec.mcdavomusicas.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				appIntent.putExtra("com.dratatec.mcdavomusicas.extra.PLAYER_TYPE", 0);
				startService(appIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// The service moves the track only when it plays this list. Otherwise only this list's
			// index moves and the rows are redrawn, without sound.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(),
					null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes and shows a toast with the new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
			// OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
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
	 * The item id is the row position given in onCreateItemContextMenu and the group id names the
	 * action; an id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int categoryId = item.getGroupId();
		switch (categoryId)
		{
		// Type codes 1, 2 and 3 mean ringtone, notification and alarm. The write-settings
		// permission is checked first, and without it the user is sent to the system settings.
		case ringtoneGroup:
			if (showRingtoneOption)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(1, index);
				}
				else
				{
					requestWriteSettingsThen(1, index);
				}
			}
			return true;

		case notificationGroup:
			if (showNotificationOption)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(2, index);
				}
				else
				{
					requestWriteSettingsThen(2, index);
				}
			}
			return true;

		case alarmGroup:
			if (showAlarmOption)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(3, index);
				}
				else
				{
					requestWriteSettingsThen(3, index);
				}
			}
			return true;

		case shareGroup:
			Intent shareIntent = null;
			if (showShareOption)
			{
				// Shares the text built by getNowPlayingText for the chosen row, with a toast when
				// there is no list or no item.
				if (playlist != null)
				{
					AudioItem audioItem =
						playlist.getItem(index);
					if (audioItem != null)
					{
						String text =
							getNowPlayingText(audioItem);

						// Default text if nothing is being played
						if (text.length() == 0)
						{
							String appName =
								AppInfo.getAppName(this, appId);
							text = getString(
								R.string.
								listening_to,
								appName);
						}

						shareIntent =
							new Intent(
							Intent.
							ACTION_SEND);
						shareIntent.
							setType(
							"text/plain");
						shareIntent.
							putExtra(
							Intent.
							EXTRA_TEXT,
							text);
					}
					else
					{
						Toast.makeText(this,
							R.string.
							error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.
						error_no_playlist,
						Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			return true;

		case trackInfoGroup:
			// The item is stored before dialog 3 opens, because onPrepareDialog reads it there to
			// start the lookup.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					gettingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;

		// Downloads the track and plays it afterwards. A play intent for AudioService with the
		// index, list id, manager prefix, title and a pending manager load intent is wrapped in a
		// PendingIntent and handed to the cache service.
		case downloadAndPlayGroup:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(
					index);
				if (audioItem != null &&
					audioItem.isDownloadable() &&
					!audioItem.trackType.isLiveStream())
				{
					// Each PendingIntent gets its own request code from NotificationIds.next(), so
					// two requests don't share one PendingIntent.
					int newNotificationId =
						NotificationIds.next();

					Playlist currentPlaylist = playlist;
					String trackTitle = audioItem.title;
					Intent autoPlayIntent = new Intent(
						"com.dratatec.mcdavomusicas.audio.action.PLAY", null, this, AudioService.class);
					autoPlayIntent.putExtra(
						"com.dratatec.mcdavomusicas.extra.TRACK_INDEX",
						index);
					autoPlayIntent.putExtra(
						"com.dratatec.mcdavomusicas.extra.PLAYER_TYPE",
						0);
					if (currentPlaylist != null)
					{
						autoPlayIntent.putExtra(
							"com.dratatec.mcdavomusicas.extra.PLAYLIST_ID",
							currentPlaylist.id);
					}
					autoPlayIntent.putExtra(
						"com.dratatec.mcdavomusicas.extra.PLAYLIST_MANAGER_PREFIX",
						playlistManagerPrefix);
					if (trackTitle != null && !trackTitle.isEmpty())
					{
						autoPlayIntent.putExtra(
							"com.dratatec.mcdavomusicas.extra.TITLE", trackTitle);
					}

					Intent loadIntent =
						createManagerLoadIntent(playlistFile);
					autoPlayIntent.putExtra(
						"com.dratatec.mcdavomusicas.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(
						this,
						NotificationIds.next(),
						loadIntent,
						0));

					PendingIntent resultAudio = PendingIntent.getService(
						this,
						newNotificationId,
						autoPlayIntent,
						0);

					if (resultAudio != null)
					{
						// With the service bound the call is direct; otherwise the same request
						// goes to the cache service by intent.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.
								uri, false, true, resultAudio);
						}
						else
						{
							Intent cacheIntent = new Intent(
								"com.dratatec.mcdavomusicas.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							cacheIntent.putExtra(
								"com.dratatec.mcdavomusicas.extra.FROM_URI",
								audioItem.uri);
							cacheIntent.putExtra(
								"com.dratatec.mcdavomusicas.extra.AUTOPLAY", true);
							cacheIntent.putExtra(
								"com.dratatec.mcdavomusicas.extra.AUTOPLAY_INTENT",
								resultAudio);
							startService(cacheIntent);
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();

						return true;
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;

		case downloadGroup:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(
					index);
				if (audioItem != null &&
					audioItem.isDownloadable() &&
					!audioItem.trackType.isLiveStream())
				{
					// Download only: the same bound-or-intent choice, with autoplay off.
					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.
							uri);
					}
					else
					{
						Intent cacheIntent = new Intent(
							"com.dratatec.mcdavomusicas.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
						cacheIntent.putExtra(
							"com.dratatec.mcdavomusicas.extra.FROM_URI",
							audioItem.uri);
						cacheIntent.putExtra(
							"com.dratatec.mcdavomusicas.extra.AUTOPLAY",
							false);
						startService(cacheIntent);
					}
				}
			}
			return true;

		case uncacheGroup:
			// Cancelling a download needs the bound cache service; without it the item does
			// nothing.
			if (playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(
					index);
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;

		case cacheDeleteGroup:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(
					index);
				if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						// Deletes the cached file, directly when bound and by intent otherwise.
						audioCacheService.delete(audioItem.uri);
					}
					else
					{
						Intent cacheIntent = new Intent(
							"com.dratatec.mcdavomusicas.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
						cacheIntent.putExtra(
							"com.dratatec.mcdavomusicas.extra.FROM_URI",
							audioItem.uri);
						startService(cacheIntent);
					}
				}
			}
			return true;

		case oneTrackPlayGroup:
		case continueWithListGroup:
			// Plays the row no matter which list the service held, since playTrack gives the
			// service this list.
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case pauseGroup:
			// Pause and stop act only when the row is the current track of the list the service
			// holds.
			if (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				playlist.isCurrent(index))
			{
				audioService.playerType = 0;
				audioService.setAutoStart(false);
				Intent appIntent =
					new Intent(
					audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(appIntent);
			}
			return true;

		case stopGroup:
			if (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				playlist.isCurrent(index))
			{
				audioService.playerType = 0;
				audioService.setAutoStart(false);
				Intent appIntent =
					new Intent(
					audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(appIntent);
			}
			return true;

		// For the current track, the service seeks to 0 and the saved cache progress is reset. For
		// any other row only the saved progress is reset, and only with the cache service bound.
		// The rows are redrawn when something changed.
		case rewindGroup:
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrent(index))
				{
					audioService.playerType = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);

					if (audioCacheService != null)
					{
						audioCacheService.setProgress(
							playlist.getUri(index), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(
						playlist.getUri(index),
						0);
					changed = true;
				}

				if (changed)
				{
					RecyclerView.Adapter adapter =
						trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * The pause button shows only when the caller reports playing and the service holds this list;
	 * in every other case play shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playingThisList = false;
		if (isPlaying && isPlayingThisPlaylist())
		{
			playingThisList = true;
		}

		if (playButton == null)
		{
			playButton = findViewById(
				R.id.play);
		}
		if (playButton != null)
		{
			if (playingThisList)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(
				R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playingThisList)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * seekBar is looked up again each time because onStop sets it to null. Without a service
	 * playing this list, the bar is disabled and zeroed; otherwise it follows the service's
	 * duration, position and text.
	 */
	private void refreshPlayerUi()
	{
		seekBar = findViewById(
			R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(
					getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter =
					trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);

				// A prepared player gives the bar its max and both times. For example, a duration
				// of 200,000 sets the max to 200,000 and the total time to
				// TimeFormatter.format(200000).
				if (audioService.isPrepared())
				{
					seekBar.setMax(
						audioService.getDuration());
					// The service text replaces the title only when no view has been found, no
					// text is set or the title shows no-track, so a text already shown, such as an
					// error message, stays.
					if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(
						getString(
						R.string.no_track)))
					{
						setTrackTitle(
							audioService.getNowPlayingText());
					}

					int ms = audioService.getCurrentPosition();
					String positionText = "0:00";
					if (ms != -1)
					{
						seekBar.setProgress(ms);
						positionText =
							TimeFormatter.format(
							ms);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(positionText);

					positionText = "0:00";
					ms = audioService.getDuration();
					if (ms != -1)
					{
						positionText =
							TimeFormatter.format(
							ms);
					}
					setTotalTimeText(positionText);

					// Starts the once-a-second progressUpdater chain while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(
							progressUpdater,
							1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(
						SeekBar seekBar,
						int progress,
						boolean fromUser)
					{
						// Only drags by the user count; the service seeks only when it plays this
						// list, while the time text follows the drag in every case.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(
									progress);
							}
							setCurrentTimeText(
								TimeFormatter.format(
								progress));
						}
					}

					@Override
					public void onStartTrackingTouch(
						SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(
						SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(
					audioService.isPlaying());
			}
		}
	}

	/**
	 * -1 means the icon color comes from the toolbar theme; if the theme can't be resolved the
	 * earlier defaultIconColor stays. activeIconColor is then a dimmed form of the default, used
	 * by the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int iconColor)
	{
		if (iconColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				iconColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, toolbarTheme));
				defaultIconColor = iconColor;
			}
		}
		else
		{
			defaultIconColor = iconColor;
		}

		activeIconColor = defaultIconColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			activeIconColor = ThemeUtils.getDimmedColor(
				ThemeUtils.obtainTheme(this, toolbarTheme), defaultIconColor);
		}

		ImageView play = findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(defaultIconColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(defaultIconColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(defaultIconColor);
		}
	}

	/**
	 * Repaints both indicators from the modes stored in the shared preferences.
	 */
	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the dimmed color and SHUFFLE in the full color; any
	 * other mode gets the dimmed icon and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
	{
		ImageButton shuffleIndicator = findViewById(
			R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			int color;
			switch (playlistMode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(
					getResources().
					getDrawable(R.drawable.
					ic_shuffle_black_24dp));
				color = activeIconColor;
				break;

			case SHUFFLE:
				color = defaultIconColor;
				break;

			default:
				shuffleIndicator.setImageDrawable(
					getResources().
					getDrawable(R.drawable.
					ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(
					activeIconColor,
					PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(
				color,
				PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon in full color, and
	 * ALL_TRACKS the repeat icon in full color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = findViewById(
			R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			int color;
			switch (repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().
					getDrawable(R.drawable.
					ic_repeat_black_24dp));
				color = activeIconColor;
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().
					getDrawable(R.drawable.
					ic_repeat_one_black_24dp));
				color = defaultIconColor;
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().
					getDrawable(R.drawable.
					ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(
					ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = defaultIconColor;
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().
					getDrawable(R.drawable.
					ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(
					activeIconColor,
					PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(
				color,
				PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Hands a new list to the service while keeping the service's place. If the service holds a
	 * different instance that matches the new list, the new list's current index is moved to the
	 * service's current track. The player state is copied, and the list goes to the service.
	 */
	private void disconnectPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist =
				audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Shared state is reset whenever the service holds a list, before any index is
				// moved.
				Playlist.resetSharedState();

				// Move the new playlist to the position of
				// the last playing track
				if (!servicePlaylist.isSameInstance(playlist))
				{
					// Only if the service list is similar to the new one
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						// A service list that doesn't match the new list is kept: the method
						// returns, and the service does not get the new list.
						return;
					}

					// The service list's index is used when it points at the service's current
					// item. Otherwise the item is searched for in the new list, first by object
					// and then by uri. For example, index 4 holding item X, which is the playing
					// item, gives index 4; index -1 with X playing gives the position of X in the
					// new list.
					int newTrackPos = servicePlaylist.getCurrentIndex();
					if (newTrackPos == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(newTrackPos),
						audioService.getCurrentItem()))
					{
						AudioItem oldTrack =
							audioService.getCurrentItem();
						if (oldTrack != null)
						{
							// Match by object first, then by file
							newTrackPos = newPlaylist.indexOf(oldTrack);
							if (newTrackPos == -1)
							{
								newTrackPos = newPlaylist.
									indexOfUri(oldTrack.uri);
							}
						}
						else
						{
							newTrackPos = -1;
						}
					}

					// An index not found, or -1, leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(newTrackPos))
					{
						newPlaylist.setCurrentIndex(newTrackPos);
					}
				}

				newPlaylist.playerState =
					audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Builds the share text for one item. A title "T" with artist "A" and year "Y" gives "T (A,
	 * Y)", plus a space and the uri for a remote item. Without a title the uri alone is used. The
	 * text always goes through the listening_to string, so a null item gives that string with "".
	 */
	private String getNowPlayingText(
		AudioItem audioItem)
	{
		String text = "";

		if (audioItem != null &&
			audioItem.title != null &&
			audioItem.title.length() > 0)
		{
			String artist, album, year;
			boolean hasArtist, hasAlbum, hasYear;

			text = audioItem.title;
			artist = audioItem.artist;
			album = audioItem.album;
			year = audioItem.year;
			hasArtist = artist != null &&
				artist.length() > 0;
			hasAlbum = album != null &&
				album.length() > 0;
			hasYear = year != null &&
				year.length() > 0;

			if (hasArtist || hasAlbum || hasYear)
			{
				text += " (";

				if (hasArtist)
				{
					text += artist;

					if (hasAlbum)
					{
						text += ", " + album;
					}

					if (hasYear)
					{
						text += ", " + year;
					}
				}
				else if (hasAlbum)
				{
					text += album;

					if (hasYear)
					{
						text += ", " + year;
					}
				}
				else if (hasYear)
				{
					text += year;
				}

				text += ")";
			}

			if (audioItem.isRemote())
			{
				if (text.length() > 0)
				{
					text += " ";
				}
				text += audioItem.uri;
			}
		}
		else if (audioItem != null &&
			audioItem.uri != null &&
			audioItem.uri.length() > 0)
		{
			text = audioItem.uri;
		}

		return getString(
			R.string.listening_to,
			text);
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets this list's index, then starts the row only when the adapter returns an item and a
	 * service exists. The service gets this list and a play intent with the index.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter =
			(PlaylistAdapter)trackList.getAdapter();

		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = adapter.getItem(position);
		}

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoStart(false);
			Intent appIntent =
				new Intent(
				audioService.getPlayAction(),
				null, this, audioService.getClass());
			appIntent.putExtra("com.dratatec.mcdavomusicas.extra.TRACK_INDEX",
				position);
			startService(appIntent);

			// Cleared so setTrackTitle looks the view up again.
			trackTitleView = null;

			// Without a live connection, the same play intent is used to bind, and the UI refresh
			// waits for onServiceConnected.
			if (!serviceBound)
			{
				serviceBindingStarted = true;
				bindService(appIntent,
					playlistServiceConnection, BIND_AUTO_CREATE);
				return;
			}

			refreshPlayerUi();
		}
	}

	/**
	 * Builds the row menu with the row position as every item's id. Invalid positions get no menu.
	 * Which items appear depends on the option flags, phone support, the item's cache state and
	 * whether this row is playing.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(position);

		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(trackInfoGroup, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone setting is offered only on devices with a phone radio; see hasPhoneService.
		if (showRingtoneOption && hasPhoneService())
		{
			menu.add(ringtoneGroup, position, 0,
				R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption)
		{
			menu.add(notificationGroup, position, 0,
				R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption)
		{
			menu.add(alarmGroup, position, 0,
				R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption)
		{
			menu.add(shareGroup, position, 0,
				R.string.audio_context_menu_share);
		}

		// The cache and playback items, each where its handler in onContextItemSelected acts on
		// this row. Cache states come from the bound cache service. Without it only the download
		// items are offered, as their handlers then fall back to intents.
		if (audioItem != null)
		{
			// Cache states come from the bound service. Without it CacheItem.empty() is used, so
			// only the download items can appear.
			CacheItem cacheItem = audioCacheService != null ?
				audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
			// A queued or running download offers cancel instead of download, and a finished one
			// offers delete.
			boolean downloading = cacheItem.state == CacheItem.CacheItemState.QUEUED ||
				cacheItem.state == CacheItem.CacheItemState.DOWNLOADING;
			if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream() &&
				!cacheItem.downloaded && !downloading)
			{
				menu.add(downloadGroup, position, 0,
					R.string.audio_context_menu_download);
				menu.add(downloadAndPlayGroup, position, 0,
					R.string.audio_context_menu_download_and_play);
			}
			if (downloading)
			{
				menu.add(uncacheGroup, position, 0,
					R.string.audio_context_menu_cancel_download);
			}
			if (cacheItem.downloaded)
			{
				menu.add(cacheDeleteGroup, position, 0,
					R.string.audio_context_menu_delete_download);
			}
			// continueWithListGroup plays the same way, so one Play item serves both.
			menu.add(oneTrackPlayGroup, position, 0, R.string.play);
			// Pause and stop appear only for the current track of the list the service is playing.
			boolean currentTrack = isPlayingThisPlaylist() && playlist.isCurrent(position);
			if (currentTrack)
			{
				menu.add(pauseGroup, position, 0, R.string.pause);
				menu.add(stopGroup, position, 0, R.string.stop);
			}
			// Rewind appears for the playing track, or for any row with saved progress above 0
			// while the service exists.
			if (currentTrack || audioService != null && cacheItem.progress > 0)
			{
				menu.add(rewindGroup, position, 0,
					R.string.audio_context_menu_rewind);
			}
		}
	}

	/**
	 * Stores the text in statusText even when no title view is found, so later checks and the
	 * instance state still see it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = findViewById(
				R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void stopBlinking()
	{
		// Only acts once the current time view has been found; the text then stays visible.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both time views are looked up on first use and kept.
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(
				R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(
				R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the shuffle mode on this list and on the service's list, with a fresh shuffle for
	 * SHUFFLE. It saves the mode under PLAYLIST_MODE and shows the message when it is not empty.
	 */
	private void setPlaylistMode(
		Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null)
		{
			audioServicePlaylist =
				audioService.getPlaylist();
		}
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled only when its order differs from this list's.
				// When both are one shared instance, the shuffle above already covered it and a
				// second one would change the order again.
				if (playlist == null ||
					!audioServicePlaylist.hasSameOrder(
					playlist))
				{
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save mode
		SharedPreferences playerPreferences = getPrefs();
		if (playerPreferences != null)
		{
			SharedPreferences.Editor editor =
				playerPreferences.edit();
			if (editor != null)
			{
				editor.putString(
					"PLAYLIST_MODE",
					shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and on this list, repaints the indicator and saves the mode
	 * under REPEAT_MODE; menu items pass a null message and so show no toast.
	 */
	private void setRepeatMode(
		Playlist.RepeatMode repeatMode, String message)
	{
		// Update audio service if it exists
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save mode
		SharedPreferences playerPreferences = getPrefs();
		if (playerPreferences != null)
		{
			SharedPreferences.Editor editor =
				playerPreferences.edit();
			if (editor != null)
			{
				editor.putString(
					"REPEAT_MODE",
					repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Modes are stored under a fixed preferences name, not under this activity's own preferences,
	 * so they are kept apart from the scroll state that getPreferences holds.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(
			"com.dratatec.mcdavomusicas.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * A missing key reads as SEQUENTIAL, and Enum.valueOf throws IllegalArgumentException for a
	 * name that matches no constant. The fallbacks below therefore run only when no preferences
	 * object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Read shared prefs
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences playerPreferences = getPrefs();
		if (playerPreferences != null)
		{
			String modeName = playerPreferences.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.
				valueOf(modeName);
		}

		if (playlistMode == null)
		{
			// Get default from current playlist
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			// Get from service if playlist not created
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Same scheme as getShuffleMode, with OFF as the default under REPEAT_MODE.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Read shared prefs
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences playerPreferences = getPrefs();
		if (playerPreferences != null)
		{
			String modeName = playerPreferences.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.
				valueOf(modeName);
		}

		if (repeatMode == null)
		{
			// Get default from current playlist
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			// Get from service if playlist not created
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Matches with isSameAs rather than by reference, so an equal list that was loaded again still
	 * counts as the one playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Checks that the cache service's file for the uri exists on disk. CacheSyncTask calls it from
	 * its worker thread.
	 */
	private boolean hasCachedFile(String cachedUri)
	{
		return audioCacheService != null && cachedUri != null &&
			cachedUri.length() > 0 &&
			new File(audioCacheService.getPath(cachedUri)).exists();
	}

	/**
	 * Points the list view at the current playlist and restores the saved scroll row. It then
	 * starts a requested auto-play once both the list and the service are there, and starts a
	 * cache sync before that.
	 */
	private void refreshPlaylistView()
	{
		if (trackList == null)
		{
			return;
		}

		startCacheSync();

		if (trackList.getAdapter() == null)
		{
			// The adapter is created once, with this row layout; later calls only swap its list.
			trackList.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio600774));
		}
		else
		{
			PlaylistAdapter adapter =
				(PlaylistAdapter)trackList.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			// The auto-play runs only if the service is stopped, or paused on another list. For
			// example, autoPlayTrack 3 with a stopped service plays row 3; with the service
			// playing, nothing starts, but the request is still cleared.
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending request the method ends here, before pendingAutoPlay is
				// touched.
				if (!pendingAutoPlay)
				{
					return;
				}

				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
				{
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Runs CacheSyncTask once both the list and the bound cache service are there, so the rows'
	 * states follow the files on disk.
	 */
	private void startCacheSync()
	{
		// AsyncTask instances run only once, so a new task is built for each sync and an older
		// running one is cancelled first.
		if (playlist != null && pendingPlaylistTask == null)
		{
			pendingPlaylistTask = new CacheSyncTask();
			pendingPlaylistTask.activity = this;
		}
		if (pendingPlaylistTask != null && audioCacheService != null)
		{
			if (cacheSyncTask != null)
			{
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = pendingPlaylistTask;
			pendingPlaylistTask = null;
			cacheSyncTask.execute();
		}
	}

	// The info dialog's title scrolls as a marquee while it is selected.
	void startTitleScroller()
	{
		// Posted to the handler, so the scrolling starts on a later turn of its message loop
		// rather than during the current call.
		handler.post(() -> setTitleScrolling(true));
	}

	void stopTitleScroller()
	{
		setTitleScrolling(false);
	}

	private void setTitleScrolling(boolean scrolling)
	{
		View title = trackInfoView != null ? trackInfoView.findViewById(R.id.title_text) : null;
		if (title != null)
		{
			title.setSelected(scrolling);
		}
	}

	/**
	 * Closes dialog 2 only if it is still showing when the timer fires.
	 */
	private final Runnable autoHideDialog = () ->
	{
		if (showingTrackInfo)
		{
			showingTrackInfo = false;
			stopTitleScroller();
			removeDialog(2);
		}
	};

	// Dialog 2 closes by itself after a while.
	void startAutoHideDialogTimer()
	{
		// Removing first restarts the countdown: two calls one second apart leave a single close
		// 20,000 ms after the second call.
		handler.removeCallbacks(autoHideDialog);
		handler.postDelayed(autoHideDialog, 20000);
	}

	/**
	 * Asks the manager to read playlistFile if it is at most maxAgeMillis old; the answer comes
	 * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistWithMaxAge(
		long maxAgeMillis)
	{
		Intent intent = new Intent(
			playlistManagerPrefix + "action.LOAD",
			null, this,
			playlistManagerClass);
		intent.putExtra(
			"com.dratatec.mcdavomusicas.PlaylistManager.extra.FILENAME",
			playlistFile);
		intent.putExtra(
			"com.dratatec.mcdavomusicas.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// Get files and titles from resources and use them
		// to expand a new playlist
		Intent intent = new Intent(
			playlistManagerPrefix + "action.EXPAND",
			null, getApplicationContext(),
			playlistManagerClass);

		// Apply saved shuffle and repeat modes
		Playlist.PlaylistExpander pe =
			new Playlist.PlaylistExpander(this);
		// The list handed to the manager holds only the name, type, modes and owner; the tracks
		// come from the resource ids in the intent.
		pe.name = playlistName;

		pe.type = Playlist.Type.AUTOMATIC;

		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.ownerClassName = this.getClass().getName();

		setManagerPlaylist(pe.build());
		intent.putExtra("com.dratatec.mcdavomusicas.PlaylistManager.extra.FILES_RES_ID",
			trackFilesRes);
		intent.putExtra("com.dratatec.mcdavomusicas.PlaylistManager.extra.TITLES_RES_ID",
			trackTitlesRes);
		intent.putExtra("com.dratatec.mcdavomusicas.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			trackDescriptionsRes);
		intent.putExtra("com.dratatec.mcdavomusicas.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			trackTypesRes);
		intent.putExtra("com.dratatec.mcdavomusicas.PlaylistManager.extra.FILENAME",
			playlistFile);
		// Asks for a save after the expansion, which is why the EXPANDED branch of the receiver
		// doesn't save.
		intent.putExtra("com.dratatec.mcdavomusicas.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);

		// Runs now, or waits for the menu through startProgressWhenReady.
		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
			playlistManagerPrefix + "action.SAVE",
			null, this,
			playlistManagerClass);
		intent.putExtra(
			"com.dratatec.mcdavomusicas.PlaylistManager.extra.FILENAME",
			playlistFile);

		// The manager gets this screen's current list just before the SAVE request.
		setManagerPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll position is taken from the
	 * live view only while dialog 2 is shown.
	 */
	@Override
	public void onSaveInstanceState(
		Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
			outState.putParcelable(
				"GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.
				findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",
					trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean(
			"StartProgressWhenActionReady",
			startProgressWhenReady);
		outState.putBoolean(
			"NeedRefreshAction",
			needRefreshAction);
		outState.putBoolean(
			"PlaylistIsExpandable",
			playlistExpandable);
		outState.putString(
			"StatusText",
			statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Dialog 2 shows the fetched track info and dialog 3 shows progress while it is fetched. Both
	 * are filled or started later, in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d;

		switch (id)
		{
		case 2:
			// The inflated view is kept so onPrepareDialog and setTitleScrolling can reach its
			// child views.
			trackInfoView = LayoutInflater.from(this).
				inflate(R.layout.
				audio_track_info,
				null);
			d = new AlertDialog.Builder(this).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(
					DialogInterface dialog,
					int which)
				{
					showingTrackInfo = false;
				}
			}).
				setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(
					DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}).create();
			break;

		case 3:
			ProgressDialog trackInfoProgressDialog =
				new ProgressDialog(this);

			trackInfoProgressDialog.setMessage(
				getString(
				R.string.getting_track_info));
			trackInfoProgressDialog.
				setIndeterminate(true);

			// Cancelling the dialog stops the running task
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(
					DialogInterface dialog)
				{
					// Cancel acts only while a lookup task exists. It stops the task, forgets the
					// item and removes the dialog, so the next open builds a new one.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			};
			trackInfoProgressDialog.
				setOnCancelListener(cancelListener);

			d = trackInfoProgressDialog;
			break;

		default:
			d = super.onCreateDialog(id);
			break;
		}

		return d;
	}

	@Override
	protected void onPrepareDialog(
		int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		// Fills the info dialog. Every empty field hides its heading, line and text, so only the
		// known fields show.
		case 2:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView headingText = trackInfoView.
					findViewById(R.id.title_text);
				if (headingText != null)
				{
					if (trackInfoTitle != null &&
						trackInfoTitle.length() > 0)
					{
						headingText.setText(
							trackInfoTitle);
					}
					else
					{
						headingText.setText(
							getString(R.string.
							track_has_no_title));
					}
				}

				View artistLineHeading =
					trackInfoView.findViewById(
					R.id.artist_heading);
				View artistLine =
					trackInfoView.findViewById(
					R.id.artist_line);
				TextView artistText =
					trackInfoView.findViewById(
					R.id.artist_text);
				if (trackInfoArtist != null &&
					trackInfoArtist.length() > 0)
				{
					if (artistLineHeading != null)
					{
						artistLineHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistLineHeading != null)
					{
						artistLineHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumLineHeading =
					trackInfoView.findViewById(
					R.id.album_heading);
				View albumLine =
					trackInfoView.findViewById(
					R.id.album_line);
				TextView albumText =
					trackInfoView.findViewById(
					R.id.album_text);
				if (trackInfoAlbum != null &&
					trackInfoAlbum.length() > 0)
				{
					if (albumLineHeading != null)
					{
						albumLineHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumLineHeading != null)
					{
						albumLineHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearLineHeading =
					trackInfoView.findViewById(
					R.id.year_heading);
				View yearLine =
					trackInfoView.findViewById(
					R.id.year_line);
				TextView yearText =
					trackInfoView.findViewById(
					R.id.year_text);
				if (trackInfoYear != null &&
					trackInfoYear.length() > 0)
				{
					if (yearLineHeading != null)
					{
						yearLineHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearLineHeading != null)
					{
						yearLineHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading =
					trackInfoView.findViewById(
					R.id.shoutcast_heading);
				View shoutcastLine =
					trackInfoView.findViewById(
					R.id.shoutcast_line);
				TextView shoutcastText =
					trackInfoView.findViewById(
					R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
					trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading =
					trackInfoView.findViewById(
					R.id.description_heading);
				View descriptionLine =
					trackInfoView.findViewById(
					R.id.description_line);
				TextView descriptionText =
					trackInfoView.findViewById(
					R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.
							findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the text has been laid out;
							// the posted code reads trackInfoScrollY when it runs.
							scrollView.post(new
								Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(
										0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
			// Starts the lookup for the stored item each time dialog 3 is prepared. The result
			// reaches showTrackInfo through the callbacks, or a fallback or failure runnable runs
			// instead.
			final AudioItem item = gettingTrackInfoItem;
			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					// A live stream whose uri equals lastBadHtml skips the Shoutcast lookup and
					// shows its info at once, with ShoutcastInfo.empty().
					if (isNewHtml(item.uri))
					{
						gettingTrackInfoItem = item;

						// A failed lookup closes dialog 3 through newTrackInfoFailure.
						ShoutcastMetadataTask shoutcastTask =
							new ShoutcastMetadataTask(
							newTrackLookupCallback(item), newTrackInfoFailure());
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					gettingTrackInfoItem = item;

					ResultListener callback = newTrackResultListener(item);

					if (item.isAsset())
					{
						AssetMetadataTask m = new
							AssetMetadataTask(
							callback);
						trackInfoTask = m;
						try
						{
							String assetPath =
								item.uri;
							// Asset paths are relative to the playlist's folder when one is set. A
							// list still loading after a rotation has none yet.
							String dirPath =
								playlist != null ? playlist.folder : null;
							// For example, a folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3"; an empty or null folder opens the uri as it is.
							if (dirPath != null &&
								!"".equals(dirPath))
							{
								assetPath = dirPath + "/" + assetPath;
							}

							AssetFileDescriptor afd =
								getAssets().openFd(
								assetPath);
							m.execute(afd);
						}
						catch (IOException exc)
						{
							// When the asset can't be opened, the task and item are dropped and
							// the fallback is posted instead of running a lookup.
							exc.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(newTrackInfoFallback(item));
							}
						}
					}
					else
					{
						// Tracks that are neither live nor assets are read by uri.
						StreamMetadataTask m = new StreamMetadataTask(callback);
						trackInfoTask = m;
						m.execute(item.uri);
					}
				}
			}
			else if (handler != null)
			{
				// Without an item there is nothing to look up, so the failure runnable is posted.
				handler.post(newTrackInfoFailure());
			}

			break;
		}
	}

	/**
	 * Ends the lookup and swaps dialog 3 for dialog 2 on the handler's thread, whichever thread
	 * calls this. The scroll position starts again at the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Fills the fields that dialog 2 shows. With real Shoutcast info, the stream title follows the
	 * track title after two line separators, and five lines give the status, listeners, peak,
	 * maximum and bitrate. Artist, album and year are always emptied, so those rows stay hidden.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty())
		{
			String lineSeparator = System.lineSeparator();
			trackInfoTitle = info.getStreamTitle().length() > 0 ?
				item.title + lineSeparator + lineSeparator + info.getStreamTitle() :
				item.title;
			shoutcastText = new StringBuilder()
				.append(getString(info.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					info.currentListeners,
					info.uniqueListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					info.peakListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					info.maxListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
					info.bitrate))
				.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Empty texts are ignored; one Toast is reused so a new message replaces the last.
	 */
	private void showToast(String text)
	{
		if (text == null || text.length() == 0)
		{
			return;
		}

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * True for any non-null uri other than lastBadHtml; for example, a uri equal to lastBadHtml
	 * gives false, and so does null.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Coming back from the write-settings screen, the permission is checked again rather than
	 * reading the result code. If granted, the stored type and index are tried again; otherwise
	 * they are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case OPEN_SETTINGS_REQUEST_CODE:
			// The pending pair was stored by requestWriteSettingsThen.
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					// Retry the operation
					setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				// Can't set ringtone or alarm
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}

			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		// A running lookup is cancelled so it doesn't reach the dialogs of a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	private void startRefreshAnimation()
	{
		// Without the menu item yet, the request is stored, and onCreateOptionsMenu starts the
		// animation when the item appears.
		startProgressWhenReady = refreshMenuItem == null;
		if (!startProgressWhenReady)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears any waiting request, so a menu built later doesn't start the animation.
		startProgressWhenReady = false;
	}

	/**
	 * From Android 6 on, writing system settings needs a permission
	 * granted at run time
	 */
	private boolean canWriteSettings()
	{
		// Below Android 6 the check always passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A device that returns no telephony manager is treated as having a phone.
		if (telephonyManager == null)
		{
			return true;
		}
		return telephonyManager.getPhoneType() !=
			TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The pending pair is stored before asking, because the permission result arrives in
	 * onRequestPermissionsResult with request code = ringtoneType and reads the index from
	 * pendingTrackIndex.
	 */
	private void setSoundWithPermission(int ringtoneType, int index)
	{
		// Stored before anything else, because the rationale dialog and onRequestPermissionsResult
		// both read them later.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;

		// Without storage permission, a rationale dialog comes first when the system asks for one.
		// The request code is the type code, 1 to 3, which picks the case in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message =
					getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio600774.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRingtoneType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, okListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			}
		}
		else
		{
			// Permission has already been granted
			switch (ringtoneType)
			{
			// With the permission already granted, the sound is set now and the waiting pair is
			// cleared.
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			// Type 3 maps to the alarm sound type, matching getSoundTypeName.
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons; its which argument tells OK from Cancel.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Stores the pair, then asks the user to open the system write-settings page for this app; the
	 * return goes to onActivityResult under OPEN_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettingsThen(int ringtoneType, int index)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;

		String message =
			getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.
						ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" +
						"com.dratatec.mcdavomusicas"));
					startActivityForResult(intent, OPEN_SETTINGS_REQUEST_CODE);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, okListener, cancelListener);
	}

	/**
	 * Codes 1 to 3 are the type codes used as request codes. An empty grantResults means the
	 * request was cancelled. The waiting pair is cleared after every result, whatever the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		}
		case 2:
		{
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		}
		case 3:
		{
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}

			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order that external storage is mounted, a list exists, the index is valid and the
	 * track isn't live, and for ringtones that the device has a phone. Only then does
	 * SetRingtoneService get the item, the list's folder and the type.
	 */
	private void setAsSound(int index, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem =
					playlist.isValidIndex(index) ?
					playlist.getItem(index) : null;

				// If a track was selected, start service to set
				// the ringtone from it
				if (audioItem != null)
				{
					if (audioItem.trackType.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.
							unable_to_set_live_stream,
							getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() &&
						soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
							R.string.
							unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this,
							SetRingtoneService.class);

						intent.putExtra(
							"com.dratatec.mcdavomusicas.SetRingtoneService.AUDIO_ITEM",
							audioItem);
						intent.putExtra(
							"com.dratatec.mcdavomusicas.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);

						intent.putExtra(
							"com.dratatec.mcdavomusicas.SetRingtoneService.RINGTONE_TYPE",
							soundType);

						startService(intent);
					}
				}
				else
				{
					Toast.makeText(
						this,
						R.string.
						error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.
					error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.
				unable_to_set_no_external_storage,
				getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types are valid. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId;

		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;

			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;

			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;

			break;

		default:
			throw new IllegalArgumentException("Invalid type: " +
				soundType);
		}

		// The result fills the sound-type slot in the error toasts of setAsSound.
		return getString(resId);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static helper whether the parent screen can be reached, passing
		// "material".
		return parentHelper.isReachable(this,
			"material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The possible parent screens come from a string array resource.
		return getResources().
			getStringArray(
			R.array.activity_000_classes);
	}

	/**
	 * Reconciles cache entries with the files on disk in the background. With a service connected,
	 * the playing list's current row also takes the service's state and stale playing states are
	 * stopped. The result says whether any row changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio600774 activity;

		@Override
		protected Object doInBackground(Object... params)
		{
			boolean changedPlaylist = false;
			Playlist playlist =
				activity.playlist;

			if (playlist != null && activity.audioCacheService != null)
			{
				// Both network checks are read once per run rather than per row.
				boolean hasNetworkCacheDir = NetworkUtils.hasCacheDir();
				boolean cacheQueuedItems = NetworkUtils.canDownloadQueued();
				if (activity.audioService != null)
				{
					// Playing states are only given out when the service plays this list.
					// Otherwise AudioItem.empty() is the comparison item for every row.
					boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// Compare cache item states with downloaded files
					// and audio service's current track
					AudioItem currentAudioItem =
						playingThisList ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();

					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String fileUri = audioItem.uri;
							boolean currentTrack = audioItem.sameAs(
								currentAudioItem);

							if (activity.audioCacheService.
								contains(fileUri))
							{
								CacheItem cacheItem = activity.audioCacheService.
									getItem(fileUri);
								// A cached flag is kept only while the cache dir exists and the
								// file is present. A DOWNLOADED entry becomes cached when its file
								// exists, or goes back to READY.
								if (cacheItem.downloaded)
								{
									// A downloaded flag is cleared when the cache directory or the
									// file is gone.
									if (!(hasNetworkCacheDir &&
										activity.hasCachedFile(fileUri)))
									{
										activity.audioCacheService.setDownloaded(
											fileUri, false);
										changedPlaylist = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
								{
									if (hasNetworkCacheDir &&
										activity.hasCachedFile(fileUri))
									{
										activity.audioCacheService.setDownloaded(
											fileUri, true);
									}
									else
									{
										activity.audioCacheService.setState(
											fileUri,
											CacheItem.CacheItemState.READY);
									}

									changedPlaylist = true;
								}

								CacheItem.CacheItemState state = cacheItem.state;
								// Queued entries are started when NetworkUtils allows queued
								// downloads and the track is downloadable and not live.
								if (cacheQueuedItems && state == CacheItem.CacheItemState.QUEUED)
								{
									if (audioItem.isDownloadable() &&
										!audioItem.trackType.isLiveStream())
									{
										activity.audioCacheService.download(
											audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheItemState.PLAYING ||
									state == CacheItem.CacheItemState.STREAMING) &&
									(!playingThisList || !currentTrack))
								{
									activity.audioCacheService.setState(
										fileUri,
										CacheItem.CacheItemState.STOPPED);
									changedPlaylist = true;
								}
							}

							// The current track takes the state of the audio service
							if (playingThisList && currentTrack)
							{
								// The current row follows the service: playing gives STREAMING or
								// PLAYING, paused gives PAUSED, and any other state leaves the row
								// as it is.
								CacheItem.CacheItemState state;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										state = CacheItem.CacheItemState.STREAMING;
									}
									else
									{
										state = CacheItem.CacheItemState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									state = CacheItem.CacheItemState.PAUSED;
								}

								activity.audioCacheService.setState(fileUri, state);

								changedPlaylist = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded flags are checked. For example, a
					// flagged row whose file is gone is unflagged, and a DOWNLOADED row without
					// its file goes back to READY.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem audioItem =
							activity.playlist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}
						String fileUri = audioItem.uri;
						if (!activity.audioCacheService.
							contains(fileUri))
						{
							continue;
						}

						CacheItem cacheItem = activity.audioCacheService.
							getItem(fileUri);
						if (cacheItem.downloaded)
						{
							if (hasNetworkCacheDir &&
								activity.hasCachedFile(fileUri))
							{
								continue;
							}
							activity.audioCacheService.setDownloaded(fileUri, false);
						}
						else
						{
							if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED)
							{
								continue;
							}
							if (hasNetworkCacheDir &&
								activity.hasCachedFile(fileUri))
							{
								activity.audioCacheService.setDownloaded(fileUri, true);
							}
							else
							{
								activity.audioCacheService.setState(
									fileUri,
									CacheItem.CacheItemState.READY);
							}
						}

						// Reached only by rows whose state was just changed, since every unchanged
						// case continues first.
						changedPlaylist = true;
					}
				}
			}

			return changedPlaylist;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			boolean changedPlaylist =
				(Boolean)result;

			// A cancelled task does not touch the list view, which may belong to a stopped
			// activity.
			if (isCancelled())
			{
				return;
			}

			// The rows are redrawn only when the background pass changed a cache entry.
			if (changedPlaylist && activity.trackList != null)
			{
				RecyclerView.Adapter adapter =
					activity.trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
