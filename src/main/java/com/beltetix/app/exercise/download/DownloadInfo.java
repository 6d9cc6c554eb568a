/*
 * Holds one download's fixed source and target together with its progress and outcome. A
 * background download task writes the sizes and flags, and a UI handler polls them; the changing
 * fields are volatile so the polling thread sees each new value.
 */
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
	/**
	 * Byte offset already written to the partial file; a later task on the same object resumes
	 * from here.
	 */
	private volatile long downloadedSize;
	// 题库已解压并改名到位 / 下载、解压或改名失败
	private volatile boolean finished;
	private volatile boolean failed;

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

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

}
