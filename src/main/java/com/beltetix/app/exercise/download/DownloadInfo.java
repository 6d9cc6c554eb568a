package com.beltetix.app.exercise.download;

/**
 * 下载信息
 *
 */
public class DownloadInfo {
	private String fileName;
	private String savePath;
	private String url;
	private long totalSize;
	private volatile long downloadedSize;

	public DownloadInfo(String fileName, String savePath, String url) {
		this.fileName = fileName;
		this.savePath = savePath;
		this.url = url;
	}

	public String getFileName() {
		return fileName;
	}

	public String getSavePath() {
		return savePath;
	}

	public String getUrl() {
		return url;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

}
