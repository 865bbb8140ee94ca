/*
 * Points the shared Audio600774 screen at its own resources and files by assigning the inherited
 * fields in its constructor. Every playlist-manager hook goes to a static method of
 * Audio600778_PlaylistManager, so this screen reads and writes that manager's current list and
 * status. The track-info hooks return the Audio600778 versions of the lookup callback, result
 * listener, fallback and failure runnables, so those act on this screen's fields and dialogs.
 */
package com.dratatec.mcdavomusicas;

import android.content.Intent;

/**
 * The second audio screen: Audio600774 with its own title, track arrays, playlist files, playlist
 * manager and track-info callbacks.
 */
public class Audio600778 extends Audio600774
{
	public Audio600778()
	{
		// These assignments run after the base constructor has finished, so they replace whatever
		// it set before any lifecycle method is called.
		titleRes = R.string.Audio600778_activity_title;
		trackFilesRes = R.array.Audio600778_track_files;
		trackTitlesRes = R.array.Audio600778_track_titles;
		trackDescriptionsRes = R.array.Audio600778_track_descriptions;
		trackTypesRes = R.array.Audio600778_track_types;
		playlistName = "Audio600778/playlist_1041843_905754_600778";
		playlistFile = "Audio600778_playlist.json";
		playlistCacheFile = "Audio600778_cache.dat";
		playlistManagerPrefix = Audio600778_PlaylistManager.getStatusPrefix();
		playlistManagerClass = Audio600778_PlaylistManager.class;
	}

	@Override
	Playlist getManagerPlaylist()
	{
		return Audio600778_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist plist)
	{
		Audio600778_PlaylistManager.setCurrentPlaylist(plist);
	}

	@Override
	Intent createManagerLoadIntent(String filename)
	{
		return Audio600778_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	PlaylistManagerStatus getManagerStatus()
	{
		return Audio600778_PlaylistManager.readStatus(this);
	}

	@Override
	boolean isManagerExpanding()
	{
		return Audio600778_PlaylistManager.isExpanding(this);
	}

	@Override
	boolean isManagerLoading()
	{
		// isManagerLoading also answers true while the manager expands, and isManagerBusy also
		// answers true while it saves or expands.
		return Audio600778_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	boolean isManagerBusy()
	{
		return Audio600778_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	TrackLookup.TrackLookupCallback newTrackLookupCallback(AudioItem item)
	{
		return new Audio600778_TrackLookupCallback(this, item);
	}

	@Override
	ResultListener newTrackResultListener(AudioItem item)
	{
		return new Audio600778_TrackResultListener(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(AudioItem item)
	{
		return new Audio600778_TrackInfoFallback(this, item);
	}

	@Override
	Runnable newTrackInfoFailure()
	{
		return new Audio600778_TrackInfoFailure(this);
	}
}
