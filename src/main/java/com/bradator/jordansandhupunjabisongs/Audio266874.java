/*
 * Shows one fixed playlist as a list with player controls, and plays it through a bound
 * AudioService while a bound AudioCacheService keeps a download record for each track. The
 * playlist comes from one of two sources. If it is fixed, it is built straight from string-array
 * resources. If the resources mark it expandable, Audio266874_PlaylistManager loads, expands and
 * saves it, and the results come back to PlaylistManagerReceiver as local broadcasts. onStart
 * binds both services and registers three receivers, and onStop undoes all of it;
 * onServiceConnected reconciles the activity's playlist with the service's one and runs any
 * pending auto-play. A per-track context menu sets system sounds after permission checks, shares,
 * manages downloads, and opens a track-info dialog whose data a background task fetches;
 * CacheSyncTask works off the UI thread to bring cache records in line with disk and player.
 */
package com.bradator.jordansandhupunjabisongs;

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
import android.text.format.DateUtils;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registered as the click listener of the player buttons and as the adapter's item-click and
 * context-menu listener, so taps on list rows come back into playTrack and the context menu
 * handlers below.
 */
public class Audio266874 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

	/**
	 * PLAYLIST_FILENAME is the file the playlist manager loads and saves; PLAYLIST_ID is the id
	 * given to every playlist built here.
	 */
	private static final String PLAYLIST_FILENAME = "Audio266874_playlist.json";
	private static final String PLAYLIST_ID = "Audio266874/playlist_749546_679314_266874";

	/**
	 * The write-settings screen result uses 50 alone. The codes 1 to 3 serve twice: as runtime
	 * permission request codes and as the pending action that setTrackAsTone maps to a
	 * RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int REQUEST_WRITE_FILE_RINGTONE = 1;
	private static final int REQUEST_WRITE_FILE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_FILE_ALARM = 3;
	/**
	 * Dialog ids for showDialog live apart from request codes, so
	 * DIALOG_PROGRESS_GETTING_TRACK_INFO sharing the value 3 with REQUEST_WRITE_FILE_ALARM causes
	 * no clash.
	 */
	static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;
	static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Context menu group ids. Each entry's item id carries the track position, so
	 * onContextItemSelected reads the action from the group and the track from the item id.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_CACHE_GROUP_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_CACHE_GROUP_QUEUE = 12;
	private static final int CONTEXT_MENU_CACHE_GROUP_PAUSE = 13;
	private static final int CONTEXT_MENU_CACHE_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_CACHE_GROUP_STREAM = 15;
	private static final int CONTEXT_MENU_CACHE_GROUP_PAUSE_PLAYBACK = 16;
	private static final int CONTEXT_MENU_CACHE_GROUP_STOP_PLAYBACK = 17;
	private static final int CONTEXT_MENU_CACHE_GROUP_REMOVE = 18;
	private static final int CONTEXT_MENU_CACHE_GROUP_DELETE = 19;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; renaming one side
	 * alone would silently lose that piece of state after recreation.
	 */
	private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_STATE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
	private static final String SAVED_STATE_PROGRESS_ACTIVE = "StartProgressWhenActionReady";
	private static final String SAVED_STATE_NEEDS_REFRESH = "NeedRefreshAction";
	private static final String SAVED_STATE_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";

	private static boolean initialized = true;
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Track-info dialog contents, filled by showTrackInfo or restored from the Bundle;
	 * onPrepareDialog shows each section only when its string is non-empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the track whose info is being fetched and pendingTask the running fetch. Both
	 * are cleared when the result arrives or the progress dialog is cancelled. A non-null
	 * pendingItem is saved with the instance state, so the fetch starts again after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Read by isDifferentFromFailedStream and carried across recreation through the Bundle; being
	 * volatile, a write from another thread is seen by checks on the UI thread.
	 */
	volatile String lastFailedStreamUrl;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources;
	 * only then does onStop save it and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayFirst and autoPlayTrack (-1 for none) ask for a play once both playlist and service
	 * are ready. onServiceConnected and refreshList each consume them, and autoPlayTrack takes
	 * precedence.
	 */
	private boolean autoPlayFirst;
	private boolean retainingConfig;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * progressActive remembers that a refresh spinner was wanted while the menu item did not exist
	 * yet; needsRefresh decides whether the refresh menu entry is kept at all.
	 */
	private boolean progressActive;
	private boolean needsRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheServiceCallbacks cacheRequest;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means unset for these three. The pending pair carries one sound request across the
	 * permission dialog, the settings screen and their callbacks.
	 */
	int appNameRes = -1;
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlaybackType playerType = PlaybackType.STREAM;
	private Toast toast = null;
	private int highlightColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * serviceBound turns true only when the connection callback fires, whereas serviceBinding
	 * turns true when bindService is called, so onStart does not bind a second time in between.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted to it from fetch
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			// The binder exposes the service through serviceRef; onServiceDisconnected only clears
			// serviceBound and keeps this reference.
			ServiceBinder b = (ServiceBinder) binder;

			audioService = (AudioService) b.serviceRef.get();
			serviceBound = true;

			updatePlayerUi();

			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused)
				startBlinking();

			// If the service already holds a non-empty playlist that isSameAs this one, the
			// activity adopts the service's instance, so both share one current index and player
			// state. If the service holds none or an empty one, it is given this playlist. A
			// different non-empty playlist in the service is left in place.
			if (playlist != null && audioService != null) {
				Playlist serviceTrackList = audioService.getPlaylist();

				if (serviceTrackList != null && serviceTrackList.size() != 0) {
					if (playlist.isSameAs(serviceTrackList)) {
						playlist = serviceTrackList;
						// startPosition 0 and autoStart false prepare the service without starting
						// playback; a play starts only through playTrack below.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(serviceTrackList);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}

				// Pending auto-play runs here because playTrack needs a bound service. An explicit
				// track index wins over playing the first track, and both requests are cleared so
				// each runs once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// startCacheSync starts a task only when a playlist is also present; when the playlist
			// arrives later, refreshList starts the sync instead.
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.prefetchFile("Audio266874_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheRequest = null;
		}
	};

	// Toggles the current time label to make it blink while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Visibility is set from blinkVisible and then the flag flips, so successive ticks
				// alternate shown and hidden; stopBlinking forces the label visible at the end.
				currentTimeView.setVisibility(blinkVisible
						? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Each run reschedules itself 1000 ms later only while the service reports playing, so pausing
	 * or stopping ends the loop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					String currentTime = null;
					int playbackTime = audioService.getCurrentPosition();
					if (playbackTime != -1) {
						seekBar.setProgress(playbackTime);
						currentTime = TimeUtils.formatTime(playbackTime);
					} else {
						seekBar.setProgress(playbackTime);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text for one track: the title, then whichever of artist, album and year are
	 * non-empty in parentheses, then the file URL when hasShareableUrl allows. Example: title
	 * Song, artist A, no album, year 2001 and shareable URL u give Song (A, 2001) u. Without a
	 * title only the URL is used, and the result is always formatted through the listening_to
	 * string.
	 */
	private String buildShareText(AudioItem audioItem) {
		String contentText = "";

		if (audioItem != null) {
			String _title = audioItem.title;
			if (_title != null && _title.length() > 0) {
				String _artist = audioItem.artist;
				String _album = audioItem.album;
				String _year = audioItem.year;
				boolean hasArtist = _artist != null && _artist.length() > 0;
				boolean hasAlbum = _album != null && _album.length() > 0;
				boolean hasYear = _year != null && _year.length() > 0;

				// The parentheses are added only when at least one of the three parts exists, so a
				// bare title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					String albumAndYearText = _title + " (";

					if (hasArtist) {
						albumAndYearText += _artist;
						if (hasAlbum)
							albumAndYearText += ", " + _album;
						if (hasYear)
							albumAndYearText += ", " + _year;
					}
					else if (hasAlbum) {
						albumAndYearText += _album;
						if (hasYear)
							albumAndYearText += ", " + _year;
					}
					else if (hasYear)
						albumAndYearText += _year;

					albumAndYearText += ")";

					_title = albumAndYearText;
				}

				if (audioItem.hasShareableUrl()) {
					if (_title.length() > 0)
						_title += " ";

					_title += audioItem.fileUrl;
				}

				contentText = _title;
			} else {
				String fileUrl = audioItem.fileUrl;

				if (fileUrl != null && fileUrl.length() > 0)
					contentText = audioItem.fileUrl;
			}
		}

		return getString(R.string.listening_to, contentText);
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
	 * granted. The request goes into the pending fields first because the rationale dialog and
	 * onRequestPermissionsResult finish the job later from them. The request code doubles as the
	 * permission request code, so the result callback knows which sound type was asked for.
	 */
	private void setTrackAsTone(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(Audio266874.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// When a rationale should be shown, the user confirms a dialog first: OK requests the
			// permission, while Cancel or dismissing clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio266874.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// The permission is already held, so the sound is set at once and the pending request
			// cleared; an unknown request code does nothing.
			switch (requestCode) {
				case REQUEST_WRITE_FILE_RINGTONE:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_FILE_NOTIFICATION:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_FILE_ALARM:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file. maxAge goes out as the
	 * MAX_AGE_MILLISECS extra: onCreate passes one day normally and 0 while a track-info dialog is
	 * being restored. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.bradator.jordansandhupunjabisongs.Audio266874.PlaylistManager.action.LOAD", null, this, Audio266874_PlaylistManager.class);

		intent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called when a track-info fetch finishes. pendingTask and pendingItem are cleared first, so a
	 * later save no longer stores the item and a cancel no longer cancels a task. The work is
	 * posted to handler and so runs on the UI thread whichever thread calls this.
	 */
	void showTrackInfo(
			final AudioItem item,
			final ShoutcastInfo shoutcastInfo
	) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);

							// ShoutcastInfo.empty() is compared by reference, so the shared empty
							// object means no stream info: title only and no Shoutcast section.
							// Otherwise the stream title follows the track title after a blank
							// line, and five status lines are joined with the line separator.
							if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
								String newLine = System.getProperty("line.separator");

								trackInfoTitle = item.title;
								if (shoutcastInfo.getTitle().length() > 0)
									trackInfoTitle += newLine + newLine + shoutcastInfo.getTitle();

								String onlineText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
								String listenersText = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
								String peakText = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
								String maxText = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
								String bitRateText = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
								trackInfoShoutcast = onlineText + newLine
										+ listenersText + newLine + peakText + newLine
										+ maxText + newLine + bitRateText;
							} else {
								trackInfoTitle = item.title;

								trackInfoShoutcast = "";
							}

							// Artist, album and year are blanked so sections from an earlier track
							// are hidden, and trackInfoScrollY 0 opens the description at its top.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;

							trackInfoScrollY = 0;
							showingTrackInfo = true;
							// showDialog reuses the dialog made once by onCreateDialog and runs
							// onPrepareDialog, which copies these fields into the views.
							showDialog(DIALOG_TRACK_INFO);
							isDifferentFromFailedStream(item.fileUrl);
						}
					});
		}
	}

	/**
	 * Reconciles the cache records once both the cache service and a playlist are there.
	 */
	private void startCacheSync() {
		// A running sync is cancelled before a new one starts, so at most one task from this
		// method runs at a time. The task reads the activity's fields through its activity
		// reference, which is set before execute.
		if (audioCacheService != null && playlist != null) {
			if (cacheTask != null)
				cacheTask.cancel(true);
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * SEQUENTIAL draws the shuffle icon in tintColor. SHUFFLE keeps the current drawable and uses
	 * highlightColor, so the highlight alone shows that shuffle is on. Any other mode returns
	 * after tinting.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = highlightColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Toggles the current playlist between shuffle mode (On) and sequential mode (Off).
	 * Informs the user if requested.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		Playlist actualPlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null) {
			actualPlaylist = audioService.getPlaylist();
		}

		// The service may hold another Playlist object than the local one. That object is shuffled
		// only when hasSameOrder reports its order differs from the local playlist, so a list
		// already sharing the new order is not shuffled twice. With no local playlist it is always
		// shuffled.
		if (actualPlaylist != null) {
			actualPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleRequired = playlist != null ? !actualPlaylist.hasSameOrder(playlist) : true;
				if (shuffleRequired)
					actualPlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		// The mode is stored by enum name with commit, which writes synchronously; getPlaylistMode
		// reads it back with valueOf.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF is tinted. ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS keeps the plain
	 * drawable, both ending in highlightColor. Any other mode returns after tinting.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = highlightColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = highlightColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Toggles the current playlist between off, repeating one track, and repeating all tracks.
	 * Informs the user if requested.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Service and local playlist are updated separately because they may be different objects;
		// the icon and the stored preference follow.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * One listener serves both buttons, so each caller's onClick switches on which:
	 * BUTTON_POSITIVE proceeds and anything else clears the pending request. Back or an outside
	 * touch reaches cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause replaces play only when a play is requested and this activity's playlist is the one
	 * the service holds; in every other case play is shown. The buttons are found lazily because
	 * the controls are inflated from a stub.
	 */
	private void updatePlayPauseButtons(boolean isRequesting) {
		boolean showPause = isRequesting && isPlaylistActive();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the service's
	 * cache path for it.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * A null URL gives false, a URL equal to lastFailedStreamUrl gives false, and any other URL
	 * gives true. Example: with lastFailedStreamUrl null, any non-null URL gives true.
	 */
	private boolean isDifferentFromFailedStream(String url) {
		return url != null && !url.equals(lastFailedStreamUrl);
	}

	/**
	 * From API level M, setting a system sound also needs the write-settings grant, given in a
	 * system screen rather than a runtime dialog. After the user confirms, the settings screen for
	 * this package opens, and onActivityResult with REQUEST_WRITE_SETTINGS replays the pending
	 * request.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					writeSettingsIntent.setData(Uri.parse("package:com.bradator.jordansandhupunjabisongs"));
					startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void attachPlaylistToService(Playlist loadedPlaylist) {
		// Called from the playlist broadcasts right after playlist was set to loadedPlaylist. A
		// service playlist that neither matches it nor isSameAs it is left alone and the method
		// returns early.
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceTrackList = audioService.getPlaylist();

			if (serviceTrackList != null) { // Is there an existing playlist?
				Playlist.beginMerge();
				if (!serviceTrackList.matches(playlist)) { // Is it a different one?
					if (!serviceTrackList.isSameAs(loadedPlaylist)) // Is it the same as the loaded one?
						return;

					int currentActiveTrackIndex = serviceTrackList.getCurrentIndex(); // Track that is playing or about to play

					// Look the playing item up again if the index no longer points to it
					if (currentActiveTrackIndex == -1
							|| !AudioItem.areSame(serviceTrackList.getItem(currentActiveTrackIndex),
									audioService.getCurrentItem())) {

						// The lookup runs first by item and then by file URL, so a reloaded list
						// made of new objects still finds the playing track. When neither finds it
						// the index stays -1 and isValidIndex skips setting it.
						AudioItem currentAudioItem = audioService.getCurrentItem();

						if (currentAudioItem != null) {
							currentActiveTrackIndex = loadedPlaylist.indexOf(currentAudioItem);
							if (currentActiveTrackIndex == -1)
								currentActiveTrackIndex = loadedPlaylist.indexOf(currentAudioItem.fileUrl);
						}
						else
							currentActiveTrackIndex = -1;
					}

					if (loadedPlaylist.isValidIndex(currentActiveTrackIndex))
						loadedPlaylist.setCurrentIndex(currentActiveTrackIndex);
				}
				// Whenever the service already had a playlist, even an identical one, the loaded
				// playlist takes over its player state.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * A single Toast is reused with its text replaced, so quick messages replace each other
	 * instead of queueing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * themeColor -1 means: take highlightColor from the toolbar theme's foreground color, or keep
	 * the old one when no toolbar theme is set. tintColor, used for the shuffle and repeat
	 * indicators, is the theme's secondary color for that highlight, or the highlight itself
	 * without a theme. onCreate passes -1; onToolbarSwatchReady passes the swatch's secondary
	 * color.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int currentThemeColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (currentThemeColor != 0) {
				Context themeContext = ThemeUtils.createThemedContext(this, currentThemeColor);
				highlightColor = ThemeUtils.getForegroundColor(themeContext);
			}
		}
		else
			highlightColor = themeColor;

		tintColor = highlightColor;

		int currentThemeColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (currentThemeColor != 0) {
			Context themeContext = ThemeUtils.createThemedContext(this, currentThemeColor);
			tintColor = ThemeUtils.getSecondaryColor(themeContext, highlightColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(highlightColor);

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(highlightColor);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

		ImageView playModeView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (playModeView != null)
			playModeView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatModeView != null)
			repeatModeView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(highlightColor);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and for ringtones a phone radio. Each failure shows its own toast. Only when
	 * all pass does SetRingtoneService receive the item, the playlist's folder and the
	 * RingtoneManager type.
	 */
	private void startSetRingtoneService(int currentTrackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(currentTrackIndex))
					item = playlist.getItem(currentTrackIndex);
				if (item != null) {
					if (item.type.isLiveStream()) {
						String ringtoneTypeName = getRingtoneTypeName(type);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.bradator.jordansandhupunjabisongs.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.bradator.jordansandhupunjabisongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.bradator.jordansandhupunjabisongs.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
			String ringtoneTypeName = getRingtoneTypeName(type);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * Marks position as current in the local playlist, then asks the service to play it through a
	 * TRACK_INDEX intent. The item is read from the adapter, so adapter and playlist positions
	 * must agree. Without a bound service nothing is sent; pending auto-plays run in
	 * onServiceConnected instead.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(position);

		if (item != null) {
			if (audioService != null) {
				// The service gets this playlist first, so the index in the intent refers to it.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing this reference makes updatePlayerUi re-read the now-playing text, since
				// it refreshes the title whenever the view reference is null.
				trackTitleView = null;
				// If no binding exists yet, the same intent is used to bind and onServiceConnected
				// refreshes the UI; otherwise the UI is refreshed here.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updatePlayerUi();
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException. Callers here pass only those three.
	 */
	private String getRingtoneTypeName(int type) {
		int typeName = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			typeName = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeName);
	}

	private void setTrackTitle(String sTitle) {
		// statusText keeps the last title so it survives recreation and so the broadcast handlers
		// can test whether no_track is showing.
		statusText = sTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(sTitle);
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the playlist manager service. An empty
	 * playlist shell with the id, current modes and owner class goes into the manager's static
	 * slot before the intent starts. The service gets the array ids and saves after expanding, and
	 * its PLAYLIST_EXPANDED broadcast stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bradator.jordansandhupunjabisongs.Audio266874.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266874_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = PLAYLIST_ID;
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio266874_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266874_track_files);
		intent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266874_track_titles);
		intent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266874_track_descriptions);
		intent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266874_track_types);
		intent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restarts
	 * the cache sync and scrolls to the row saved by saveListPosition.
	 */
	private void refreshList() {
		if (trackList == null)
			return;

		if (trackList.getAdapter() == null)
			trackList.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio266874));
		else {
			AudioListAdapter adapter
					= (AudioListAdapter) trackList.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		startCacheSync();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Pending auto-play runs only when the service is stopped, or paused on another playlist.
		// Since && binds tighter than ||, a service paused on this same playlist stays paused.
		// autoPlayTrack is cleared even when it was not played.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// Without an autoPlayFirst request the method returns before the flag reset below.
				if (!autoPlayFirst)
					return;

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, kept apart from the
	 * activity-private getPreferences file that holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.bradator.jordansandhupunjabisongs.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF when absent. valueOf throws IllegalArgumentException for a
	 * name that is not a RepeatMode constant and never returns null, so the fallback chain below
	 * runs only when no preferences object came back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			String modeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeText);
		}

		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default name.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			String modeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeText);
		}

		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, for refreshList to
	 * scroll back to; it also records the playlist's player state and current index. Nothing is
	 * saved before the layout manager exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
				firstVisiblePosition = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisiblePosition);

					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * The central test of this class: a bound service holding a playlist that isSameAs this one.
	 * Most player UI updates and all service broadcasts are skipped while it is false.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API level M there is no write-settings grant, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Only a device reporting PHONE_TYPE_NONE counts as having no phone; a missing
	 * TelephonyManager is treated as having one.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;
		return false;
	}

	/**
	 * When the refresh item is not in the menu yet, progressActive stays true so
	 * onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
		progressActive = (refreshMenuItem == null);
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		progressActive = false;
	}

	/**
	 * Updates the seek bar, the time labels, the track title and the play/pause buttons
	 * from the state of the audio service.
	 */
	private void updatePlayerUi() {
		// The seek bar is looked up on every call because onStop clears the reference; without one
		// the method does nothing.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null)
			return;

		if (audioService != null && isPlaylistActive()) {
			seekBar.setEnabled(true);

			// Only a prepared service has a duration, so the bar's range and both times are set
			// only then. The title is refreshed when it was never shown or still reads no_track.
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());

				if (trackTitleView == null
						|| statusText == null
						|| statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());

				String timeStamp;
				int playbackTime = audioService.getCurrentPosition();

				if (playbackTime != -1) {
					seekBar.setProgress(playbackTime);
					timeStamp = TimeUtils.formatTime(playbackTime);
				}
				else {
					seekBar.setProgress(0);
					timeStamp = "0:00";
				}
				setCurrentTime(timeStamp);
				playbackTime = audioService.getDuration();
				timeStamp = playbackTime != -1
						? TimeUtils.formatTime(playbackTime) : "0:00";
				setTotalTime(timeStamp);

				// Starts the progressUpdater loop, which keeps itself going while playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				seekBar.setProgress(0);
			}
			// Each call replaces the listener. Only user drags seek, and only while this playlist
			// is playing, but the time label follows a drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar arg0, int progress,
					boolean touch) {

					if (touch && audioService != null) {
						if (isPlaylistActive())
							audioService.seekTo(progress);
						setCurrentTime(TimeUtils.formatTime(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			// Inactive: the bar is disabled and reset, the times read 0:00, the title reads
			// no_track, blinking stops and the list is redrawn against this state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hands the current playlist to the manager through its static slot and then asks the service
	 * to save it to PLAYLIST_FILENAME; the slot is filled before startService so it is in place
	 * when the intent is handled.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.bradator.jordansandhupunjabisongs.Audio266874.PlaylistManager.action.SAVE", null,
				this, Audio266874_PlaylistManager.class);
		intent.putExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio266874_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking() {
		// Acts only once the time label exists, and forces it visible so a stop between ticks does
		// not leave it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both indicators are refreshed from the stored preferences, not from a playlist object.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public void onItemClicked(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids here must equal the CONTEXT_MENU values handled in onContextItemSelected, for
	 * example CONTEXT_MENU_TRACK_INFO and CONTEXT_MENU_SHARE. The item id is the track position.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
					R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry needs a phone radio, matching the check made in
			// startSetRingtoneService.
			if (ringtoneEnabled && hasTelephony())
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			if (item != null)
				addCacheMenuItems(menu, item, position);
		}
	}

	/**
	 * Offers the player and download entries that fit the track's cache and player state.
	 */
	private void addCacheMenuItems(ContextMenu menu, AudioItem item, int position) {
		// isCurrent needs the service's playlist to be this one and the row to be its current
		// index, so pause and stop never appear for another playlist.
		boolean isCurrent = isPlaylistActive() && playlist.isCurrentIndex(position);
		if (isCurrent && audioService.isPlaying())
			menu.add(CONTEXT_MENU_CACHE_GROUP_PAUSE_PLAYBACK, position, 0, R.string.audio_context_menu_pause);
		if (isCurrent && !audioService.isStopped())
			menu.add(CONTEXT_MENU_CACHE_GROUP_STOP_PLAYBACK, position, 0, R.string.audio_context_menu_stop);
		// Non-cacheable items, live streams and an unbound cache service get no download entries
		// and no rewind entry.
		if (audioCacheService == null || !item.isCacheable() || item.type.isLiveStream())
			return;
		CacheItem cacheItem = audioCacheService.getItem(item.fileUrl);
		// A saved file can be played or deleted; a queued or running download can be paused;
		// anything else offers download now, queue, or stream.
		if (cacheItem.saved) {
			menu.add(CONTEXT_MENU_CACHE_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
			menu.add(CONTEXT_MENU_CACHE_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_download);
		} else if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
			menu.add(CONTEXT_MENU_CACHE_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause_download);
		} else {
			menu.add(CONTEXT_MENU_CACHE_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			menu.add(CONTEXT_MENU_CACHE_GROUP_QUEUE, position, 0, R.string.audio_context_menu_queue);
			menu.add(CONTEXT_MENU_CACHE_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
		}
		// Rewind appears for the current track or for any track whose stored playback position is
		// above 0.
		if (audioService != null && (isCurrent || audioCacheService.getPlaybackPosition(item.fileUrl) > 0))
			menu.add(CONTEXT_MENU_CACHE_GROUP_REMOVE, position, 0, R.string.audio_context_menu_rewind);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266874_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the write-settings screen result is handled here. The grant is checked again rather
		// than read from resultCode, and the pending request is replayed only when both pending
		// values are set.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						setTrackAsTone(pendingRequestCode, pendingTrackIndex);
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			// Play hands this playlist to the service and plays its current index, or 0 without a
			// playlist; PLAYER_TYPE 0 matches the value sent in onStart.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());

					intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// While this playlist is playing, the service changes track; otherwise only the
				// local cursor moves and the list is redrawn to show it.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL is treated as shuffle, so the toggle always lands
				// on one of the two.
				Playlist.ShuffleMode currentMode = getPlaylistMode();
				String shuffleMessage = "";
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMessage = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, shuffleMessage);
				} else {
					shuffleMessage = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleMessage);
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				String repeatMessage = "";
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step announced by
				// a toast.
				switch (currentMode) {
				case OFF:
					repeatMessage = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatMessage);
					break;
				case ONE_TRACK:
					repeatMessage = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatMessage);
					break;
				case ALL_TRACKS:
					repeatMessage = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, repeatMessage);
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		// The item id carries the track position and the group id the action, as set in
		// onCreateItemContextMenu. An id of -1 and unknown groups go to the superclass; a known
		// group that ends up doing nothing still reaches the final return true.
		int trackIndex = item.getItemId();
		int theGroupId = item.getGroupId();
		Intent shareIntent = null;

		if (trackIndex != -1) {
			switch (theGroupId) {
				// Falls back to the app name when the built text is empty, and sends the text as a
				// plain-text ACTION_SEND.
				case CONTEXT_MENU_SHARE:
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String contentText = buildShareText(audioItem);
								if (contentText.length() == 0) {
									String appName = AppInfo.getName(this, appNameRes);
									contentText = getString(R.string.listening_to, appName);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, contentText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;

				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// fetch and showTrackInfo closes the dialog.
				case CONTEXT_MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
						}
					}

					return true;

				// Uses the bound cache service when there is one; otherwise the DOWNLOAD action
				// goes to the cache service with AUTOPLAY false, so it only downloads.
				case CONTEXT_MENU_CACHE_GROUP_QUEUE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.fileUrl);
								}
								else {
									intent = new Intent("com.bradator.jordansandhupunjabisongs.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FROM_URI", audioItem.fileUrl);
									intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.AUTOPLAY", false);
									startService(intent);
								}
								return true;
							}
						}
					}
					break;

				case CONTEXT_MENU_CACHE_GROUP_PAUSE:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.fileUrl);
							return true;
						}
					}
					break;

				// Download and then play: a PendingIntent for the PLAY action on this track,
				// carrying the playlist id and manager prefix, goes to the cache service. It also
				// carries a second PendingIntent that starts the manager's load of
				// PLAYLIST_FILENAME.
				case CONTEXT_MENU_CACHE_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								// Each PendingIntent gets a fresh request code from
								// RequestCodes.next(). With flags 0, Android returns an existing
								// PendingIntent when request code and intent match apart from
								// extras, so distinct codes keep each download's own extras.
								int requestCode = RequestCodes.next();
								String title = audioItem.title;
								Intent playIntent = new Intent("com.bradator.jordansandhupunjabisongs.audio.action.PLAY", null, this, AudioService.class);

								playIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.PLAYER_TYPE", 0);

								if (playlist != null)
									playIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.PLAYLIST_ID", playlist.id);
								playIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.PLAYLIST_MANAGER_PREFIX",
									Audio266874_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									playIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.TITLE", title);
								Intent loadIntent = Audio266874_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);

								playIntent.putExtra("com.bradator.jordansandhupunjabisongs.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
									playIntent, 0);

								if (pendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.fileUrl, false, true, pendingIntent);
									}
									else {
										intent = new Intent("com.bradator.jordansandhupunjabisongs.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);

										intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FROM_URI", audioItem.fileUrl);
										intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.AUTOPLAY", true);
										intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
								else
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;

				// Deletes the cached file through the bound service, or through a DELETE intent to
				// the cache service when unbound.
				case CONTEXT_MENU_CACHE_GROUP_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.fileUrl);
								return true;
							}
							else {
								intent = new Intent("com.bradator.jordansandhupunjabisongs.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.FROM_URI", audioItem.fileUrl);
								startService(intent);
								return true;
							}
						}
					}
					break;

				// Play and stream both go through playTrack; the chosen entry does not change the
				// call.
				case CONTEXT_MENU_CACHE_GROUP_PLAY:
				case CONTEXT_MENU_CACHE_GROUP_STREAM:
					playTrack(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;

				// Pause and stop act only when the row is the current track of the playlist the
				// service holds; otherwise they break out to the final return true without acting.
				case CONTEXT_MENU_CACHE_GROUP_PAUSE_PLAYBACK:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;

				case CONTEXT_MENU_CACHE_GROUP_STOP_PLAYBACK:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;

				// The rewind entry. For the current track it seeks to 0 and clears the stored
				// position; for any other track it only clears the stored position, which needs
				// the cache service. Either way the list is redrawn.
				case CONTEXT_MENU_CACHE_GROUP_REMOVE:
					if (audioService != null && playlist != null) {
						boolean processed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setPlaybackPosition(playlist.getFileUrl(trackIndex), 0);
							processed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getFileUrl(trackIndex), 0);
							processed = true;
						}
						if (processed) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				// Sound entries go straight to the storage-permission step when system settings
				// may be written, otherwise through the write-settings screen first.
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings())
							setTrackAsTone(REQUEST_WRITE_FILE_RINGTONE, trackIndex);
						else
							requestWriteSettings(REQUEST_WRITE_FILE_RINGTONE, trackIndex);
						return true;
					}
					break;

				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings())
							setTrackAsTone(REQUEST_WRITE_FILE_NOTIFICATION, trackIndex);
						else
							requestWriteSettings(REQUEST_WRITE_FILE_NOTIFICATION, trackIndex);
						return true;
					}
					break;

				case CONTEXT_MENU_ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings())
							setTrackAsTone(REQUEST_WRITE_FILE_ALARM, trackIndex);
						else
							requestWriteSettings(REQUEST_WRITE_FILE_ALARM, trackIndex);
						return true;
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		} else
			return super.onContextItemSelected(item);

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio266874_activity_title);

		// The music controls are inflated into a stub; NO_ID as the inflated id keeps whatever id
		// the layout's root already has.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton playModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (playModeButton != null)
			playModeButton.setOnClickListener(this);

		ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatModeButton != null)
			repeatModeButton.setOnClickListener(this);

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appNameRes == -1)
			appNameRes = AppInfo.getNameRes(this);

		// gettingTrackInfo is true when a track-info dialog was showing or a fetch was pending,
		// and it makes loadPlaylist below use max age 0.
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
			gettingTrackInfo = showingTrackInfo;
			lastFailedStreamUrl = savedInstanceState.getString(SAVED_STATE_LAST_BAD7_HTML);
			pendingItem = savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
			if (pendingItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			progressActive = savedInstanceState.getBoolean(SAVED_STATE_PROGRESS_ACTIVE);
			needsRefresh = savedInstanceState.getBoolean(SAVED_STATE_NEEDS_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_EXPANDABLE_PLAYLIST);
		}

		Intent intent = getIntent();

		if (intent != null) {
			// AutoPlayTrack names a track to play once service and playlist are ready; -1 means
			// none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager reports it has not started, an expandable playlist is loaded
		// asynchronously and arrives by broadcast, while a fixed one is built here from the
		// resource arrays and shown at once.
		if (!Audio266874_PlaylistManager.isStarted(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio266874_track_types,
				R.array.Audio266874_track_files
			);

			if (playlistExpandable) {
				needsRefresh = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_ID;
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(
					this,
					R.array.Audio266874_track_files,
					R.array.Audio266874_track_titles,
					R.array.Audio266874_track_descriptions,
					R.array.Audio266874_track_types
				);
				tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksExpander.shuffleMode = getPlaylistMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				refreshList();
			}
		}
		else {
			// Otherwise, on a fresh launch the expandable flag is recomputed (after recreation it
			// came from the Bundle), and a load or expand still in progress restarts the spinner.
			if (savedInstanceState == null)
				playlistExpandable = needsRefresh = Playlist.isExpandable(this,
					R.array.Audio266874_track_types,
					R.array.Audio266874_track_files);
			if (Audio266874_PlaylistManager.isLoadingOrExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout
				= (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			lastRotation = display.getRotation();

		// -1 takes the highlight from the toolbar theme until a swatch color arrives in
		// onToolbarSwatchReady.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;

		switch (id) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);

			// The info view is kept in trackInfoView because onPrepareDialog and
			// onSaveInstanceState read its child views.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dlg = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// showingTrackInfo is cleared on OK and on cancel, so it is saved as
							// true only while the dialog is open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}

		case DIALOG_PROGRESS_GETTING_TRACK_INFO: {
			dlg = new ProgressDialog(this);
			((ProgressDialog) dlg).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dlg).setIndeterminate(true);
			// Cancelling stops a running fetch, forgets the item and removes the dialog so it is
			// built anew next time.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;

						removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}

		default:
			dlg = super.onCreateDialog(id);
			break;
		}

		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh entry is kept only when needsRefresh is set; holding its MenuItem lets the
		// refresh animation swap in a progress bar.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout
				= (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding so refreshList can scroll back to it
			// afterwards.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share: {
			String contentText = "";

			// The share text prefers what the service is playing when it is prepared, even from
			// another playlist, then this playlist's current item, and finally the app name.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track)))
					contentText = getString(R.string.listening_to, title);
				AudioItem currentTrack = audioService.getCurrentItem();

				if (currentTrack != null && currentTrack.hasShareableUrl()) {
					if (contentText.length() > 0)
						contentText += " ";
					contentText += currentTrack.fileUrl;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				contentText = buildShareText(playlist.getCurrentItem());
			}

			if (contentText.length() == 0) {
				String appName = AppInfo.getName(this, appNameRes);
				contentText = getString(R.string.listening_to, appName);
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, contentText);
			startActivity(sendIntent);
			handled = true;
			break;
		}
		// The shuffle entries leave handled false, so after the mode change the superclass also
		// receives the item and its result is returned.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;
		}

		if (!handled)
			if (!super.onOptionsItemSelected(item))
				return false;
		return true;
	}

	@Override
	protected void onPause() {
		// The list position is saved on every pause; retainingConfig is reset here after
		// onRetainCustomNonConfigurationInstance sets it.
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Runs on every showDialog. Each of artist, album, year, Shoutcast and description
			// shows its heading, divider and text only when its string is non-empty, so values
			// from an earlier track never linger.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(
						R.id.title_text);
				if (titleView != null) {
					String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(titleText);
				}

				View artistHeading = trackInfoView.findViewById(
						R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(
						R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(
						R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(
						R.id.album_heading);
				View albumLine = trackInfoView.findViewById(
						R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(
						R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View shoutcastHeading =
					trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)
					trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeading =
					trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)
					trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)
							trackInfoView.findViewById(R.id.scrollview);

						// Scrolling is posted so it runs after layout; the offset restores the
						// position saved in onSaveInstanceState.
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,
										trackInfoScrollY);
								}
							});
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
			break;

		case DIALOG_PROGRESS_GETTING_TRACK_INFO: {
			// The fetch starts here rather than at the menu click, so a dialog re-shown after
			// recreation starts it again from the restored pendingItem.
			AudioItem pendingItem = this.pendingItem;

			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					// A live stream whose URL equals lastFailedStreamUrl is not fetched again. The
					// dialog then opens with empty stream info.
					if (isDifferentFromFailedStream(pendingItem.fileUrl)) {
						this.pendingItem = pendingItem;

						Audio266874_StreamInfoListener listener = new Audio266874_StreamInfoListener(this, pendingItem);
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						pendingTask = task;

						task.execute(new String[]{pendingItem.fileUrl});
					}
					else {
						showTrackInfo(pendingItem, ShoutcastInfo.empty());
					}
				}
				else {
					this.pendingItem = pendingItem;

					Audio266874_TagsListener listener = new Audio266874_TagsListener(this, pendingItem);

					if (pendingItem.isAsset()) {
						// Read the track info from the bundled asset file
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						pendingTask = task;

						try {
							String fileUrl = pendingItem.fileUrl;
							// A fetch resumed after recreation runs before the playlist is back;
							// the folder is then the one the playlist id names. The asset path
							// joins folder and file, so folder "audio" and file "a.mp3" give
							// "audio/a.mp3". An empty or null folder uses the file name alone.
							String folder = playlist != null ? playlist.folder : PLAYLIST_ID.substring(0, PLAYLIST_ID.indexOf('/'));
							String path;

							if (folder != null && !"".equals(folder))
								path = folder + "/" + fileUrl;
							else
								path = fileUrl;
							// openFd throws IOException for a missing or compressed asset, handled
							// below.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException ioe) {
							// On failure the fetch state is cleared and the dialog is shown
							// without tags; the local pendingItem still holds the item for that
							// step.
							ioe.printStackTrace();
							pendingTask = null;
							this.pendingItem = null;
							if (handler != null) {
								handler.post(
										new Audio266874_ShowInfoWithoutTags(this, pendingItem));
							}
						}
					}
					else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						pendingTask = task;

						task.execute(new String[]{pendingItem.fileUrl});
					}
				}
			}
			else {
				// With no pending item, a track-info-unavailable step is posted instead.
				if (handler != null) {
					handler.post(
							new Audio266874_TrackInfoUnavailable(this));
				}
			}
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Before each display, the submenu entries matching the stored shuffle and repeat modes
		// are checked.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				int menuItemId = R.id.shuffle_mode_off;
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode != Playlist.ShuffleMode.SEQUENTIAL)
					menuItemId = R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(menuItemId);

				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem menuItem = subMenu.findItem(menuItemId);

				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResult) {

		// Codes 1 to 3 come from setTrackAsTone. The sound is set only when the first result is a
		// grant, and an empty result array counts as a denial. The pending request is cleared for
		// every code afterwards.
		switch (requestCode) {
			case REQUEST_WRITE_FILE_RINGTONE: {
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_WRITE_FILE_NOTIFICATION: {
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_WRITE_FILE_ALARM: {
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResult);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on return: an expanded one is expanded again
		// from resources, a saved one reloaded with a one-day max age, and other statuses do
		// nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus playlistState = Audio266874_PlaylistManager.readStatus(this);

			if (playlistState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistState == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is kept across a configuration change; onPause clears the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A pending fetch saves its item, so onCreate reports gettingTrackInfo and onPrepareDialog
		// starts the fetch again.
		if (pendingItem != null)
			outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO,
					pendingItem);
		outState.putString(SAVED_STATE_LAST_BAD7_HTML, lastFailedStreamUrl);
		outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read and written only while the info dialog is open.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(SAVED_STATE_PROGRESS_ACTIVE, progressActive);
		outState.putBoolean(SAVED_STATE_NEEDS_REFRESH, needsRefresh);
		outState.putBoolean(SAVED_STATE_EXPANDABLE_PLAYLIST, playlistExpandable);
		outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackType(this);

		// serviceBinding blocks a second bind while the first has not connected; onStop resets
		// both flags.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.bradator.jordansandhupunjabisongs.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.bradator.jordansandhupunjabisongs.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so unbinding in onStop does not by itself
		// end it.
		startService(new Intent("com.bradator.jordansandhupunjabisongs.AudioCache.action.START", null, this,
				AudioCacheService.class));
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered with the LocalBroadcastManager only when its field is null,
		// and onStop unregisters and nulls it, so every start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bradator.jordansandhupunjabisongs.broadcast.STATE_CHANGED");
			filter.addAction("com.bradator.jordansandhupunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bradator.jordansandhupunjabisongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.bradator.jordansandhupunjabisongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.bradator.jordansandhupunjabisongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bradator.jordansandhupunjabisongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bradator.jordansandhupunjabisongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bradator.jordansandhupunjabisongs.Audio266874.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bradator.jordansandhupunjabisongs.Audio266874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bradator.jordansandhupunjabisongs.Audio266874.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bradator.jordansandhupunjabisongs.Audio266874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bradator.jordansandhupunjabisongs.Audio266874.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Refreshes now; if the service binds later, onServiceConnected refreshes again.
		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist not yet saved is written before the service connections go away.
		if (playlistExpandable && !Audio266874_PlaylistManager.isSaved(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are forgotten so the next updatePlayerUi finds them again and refreshes the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {
		// primary -1 means no swatch color and keeps the controls' background; the secondary color
		// always goes to applyThemeColor, where -1 again means the theme color.
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
				controlLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(secondary);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.bradator.jordansandhupunjabisongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.bradator.jordansandhupunjabisongs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.bradator.jordansandhupunjabisongs.Audio266874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service held no playlist or this same one is decided before playlist
				// is replaced below; afterwards the comparison would be against the new object.
				boolean targetPlaylistWasActive = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// The stored shuffle and repeat modes override whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio266874_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					attachPlaylistToService(playlist);
					refreshList();
					updateModeIcons();
					savePlaylist();

					if (targetPlaylistWasActive) {
						// We were updating the active playlist. Update the audio service to match the updated copy
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();

					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused)
						startBlinking();
				}
			}
			else if ("com.bradator.jordansandhupunjabisongs.Audio266874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built again from resources.
				expandPlaylist();
			}
			else if ("com.bradator.jordansandhupunjabisongs.Audio266874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean targetPlaylistWasActive = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio266874_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					attachPlaylistToService(playlist);
					refreshList();
					updateModeIcons();

					if (targetPlaylistWasActive) {
						// We were updating the active playlist. Update the audio service to match the updated copy
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when no playlist arrived.
				stopRefreshAnimation();
			}
			else if ("com.bradator.jordansandhupunjabisongs.Audio266874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.bradator.jordansandhupunjabisongs.Audio266874.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status extra must be the name of a PlaylistStatus constant. valueOf
					// throws for any other string. Only an expand error stops the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
					case ERROR_LOADING:
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// The service's broadcasts concern its own playlist, so they are ignored unless that
			// is this activity's playlist.
			if (!isPlaylistActive())
				return;

			if ("com.bradator.jordansandhupunjabisongs.broadcast.STATE_CHANGED".equals(action)) {
				String type = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.STATE");
				intent.getIntExtra("com.bradator.jordansandhupunjabisongs.extra.PLAYER_TYPE", 0);

				// The STATE extra must name an AudioService.State constant; valueOf throws for
				// anything else.
				switch (AudioService.State.valueOf(type)) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop the title is blanked unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					// updatePlayerUi sets the duration and restarts progressUpdater for the new
					// track.
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Every state change redraws the list so its rows reflect the new state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.bradator.jordansandhupunjabisongs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.bradator.jordansandhupunjabisongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeUtils.formatTime(progress));
				}
			} else if ("com.bradator.jordansandhupunjabisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.NOW_PLAYING_TEXT");
				boolean noTrackText = (newText == null || newText.length() == 0);

				// An empty text shows no_track; while the service is stopped, a new text blanks
				// the title instead, unless no_track is already showing.
				if (noTrackText)
					newText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState()
					== AudioService.State.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
						newText = "";
				setTrackTitle(newText);
			}
			else if ("com.bradator.jordansandhupunjabisongs.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.bradator.jordansandhupunjabisongs.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}

	/**
	 * Runs on a background thread and reads the activity's fields directly through activity, which
	 * startCacheSync sets before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio266874 activity;

		@Override
		protected final Boolean doInBackground(Object... args) {
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = DeviceState.isStorageReadable();
				boolean hasInternet = NetworkUtils.isNetworkAvailable();

				// With a service, each track is checked. A saved record whose file is gone is
				// unflagged. A DOWNLOADED record becomes saved when its file exists, NONE
				// otherwise. A QUEUED cacheable track is downloaded when online. A PLAYING or
				// STREAMING record that is not the service's current item becomes STOPPED.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Outside the service's playlist, playingItem is AudioItem.empty();
					// isCurrentPlaylist is false then, so the playback block below is skipped for
					// every item.
					AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					// isCancelled is checked on each step, so a newer sync or onStop ends the loop
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						String fileUrl;

						if (item != null) {
							fileUrl = item.fileUrl;

							boolean isPlayingItem = item.isSameAs(playingItem);

							if (activity.audioCacheService.hasCacheItem(fileUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileUrl);

								if (cacheItem.saved) {
									boolean shouldBeSaved = storageAvailable && activity.cacheFileExists(cacheItem.fileName);

									if (!shouldBeSaved) {
										activity.audioCacheService.setItemFlag(fileUrl, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean fileExists = storageAvailable && activity.cacheFileExists(cacheItem.fileName);

									if (fileExists) {
										activity.audioCacheService.setItemFlag(fileUrl, true);
									} else {
										activity.audioCacheService.setItemStatus(fileUrl, CacheItem.Status.NONE);
									}

									changed = true;
								}

								CacheItem.Status status = cacheItem.status;

								if (hasInternet && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.fileUrl);
									}
								} else if (status == CacheItem.Status.PLAYING
										|| status == CacheItem.Status.STREAMING) {
									if (!isCurrentPlaylist || !isPlayingItem) {
										activity.audioCacheService.setItemStatus(fileUrl, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's record then mirrors the player: STREAMING or
							// PLAYING while playing, PAUSED while paused; when stopped it keeps
							// what was set above.
							if (isCurrentPlaylist && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(fileUrl, CacheItem.Status.STREAMING);
									else
										activity.audioCacheService.setItemStatus(fileUrl, CacheItem.Status.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(fileUrl, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else { // audioService == null
					// Without a service only the file checks run, and playback statuses are left
					// untouched.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String fileUrl = item.fileUrl;

							if (activity.audioCacheService.hasCacheItem(fileUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileUrl);

								if (cacheItem.saved) {
									boolean shouldBeSaved = storageAvailable && activity.cacheFileExists(cacheItem.fileName);

									if (!shouldBeSaved) {
										activity.audioCacheService.setItemFlag(fileUrl, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean fileExists = storageAvailable && activity.cacheFileExists(cacheItem.fileName);

									if (fileExists) {
										activity.audioCacheService.setItemFlag(fileUrl, true);
									} else {
										activity.audioCacheService.setItemStatus(fileUrl, CacheItem.Status.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread and redraws the list only when some record changed and the task
		 * was not cancelled.
		 */
		@Override protected final void onPostExecute(Boolean changed) {
			if (!isCancelled()) {
				if (changed && activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
