package com.garvolio.api;

import android.graphics.Bitmap;
import com.garvolio.api.APICallback;
import com.garvolio.api.APITrack;

// 音乐应用服务接口, IDMAPI 通过它转发调用
interface DMAPI {
	void stopDMService();
	int getAPIVer();
	String getAtom();
	void playSong(in APITrack song);
	APITrack getCurrentTrack();
	void registerCallback(APICallback cb);
	void unregisterCallback(APICallback cb);
	byte[] httpGet(String uri);
	byte[] httpPost(String uri, in byte[] data);
	void pvLog(String targetId, String targetType);
	String getImageUrl(String id, int width, int height);
	void gotoView(String viewName);
	boolean addFavorite(in APITrack track);
	void showToast(String str);
	boolean addToPlayList(in APITrack track, String source);
	Bitmap getCurTrackAlbum();
	String getCurLocalPath();
	void playCurrent();
	void pause();
	void prevSong();
	void nextSong();
	void playPlayListById(String playListId, String source);
	void playLocalList();
	void setPlayMode(int mode);
	int getPlayMode();
	boolean isPlaying();
}
