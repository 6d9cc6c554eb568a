/*
 * Follows the same download, unpack and rename flow as the HTTP task, but fetches the zip as an
 * object from Aliyun OSS, using DownloadInfo.url as the object key in a fixed bucket. Each run
 * builds its own client, requests the object (ranged when resuming) and streams it into the
 * partial file at the saved offset. Progress, completion and failure, including OSS client and
 * service errors, reach the UI only through the shared DownloadInfo.
 */
package com.beltetix.app.exercise.download;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.Range;
import com.beltetix.kmf.android.core.context.CoreContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class OssDownloadTask implements Runnable {
	private DownloadInfo info;
	private volatile boolean cancelled;
	private AppCompatActivity activity;

	public OssDownloadTask(DownloadInfo info, AppCompatActivity activity) {
		this.info = info;
		this.activity = activity;
	}

	/**
	 * Builds a fresh client on each run from a plain-text key pair and the ossEndpoint entry of
	 * the coreConfig bean.
	 */
	private OSS createOssClient(){
		OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID","YOUR_ACCESS_KEY_SECRET");
		OSS oss = new OSSClient(activity.getApplicationContext(), ((Map<String, Object>)CoreContext.getBean("coreConfig").getInstance()).get("ossEndpoint").toString(), credentialProvider);
		return oss;
	}

	public void cancel(){
		cancelled = true;
	}

	public void run() {
		byte[] buffer = new byte[8*1024];
		try {
			File file = new File(info.getSavePath() + info.getFileName());
			RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            // The object key comes from DownloadInfo.url, which the OSS activity fills with the
            // dbObjectid parameter.
            GetObjectRequest request = new GetObjectRequest("yingtk", info.getUrl());
			// 继续下载时只取还没下载的部分
			if (info.getDownloadedSize() > 0) {
				// A range from the saved offset to INFINITE asks for the rest of the object; for
				// example, with 4096 bytes saved, the response starts at byte 4096.
				request.setRange(new Range(info.getDownloadedSize(), Range.INFINITE));
			}
			OSS oss = createOssClient();
			GetObjectResult result = oss.getObject(request);
			// Only the first, unranged response carries the full size. On a resume, the content
			// length would cover just the remainder, so the earlier total is kept.
			if(info.getTotalSize()==0){
				info.setTotalSize(result.getContentLength());
			}
			Log.i("tag", "从阿里云开始下载....");
            raf.seek(info.getDownloadedSize());
			InputStream input = result.getObjectContent();
			BufferedInputStream bis = new BufferedInputStream(input);
			int len = 0;
			
			// The loop ends at end of stream or when a cancel is seen before the next read.
			// Progress is updated after every write so the UI poll can read it.
			while(!cancelled&&(len=bis.read(buffer))!=-1){
				raf.write(buffer, 0, len);
				info.setDownloadedSize(info.getDownloadedSize()+len);
		    }
			bis.close();
			raf.close();
			Log.d("ContentType", result.getMetadata().getContentType());
			// Only a read that hit end of stream leaves len at -1, so cancelled downloads skip
			// unpacking and keep their partial file.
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
				// failed is also set when the rename returns false, so the UI shows the failure
				// dialog instead of polling forever.
				if (oldName.renameTo(newName)) {
					info.setFinished(true);
				} else {
					info.setFailed(true);
				}
			}else{
				Log.i("tag", "下载停止了");
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("tag", e.toString());
			info.setFailed(true);
		} catch (ClientException e) {
			e.printStackTrace();
			info.setFailed(true);
		} catch (ServiceException e) {
			info.setFailed(true);
			Log.e("RequestId", e.getRequestId());
			Log.e("ErrorCode", e.getErrorCode());
			Log.e("HostId", e.getHostId());
			Log.e("RawMessage", e.getRawMessage());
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
				// Rejects any entry whose resolved path is not below the target directory,
				// aborting the unzip with an IOException.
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
