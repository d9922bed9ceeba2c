/*
 * Groups shared constants as nested interfaces: view names passed to gotoView, play-mode codes for
 * setPlayMode and getPlaymode, and message codes.
 */
package com.garvolio.api;

public class DMConstant {
	public interface DMView {
		// 播放器UI
		String PLAYER_VIEW = "player_view"; // 播放
		String USER_VIEW = "user_view"; // 用户
		String SEARCH_VIEW = "search_view"; // 搜索
	}

	/**
	 * getPlaymode in IDMAPI falls back to ListCircle when unbound or when the call fails.
	 */
	public interface PlayMode {
		int ListSingle = 0x1001;
		int ListCircle = 0x1002;
		int ListSingleCircle = 0x1003;
		int ListRandom = 0x1004;
	}
	
	public interface DMMsg{
		int MSG_PLAYER_SONG_CHANGE 			= 0x01;// 歌曲改变
		int MSG_PLAYER_STATUS_CHANGE		= 0x02;// 播放状态改变
		int MSG_PLAYER_MODE_CHANGE			= 0x03;// 重复/循环模式改变
		int MSG_PLAYER_ALBUM_RETRIEVED		= 0x04;// 专辑图片获取完成
		int NOTIFY_PLAYER_PLAYINGINFO		= 0x20;// 歌曲正在播放中
	}
	 
	
}
