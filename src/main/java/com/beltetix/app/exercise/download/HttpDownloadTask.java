/*
 * Downloads a zipped question bank over HTTP into savePath+fileName, then unpacks it into
 * savePath, deletes the zip and renames the extracted db.sqlite3 to the configured database name.
 * Progress and outcome go only through the shared DownloadInfo, which the UI polls. A cancel stops
 * the read loop without unzipping and keeps the partial file and offset, so a new task on the same
 * DownloadInfo resumes with a Range request.
 */
package com.beltetix.app.exercise.download;

import android.util.Log;

import com.beltetix.kmf.android.core.context.CoreContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * http客户端下载任务
 *
 */
public class HttpDownloadTask implements Runnable {
	private DownloadInfo info;
	/**
	 * Set by cancel() from the UI thread and checked before each chunk is read.
	 */
	private volatile boolean cancelled;

	public HttpDownloadTask(DownloadInfo info) {
		this.info = info;
	}

	public void cancel(){
		cancelled = true;
	}

	public void run() {
		byte[] buffer = new byte[8*1024];
		try {
			File file = new File(info.getSavePath()+info.getFileName());
			RandomAccessFile raf = new RandomAccessFile(file, "rwd");
			URL url = new URL(info.getUrl());
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(120 * 1000);
			conn.setReadTimeout(120 * 1000);
			conn.setRequestMethod("GET");
			// A zero total marks a first attempt, so the size is read from the response header,
			// and reading it sends the request. A known total means a resume, so only the bytes
			// from the saved offset onward are asked for.
			if(info.getTotalSize()==0){
				info.setTotalSize(Long.parseLong(conn.getHeaderField("content-length")));
			} else{
				conn.setRequestProperty("Range", "bytes="+info.getDownloadedSize()+"-"+info.getTotalSize());	
			}
			// Writes land at the saved offset, so a resumed body continues the partial file
			// instead of overwriting its start.
			raf.seek(info.getDownloadedSize());
			conn.connect();
			InputStream input = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(input);
			int len = 0;
			while(!cancelled&&(len=bis.read(buffer))!=-1){
				raf.write(buffer, 0, len);
				info.setDownloadedSize(info.getDownloadedSize()+len);
		    }
			bis.close();
			raf.close();
			conn.disconnect();
			// len is -1 only if the stream ended. After a cancel it holds the last chunk size, or
			// 0 if nothing was read, so a stopped download is never unpacked.
			if(len==-1){
				Log.i("tag", "下载完了");

				// 题库解压缩并重命名
				File zipFile = new File(info.getSavePath() + info.getFileName());
				unzip(zipFile, info.getSavePath());
				// 删除临时文件
				deleteRecursive(zipFile);
				// 重命名
				File oldName = new File(info.getSavePath() + "db.sqlite3");
				String databaseName = ((Map<String, Object>)CoreContext.getBean("coreConfig").getInstance()).get("databaseName").toString();
				File newName = new File(info.getSavePath() + databaseName);
				// finished is set only after the rename succeeds, so the UI reports success only
				// once the database is in place.
				if (oldName.renameTo(newName)) {
					info.setFinished(true);
				} else {
					info.setFailed(true);
				}
			}else{
				Log.i("tag", "下载停止了");
			}
		} catch (IOException | NumberFormatException e) {
			// 没有content-length时也按失败处理
			e.printStackTrace();
			Log.i("tag", e.toString());
			info.setFailed(true);
		}
	}

	/**
	 * 把文件zipFile解压到filePath目录下
	 *
	 * @param zipFile
	 * @param filePath
	 * @throws IOException
	 */
	public void unzip(File zipFile, String filePath) throws IOException {
		File file = new File(filePath);
		if (!file.exists()) {
			file.mkdir();
		}

		// 打开压缩文件
		ZipFile zip = new ZipFile(zipFile);
		Enumeration<?> entries = zip.entries();
		byte[] buf = new byte[1024];

		while(entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry)entries.nextElement();
			if (entry.isDirectory()) {
				// 文件夹条目不会被创建
				String dirPath = filePath + entry.getName();
				dirPath = new String(dirPath.getBytes("8859_1"), "GB2312");
				File dir = new File(dirPath);
			}else {
				// 如果是文件且尚不存在，就
				// 把文件创建出来
				File f = new File(filePath + entry.getName());
				// Canonical paths resolve .. segments. An entry such as ../x therefore ends up
				// outside the target, and the whole unzip aborts with an IOException.
				if (!f.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
					throw new IOException("压缩包条目不在目标目录内: " + entry.getName());
				}
				if (!f.exists()) {
					OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
					InputStream in = new BufferedInputStream(zip.getInputStream(entry));
					int count = -1;
					while ((count = in.read(buf, 0, 1024)) != -1) {
						os.write(buf, 0, count);
					}
					in.close();
					os.close();
				}
			}
		}
		zip.close();
	}

	/**
	 * 删除目录（文件夹）以及目录下的文件
	 * @param   file     被删除的目录所在的文件路径
	 */
	public void deleteRecursive(File file) {
		if (!file.exists()) {
			return;
		}
		// Children are deleted before the directory itself, because File.delete fails on a
		// non-empty directory.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			//空文件夹
			if(files == null || files.length == 0) {
				file.delete();
			}
			for (int i=0; i < files.length; i++) {
				deleteRecursive(files[i]);
			}
		}
		file.delete();
	}

}
