package com.prilador.sdk;

/**
 * <p>Description: 事件回调 </p>
 */
public interface VideoAdListener {
	/**
	 * onVideoAdReady:广告素材装载完成，并返回广告展示接口.
	 */
	public void onVideoAdReady();
	/**
	 * onVideoAdFailed:广告请求失败，并返回失败原因.
	 */
	void onVideoAdFailed(String message);
	/**
	 * onVideoAdStart:开始视频播放事件.
	 */
	public void onVideoAdStart();
	/**
	 * onVideoAdProgress:返回当前播放视频秒数，视频总秒数.
	 */
	public void onVideoAdProgress(int current, int total);
	/**
	 * onVideoAdComplete:广告播放完成事件
	 */
	public void onVideoAdComplete();
	/**
	 * onVideoAdClose:点击关闭广告页面事件
	 */
	public void onVideoAdClose();

}
