/*
 * Stand-in for the service of the music app com.garvolio.android, a host program that is not here.
 * It keeps the track list and the player state in memory and plays no sound, so that IDMAPI's
 * calls run end to end under Robolectric; install() does the host's part of binding it.
 */
package com.garvolio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.garvolio.api.APICallback;
import com.garvolio.api.APITrack;
import com.garvolio.api.DMAPI;
import com.garvolio.api.DMConstant;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DMService extends Service {

	public static final String PACKAGE = "com.garvolio.android";
	public static final int API_VERSION = 1;
	private static final String TAG = "DMService";

	public final List<APITrack> list = new ArrayList<APITrack>();
	public final List<APITrack> favorites = new ArrayList<APITrack>();
	// 歌单: playlist id to its tracks, filled by the caller of install()
	public final Map<String, List<APITrack>> playlists = new HashMap<String, List<APITrack>>();
	public String view;
	private int current = -1;
	private boolean playing;
	private int mode = DMConstant.PlayMode.ListCircle;
	private Bitmap album;
	private final RemoteCallbackList<APICallback> callbacks = new RemoteCallbackList<APICallback>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable playingInfo = new Runnable() {
		@Override
		public void run() {
			send(DMConstant.DMMsg.NOTIFY_PLAYER_PLAYINGINFO);
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * The host's part: installs the music app's package, creates this service and answers
	 * bindService with its binder.
	 */
	public static DMService install(Application app) {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(info);
		DMService service = Robolectric.buildService(DMService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(PACKAGE, DMService.class.getName()), service.onBind(null));
		return service;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(playingInfo);
	}

	private void send(int msg) {
		for (int i = callbacks.beginBroadcast() - 1; i >= 0; i--) {
			try {
				callbacks.getBroadcastItem(i).onMessage(msg);
			} catch (RemoteException e) {
				Log.w(TAG, e);
			}
		}
		callbacks.finishBroadcast();
	}

	private void play(int index) {
		current = index;
		send(DMConstant.DMMsg.MSG_PLAYER_SONG_CHANGE);
		album = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		album.eraseColor(0xff000000 | list.get(index).id.hashCode());
		send(DMConstant.DMMsg.MSG_PLAYER_ALBUM_RETRIEVED);
		setPlaying(true);
	}

	private void playList(List<APITrack> tracks) {
		if (null == tracks || tracks.isEmpty()) {
			return;
		}
		list.clear();
		list.addAll(tracks);
		play(0);
	}

	private void setPlaying(boolean play) {
		if (play != playing) {
			playing = play;
			handler.removeCallbacks(playingInfo);
			if (play) {
				handler.postDelayed(playingInfo, 1000);
			}
			send(DMConstant.DMMsg.MSG_PLAYER_STATUS_CHANGE);
		}
	}

	private static int indexOf(List<APITrack> tracks, String id) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).id.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] request(String uri, byte[] data) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			if (null != data) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(data);
				out.close();
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toByteArray();
		} catch (IOException e) {
			Log.w(TAG, e);
			return null;
		}
	}

	private final DMAPI.Stub binder = new DMAPI.Stub() {

		public void stopDMService() {
			stopSelf();
		}

		public int getAPIVer() {
			return API_VERSION;
		}

		public String getAtom() {
			return "";
		}

		public void playSong(APITrack song) {
			int index = indexOf(list, song.id);
			if (index < 0) {
				list.add(song);
				index = list.size() - 1;
			}
			play(index);
		}

		public APITrack getCurrentTrack() {
			return current < 0 ? null : list.get(current);
		}

		public void registerCallback(APICallback cb) {
			callbacks.register(cb);
		}

		public void unregisterCallback(APICallback cb) {
			callbacks.unregister(cb);
		}

		public byte[] httpGet(String uri) {
			return request(uri, null);
		}

		public byte[] httpPost(String uri, byte[] data) {
			return request(uri, data);
		}

		public void pvLog(String targetId, String targetType) {
			Log.i(TAG, "pv " + targetId + " " + targetType);
		}

		public String getImageUrl(String id, int width, int height) {
			return "http://localhost/images/" + id + "_" + width + "x" + height + ".jpg";
		}

		public void gotoView(String viewName) {
			view = viewName;
			Log.i(TAG, "view " + viewName);
		}

		public boolean addFavorite(APITrack track) {
			return indexOf(favorites, track.id) < 0 && favorites.add(track);
		}

		public void showToast(String str) {
			Toast.makeText(DMService.this, str, Toast.LENGTH_SHORT).show();
		}

		public boolean addToPlayList(APITrack track, String source) {
			return list.add(track);
		}

		public Bitmap getCurTrackAlbum() {
			return current < 0 ? null : album;
		}

		public String getCurLocalPath() {
			APITrack track = getCurrentTrack();
			return null != track && new File(track.id).isFile() ? track.id : "";
		}

		public void playCurrent() {
			setPlaying(current >= 0);
		}

		public void pause() {
			setPlaying(false);
		}

		public void prevSong() {
			if (!list.isEmpty()) {
				play((current + list.size() - 1) % list.size());
			}
		}

		public void nextSong() {
			if (!list.isEmpty()) {
				play((current + 1) % list.size());
			}
		}

		public void playPlayListById(String playListId, String source) {
			Log.i(TAG, "playlist " + playListId + " from " + source);
			playList(playlists.get(playListId));
		}

		public void playLocalList() {
			File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles();
			List<APITrack> tracks = new ArrayList<APITrack>();
			if (null != files) {
				Arrays.sort(files);
				for (File file : files) {
					tracks.add(new APITrack(file.getPath(), file.getName()));
				}
			}
			playList(tracks);
		}

		public void setPlayMode(int playMode) {
			mode = playMode;
			send(DMConstant.DMMsg.MSG_PLAYER_MODE_CHANGE);
		}

		public int getPlayMode() {
			return mode;
		}

		public boolean isPlaying() {
			return playing;
		}
	};
}
