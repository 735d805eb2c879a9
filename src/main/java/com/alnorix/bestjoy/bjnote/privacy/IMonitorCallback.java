package com.alnorix.bestjoy.bjnote.privacy;

import android.telephony.SmsMessage;

import java.util.List;

/**
 * 电话监听接口，实现对来电、去电、短信的监听
 *
 */
public interface IMonitorCallback {
	/**
	 * 电话振铃的时候调用该接口
	 * @param number 电话号码
	 */
	void onPhoneRing(boolean fromFakeBase, String number);
	
	/**
	 * 电话空闲的时候调用该接口
	 * @param number 电话号码
	 */
	void onPhoneIdle(boolean fromFakeBase, String number);
	
	/**
	 * 电话摘机（接通）时候调用该接口
	 * @param number 电话号码
	 */
	void onPhoneOffhook(boolean fromFakeBase, String number);
	
	/**
	 * 去电事件
	 * @param number 电话号码
	 */
	void onPhoneOutgoing(String number);
	
	/**
	 * 短信到达后，执行该方法
	 * @param messages 收到的短信列表
	 */
	void onSmsReceive(SmsMessage[] messages);
	
	/**
	 * 启动监听
	 * @param callbacks 监听接口的实现类
	 */
	void register(List<IMonitorCallback> callbacks);
	
	/**
	 * 停止监听
	 * @param callbacks 监听接口的实现类
	 */
	void unregister(List<IMonitorCallback> callbacks);
	
	/**
	 * 切换监听状态
	 * @param callbacks 需要监听的接口实现类
	 */
	void toggle(List<IMonitorCallback> callbacks);

}
