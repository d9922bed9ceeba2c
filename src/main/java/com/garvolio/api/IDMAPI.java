/*
 * Lets an app drive a separately installed player by binding to its remote service, and by
 * launching its screens with intents. init stores a context, creates the single instance and
 * starts a bind. The static ServiceConnection then sets iAPI when connected and clears it when
 * disconnected. Most public methods forward to iAPI when it is bound. When it is not, they start a
 * bind, drop the request and return a default. RemoteException is printed and also gives the
 * default. The playlist, search, user and launch methods build intents from mContext and do not
 * use iAPI, so init must come first.
 */
package com.garvolio.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import java.net.URLEncoder;

/**
 * 
 * 
 * 主要接口java类
 * 
 * 
 */
public class IDMAPI {

	public static final String BIND_ACTION = "com.garvolio.api";
	private static IDMAPI mManager = null;
	/**
	 * Remote interface. It is null until onServiceConnected runs and again after
	 * onServiceDisconnected, and the forwarders test it before each call.
	 */
	private static DMAPI iAPI = null;
	/**
	 * Set on every init. Rebinds, package lookups and activity starts all use it, and several
	 * methods return early while it is null.
	 */
	private static Context mContext = null;

	/**
	 * Kept so onServiceConnected can register it on each new connection, because a registration
	 * made while unbound never reaches the service.
	 */
	private static APICallback mCallback;

	private IDMAPI() {

	}

	/**
	 * Binding is asynchronous. Calls made right after init usually find iAPI still null, take the
	 * rebind branch and return their defaults. A repeated init binds again with the same static
	 * connection.
	 */
	public static IDMAPI init(Context context) {
		mContext = context;
		if (null == mManager) {
			mManager = new IDMAPI();
		}
		bindDMService(context);
		return mManager;
	}

	public static void bindDMService(Context context) {
		Intent intent = new Intent(BIND_ACTION);
		// Service intents must be explicit since Android 5.
		intent.setPackage("com.garvolio.android");
		// BIND_AUTO_CREATE starts the service if needed. The boolean returned by bindService is
		// ignored, so a bind that fails just leaves iAPI null.
		context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	public void unbindDMService(Context context) {
		context.unbindService(conn);
	}

	/**
	 * Does nothing while unbound; unlike most forwarders, it starts no bind.
	 */
	public void stopDMService(Context context) {
		if (null != iAPI) {
			try {
				iAPI.stopDMService();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * NameNotFoundException is printed and leaves packageInfo null, which yields false. mContext
	 * is read directly, so init must have run.
	 */
	public boolean isDMInstalled() {

		PackageInfo packageInfo = null;
		try {
			packageInfo = mContext.getPackageManager().getPackageInfo(
					"com.garvolio.android", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (packageInfo == null) {
			return false;
		}
		return true;
	}

	/**
	 * Returns -1 when unbound or when the call throws. In the unbound case it also starts a bind,
	 * so a later call can succeed.
	 */
	public int getDMAPIVersion() {
		int Version = -1;
		if (null != iAPI) {
			try {
				Version = iAPI.getAPIVer();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
		return Version;
	}

	private String getAtom() {
		String atom = "";
		if (null != iAPI) {
			try {
				atom = iAPI.getAtom();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
		return atom;
	}

	/**
	 * Shared by the forwarders below: a command issued before the connection exists starts a bind
	 * but is itself dropped, not queued.
	 */
	public void playSong(APITrack song) {
		if (null != iAPI) {
			try {
				iAPI.playSong(song);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
	}

	/**
	 * null when unbound or when the call fails.
	 */
	public APITrack getCurrentTrack() {
		APITrack currentTrack = null;
		if (null != iAPI) {
			try {
				currentTrack = iAPI.getCurrentTrack();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
		return currentTrack;
	}

	/**
	 * The callback is stored before the bound check. If unbound, onServiceConnected registers it
	 * later; no bind is started here.
	 */
	public void registerDMCallback(APICallback cb) {
		mCallback = cb;
		if (null != iAPI) {
			try {
				iAPI.registerCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The comparison is by reference. The service still receives the given cb even when it differs
	 * from the stored one.
	 */
	public void unregisterDMCallback(APICallback cb) {
		// The stored callback is cleared when the same instance is passed, bound or not, so
		// onServiceConnected does not register it again.
		if (mCallback == cb) {
			mCallback = null;
		}
		if (null != iAPI) {
			try {
				iAPI.unregisterCallback(cb);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null both when unbound and when the call fails, so the caller cannot tell these from
	 * a null reply.
	 */
	public byte[] httpGet(String uri) {
		byte[] array = null;
		if (null != iAPI) {
			try {
				array = iAPI.httpGet(uri);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
		return array;
	}

	public byte[] httpPost(String uri, byte[] data) {
		byte[] array = null;
		if (null != iAPI) {
			try {
				array = iAPI.httpPost(uri, data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
		return array;
	}

	private void pvLog(String targetId, String targetType) {
		if (null != iAPI) {
			try {
				iAPI.pvLog(targetId, targetType);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
	}

	/**
	 * Falls back to the empty string, not null.
	 */
	public String getImageUrl(String id, int width, int height) {
		String strImageUrl = "";
		if (null != iAPI) {
			try {
				strImageUrl = iAPI.getImageUrl(id, width, height);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
		return strImageUrl;
	}

	private void gotoView(String viewName) {
		if (null != iAPI) {
			try {
				iAPI.gotoView(viewName);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	//
	// 我喜欢 添加歌曲
	//
	// ////////////////////////////////////////////////////////////////////////////////////////////

	public boolean addFavorite(APITrack track) {
		// A null track returns false before any bind is attempted.
		if (null == track) {
			return false;
		}
		if (null != iAPI) {
			try {
				// Gives back the service's own answer; a RemoteException falls through to the
				// final false.
				return iAPI.addFavorite(track);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
		return false;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////
	//
	// /弹出操作提示
	public void showToast(String str) {
		if (null != iAPI) {
			try {
				iAPI.showToast(str);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	//
	// 当前列表追加一首歌曲
	//
	// ////////////////////////////////////////////////////////////////////////////
	public boolean addtoPlaylist(APITrack track) {
		if (null == track) {
			return false;
		}
		if (null != iAPI) {
			try {
				// Passes an empty second argument. Here true means only that the call went through
				// without RemoteException, whereas addFavorite returns what the service reports.
				iAPI.addToPlayList(track, "");
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
		return false;
	}

	// 获取当前歌曲专辑艺术图
	public Bitmap getCurTrackAlbum() {
		// null when unbound or when the call fails.
		Bitmap bAlbum = null;
		if (null != iAPI) {
			try {
				bAlbum = iAPI.getCurTrackAlbum();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
		return bAlbum;
	}

	// //获取本地文件路径
	public String getCurLocalMusicPath() {
		// Empty-string fallback, as in getImageUrl.
		String strMusicPath = "";
		if (null != iAPI) {
			try {
				strMusicPath = iAPI.getCurLocalPath();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
		return strMusicPath;
	}

	// 播放当前
	public void playCurrent() {
		if (null != iAPI) {
			try {
				iAPI.playCurrent();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
	}

	// 暂停
	public void pause() {
		if (null != iAPI) {
			try {
				iAPI.pause();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
	}

	// 上首
	public void previous() {
		if (null != iAPI) {
			try {
				iAPI.prevSong();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
	}

	// 下首
	public void next() {
		if (null != iAPI) {
			try {
				iAPI.nextSong();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
	}

	public void playPlayList(String playListId) {
		if (null != iAPI) {
			try {
				// The caller's package name is sent along with the list id; it stays empty when
				// mContext is null.
				String pk = "";
				if (null != mContext) {
					pk = mContext.getPackageName();
				}
				iAPI.playPlayListById(playListId, pk);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
	}

	public void playLocalList() {
		if (null != iAPI) {
			try {
				iAPI.playLocalList();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
	}

	// 播放模式
	public void setPlayMode(int mode) {
		if (null != iAPI) {
			try {
				iAPI.setPlayMode(mode);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
	}

	// 获取播放模式
	public int getPlaymode() {
		// The default is a valid mode (0x1002), so a call made while unbound cannot be told apart
		// from a real ListCircle reply.
		int nMode = DMConstant.PlayMode.ListCircle;
		if (null != iAPI) {
			try {
				nMode = iAPI.getPlayMode();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}

		return nMode;
	}

	// 当前状态——播放状态
	public boolean isPlaying() {
		// false when unbound, so "not playing" and "not connected" look the same.
		boolean bPlaying = false;
		if (null != iAPI) {
			try {
				bPlaying = iAPI.isPlaying();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}

		return bPlaying;
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	//
	// 进入playlist界面
	//
	// ///////////////////////////////////////////////////////////////////////////////////////
	public void gotoPlaylistView(String strListId) {
		// A missing context, or a null or empty list id, returns silently before any intent is
		// built.
		if (null == mContext || null == strListId || strListId.length() <= 0) {
			return;
		}
		try {
			Intent intent = new Intent();

			intent.setAction(Intent.ACTION_VIEW);

			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
			// activity, such as an application context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			String baseURI = "garvolio://playlist=";
			String strParams = strListId + "&source="
					+ mContext.getPackageName();

			intent.setData(Uri.parse(baseURI + strParams));
			// Any exception from startActivity, such as no matching activity, lands in the empty
			// catch, so the caller gets no signal.
			mContext.startActivity(intent);
		} catch (Exception e) {

		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	//
	// 打开播放器界面
	//
	// ///////////////////////////////////////////////////////////////////////////////////////

	public void gotoPlayerView() {
		// Unlike the other navigation methods, this one goes through the remote interface, so it
		// needs a bound service.
		if (null != iAPI) {
			try {
				iAPI.gotoView(DMConstant.DMView.PLAYER_VIEW);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (null != mContext) {
				bindDMService(mContext);
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// ////进入搜索界面
	public void gotoSearchView(String strKeyWord) {
		// Only the context is checked. A null keyword makes URLEncoder.encode throw, which ends in
		// the empty catch with nothing started.
		if (null == mContext) {
			return;
		}
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			String strBaseUri = "garvolio://searchsong=";
			// Encoding keeps spaces and separators out of the URI, so "hello world" becomes
			// hello+world.
			strBaseUri += URLEncoder.encode(strKeyWord);
			intent.setData(Uri.parse(strBaseUri));
			mContext.startActivity(intent);

		} catch (Exception e) {

		}
	}
	
	
	/**
	 * 
	 * //////////////////////////////////////////////////////////////////////////////////////////////////
	 * 
	 * 进入用户界面
	 * 
	 * //////////////////////////////////////////////////////////////////////////////////////////////////
	 * 
	 * @param strUserName
	 * 
	 */

	public void gotoUserView(String strUserName) {
		if (null == mContext) {
			return;
		}

		// Null or empty names return before any intent is built.
		if (null == strUserName || ("").equals(strUserName)
				|| strUserName.length() <= 0) {
			return;
		}
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			String strBaseUri = "garvolio://user=";
			// The user name is URL-encoded like the search keyword.
			strBaseUri += URLEncoder.encode(strUserName);
			intent.setData(Uri.parse(strBaseUri));
			mContext.startActivity(intent);

		} catch (Exception e) {

		}
	}
	
	// //////////////////////////////////////////////////////////////////////////////
	//
	// //启动多米
	public void startDM() {
		if (null == mContext) {
			return;
		}

		// Repeats the isDMInstalled lookup inline and returns quietly when the package is missing.
		PackageInfo packageInfo = null;
		try {
			packageInfo = mContext.getPackageManager().getPackageInfo(
					"com.garvolio.android", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (packageInfo == null) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// Naming the component explicitly opens that launcher activity directly, without intent
		// resolution.
		ComponentName comp = new ComponentName("com.garvolio.android",
				"com.garvolio.android.DMLauncher");
		intent.setComponent(comp);
		// This call is not wrapped in a try, so an exception from startActivity reaches the
		// caller, unlike in the other navigation methods.
		mContext.startActivity(intent);
	}

	/**
	 * A single static connection serves every bind and is the only code that changes iAPI.
	 */
	private static ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Runs when the service connection is lost. The forwarders then fall back to rebinding
			// on their next call.
			iAPI = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Stub.asInterface wraps the binder in the generated remote interface.
			iAPI = DMAPI.Stub.asInterface(service);

			try {
				// Registers a callback that was stored while unbound, or re-registers after a
				// reconnect, so registerDMCallback may be called before the connection exists.
				if (mCallback != null) {
					iAPI.registerCallback(mCallback);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};
}
