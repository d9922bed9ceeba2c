package com.garvolio.api;

// 服务通过它发送 DMConstant.DMMsg 消息
interface APICallback {
	void onMessage(int msg);
}
