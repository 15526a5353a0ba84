/*
 * Plain mutable holder for one download row, mirroring the record table field for field.
 * DatabaseUtils fills it in both directions, and the four track fields carry JSON array text of
 * URLs such as Utils.listToString produces.
 */
package com.prilador.sdk.utils;

/** An app download that an ad started, as the SDK's database keeps it. Track lists are JSON arrays. */
public class Record {
	/**
	 * Stays 0 until getRecord sets it; insertRecord does not write the new id back, so callers
	 * keep the returned value themselves, as ClickTest does.
	 */
	private long id;
	private String url, title, startTracks, packageName, downloadSuccessTracks, installSuccessTracks,
			appActiveTracks, version, info;
	/**
	 * Expected byte length of the download; DownLoadUtil.downloadFile skips its length check when
	 * this is 0 or less.
	 */
	private long size;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getStartTracks() { return startTracks; }
	public void setStartTracks(String startTracks) { this.startTracks = startTracks; }
	public String getPackageName() { return packageName; }
	public void setPackageName(String packageName) { this.packageName = packageName; }
	public String getDownloadSuccessTracks() { return downloadSuccessTracks; }
	public void setDownloadSuccessTracks(String tracks) { this.downloadSuccessTracks = tracks; }
	public String getInstallSuccessTracks() { return installSuccessTracks; }
	public void setInstallSuccessTracks(String tracks) { this.installSuccessTracks = tracks; }
	public String getAppActiveTracks() { return appActiveTracks; }
	public void setAppActiveTracks(String tracks) { this.appActiveTracks = tracks; }
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public String getInfo() { return info; }
	public void setInfo(String info) { this.info = info; }
	public long getSize() { return size; }
	public void setSize(long size) { this.size = size; }
}
