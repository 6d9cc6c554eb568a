/*
 * Same update screen as the HTTP one, but the download runs through an OssDownloadTask, and the
 * param map supplies an OSS object key (dbObjectid) instead of a URL. onCreate sets up the views
 * and a single DownloadInfo. start() launches the task on its own thread, and a main-thread
 * handler polls that DownloadInfo every 200 ms to update the bar and react to completion or
 * failure. While downloadTask is non-null, repeat starts, the back key and the title-bar button
 * are refused.
 */
package com.beltetix.app.exercise.download;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beltetix.app.exercise.util.DialogUtil;
import com.beltetix.app.exercise.util.NetworkUtils;
import com.beltetix.kmf.android.core.context.CoreContext;

import info.ishared.qyrlzys3.R;

import java.util.Map;

public class UpdateOSSDbActivity extends AppCompatActivity {

	private OssDownloadTask downloadTask;
	private DownloadInfo downloadInfo;

	private ProgressBar progressBar;
	private TextView titleText;
	private ImageView leftButton;
	private Map params;
	private AppCompatActivity activity;

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Rescheduling before the checks means each tick queues the next one; a finished or
			// failed state removes that queued tick, ending the poll.
			handler.sendEmptyMessageDelayed(1, 200);
			// Percent of bytes read, truncated: 999 of 1,000 bytes is 99.9, shown as 99, so
			// reaching 100 needs every byte.
			int num = (int)((float)downloadInfo.getDownloadedSize() / downloadInfo.getTotalSize() * 100 );
			progressBar.setProgress(num);
			TextView textView = (TextView)findViewById(R.id.textView4);
			textView.setText("下载了" + num + "% ");
			// 题库解压并改名到位后才算更新成功
			if (downloadInfo.isFinished()){
				handler.removeCallbacksAndMessages(null);
				DialogUtil.showToast(activity,"恭喜您，最新题库更新成功！");
				finish();
				overridePendingTransition(R.anim.right_in, R.anim.right_out);
			} else if (downloadInfo.isFailed()){
				handler.removeCallbacksAndMessages(null);
				// Resetting failed stops the next poll from reporting the same failure again.
				// Clearing the task re-enables start(), which resumes from the saved offset.
				downloadInfo.setFailed(false);
				downloadTask = null;
				DialogUtil.showDialog(activity, "提示信息", "题库下载失败，请稍后重新下载。");
			}

			return true;
		}
	});

	protected void onDestroy() {
		// Pending ticks are removed before the view goes away, so the poll never touches a
		// destroyed screen.
		if(handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		super.onDestroy();
	}

	// 打开activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updatedb);

		params = (Map)this.getIntent().getSerializableExtra("param");

		// 标题
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText("题库更新");
		// 左上角按钮
		leftButton = (ImageView) findViewById(R.id.left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (downloadTask != null){
					DialogUtil.showDialog(activity, "提示信息", "题库正在下载中，不能退出。");
					return ;
				}
				finish();
				overridePendingTransition(R.anim.right_in, R.anim.right_out);
			}
		});

		// 备注-说明
		TextView remarkTextView = (TextView) findViewById(R.id.remarkTextView);
		remarkTextView.setText((String)params.get("dbRemark"));

		String pack = ((Map<String, Object>)CoreContext.getBean("coreConfig").getInstance()).get("package").toString();
		String sdCardPath = CoreContext.BASE_PATH + "/" + pack + "/databases/";
		// The object key goes into the url slot, and OssDownloadTask reads it as the object name.
		downloadInfo = new DownloadInfo("temp.zip", sdCardPath, (String)params.get("dbObjectid"));
		progressBar = (ProgressBar)findViewById(R.id.bar);
		progressBar.setMax(100);
	}

	public void start(View view){
		if (downloadTask!=null){
			DialogUtil.showDialog(this, "提示信息", "已经正在下载了...");
			return;
		}

		// 判断网络类型
		if (!NetworkUtils.isWifi(this)){
			DialogUtil.showConfirmDialog(activity,"提示信息","当前为非Wi-Fi网络，下载题库将产生流量费用，题库下载中请勿切换网络，是否继续下载？",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The task is created only after the user confirms mobile-data use; the
					// negative button just closes the dialog.
					downloadTask = new OssDownloadTask(downloadInfo,activity);
					new Thread(downloadTask).start();
					handler.sendEmptyMessageDelayed(1, 200);
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}else{
			downloadTask = new OssDownloadTask(downloadInfo,activity);
			new Thread(downloadTask).start();
			handler.sendEmptyMessageDelayed(1, 200);
		}
	}

	public void stop(View view){
		if (downloadTask != null){
			downloadTask.cancel();
			downloadTask = null;
		}
	}

	// 返回键监听方法
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (downloadTask != null) {
				DialogUtil.showDialog(activity, "提示信息", "题库正在下载中，不能退出。");
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
