/*
 * Fetches an update notice as GB2312 text (first line an update level, the rest release text),
 * shows it, and on consent downloads the package to external storage under a progress dialog, then
 * offers to install it. Two worker threads, UpdateContent and DownThread, do the network I/O and
 * reach the UI only through mHandler messages, whose cases drive dialogs and write preferences.
 * The order is fixed: UpdateContent fills sb and updateLevel, then its message makes download()
 * build DownThread. DownThread then reports the length, then progress, and ends with a stop, error
 * or interrupted message. Level 0 means the update may be declined.
 */
package com.alnorix.bestjoy.bjnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateActivity extends Activity {
	private static String TAG = "UpdateActivity";
	public static String updateURL = "http://www.updates.example/down4/bjnote.apk";//APK下载地址
	public static String updateContentURL = "http://www.updates.example/down4/bjnote.txt";//更新提示内容下载地址
	/**
	 * Default baseline when no version is stored; UpdateService prompts only for a server
	 * timestamp greater than the stored or default value.
	 */
	public static long lastVersion = 1298954360000L;//记录APK当前版本的时间戳
	private SharedPreferences prefs;
	private long newVersion;//最新apk的时间戳
	private Handler mHandler;

	/**
	 * 0 adds a decline button to the notice and makes the progress dialog ignore the back key; any
	 * other value gives no way to decline the notice.
	 */
	private long updateLevel = 0;//更新等级，由更新提示内容的第一行给出
	private UpdateContent updateContent;//更新内容
	private StringBuffer sb = null;

	private DownThread downThread;
	private ProgressDialog download;//更新进度条
	/**
	 * Accumulated across every read and compared with total once the stream ends.
	 */
	private int count = 0;//已读取文件字节数
	/**
	 * Holds -1 when the server sends no content length.
	 */
	private long total;//总文件字节数
	private String apkFile = Environment.getExternalStorageDirectory()+"/bjnote.apk";//APK保存路径

	//消息
	protected static final int GUI_STOP_NOTIFIER = 0x108;
	protected static final int GUI_THREADING_NOTIFIER = 0x109;
	protected static final int GUI_ERROR_NOTIFIER = 0x110;
	protected static final int GUI_IO_NOTIFIER = 0x111;
	protected static final int GUI_INTERRUPTED_NOTIFIER = 0x112;
	protected static final int GUI_PROGRESS_NOTIFIER = 0x113;
	protected static final int GUI_UPDATE_CONTENT_NOTIFIER = 0x114;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		// Built on the UI thread in onCreate, so messages sent by the worker threads are handled
		// there and may touch dialogs.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case GUI_ERROR_NOTIFIER:
				case GUI_IO_NOTIFIER:
					if(download != null){
						download.dismiss();
					}
					new AlertDialog.Builder(UpdateActivity.this)
					.setCancelable(false)
					.setMessage(R.string.app_update_error)
					.setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							stopService();
						}
					})
					.show();
					break;
				// The version, a false install flag and the level are written before asking, so
				// the next check does not prompt again for this package.
				case GUI_STOP_NOTIFIER:
					download.dismiss();
					prefs.edit().putLong("preferences_latest_version", newVersion).commit();
					prefs.edit().putBoolean("preferences_latest_version_install", false).commit();
					prefs.edit().putLong("preferences_latest_version_level", updateLevel).commit();
					new AlertDialog.Builder(UpdateActivity.this)
					.setCancelable(false)
					.setTitle(R.string.app_update_title)
					.setMessage(R.string.button_update_finish)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							install();
						}
					})
					.setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							stopService();
						}
					})
					.show();
					break;
				case GUI_THREADING_NOTIFIER:
					// The message carries no data; the handler reads the worker's running count
					// field directly.
					download.setProgress(count);
					break;
				case GUI_UPDATE_CONTENT_NOTIFIER:
					download();//显示更新内容，询问是否更新
					break;
				case GUI_PROGRESS_NOTIFIER:
					// Narrowed to int for the dialog; an unknown length arrives as -1.
					download.setMax((int)total);
					download.setProgress(0);
					break;
				case GUI_INTERRUPTED_NOTIFIER:
					download.dismiss();
					new AlertDialog.Builder(UpdateActivity.this)
					.setCancelable(false)
					.setMessage(R.string.app_update_cancel)
					.setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							stopService();		
							// Only an optional update is recorded as handled on cancel, so a
							// mandatory one is offered again at the next check.
							if (updateLevel == 0) {
								prefs.edit().putLong("preferences_latest_version", newVersion).commit();
								prefs.edit().putBoolean("preferences_latest_version_install", true).commit();
							}
						}
					})
					.show();
					break;
				}
			}
		};	
		// 0 if the activity was started without the extra.
		newVersion = getIntent().getLongExtra(UpdateService.VERSITON, 0);//获得最新版的时间戳
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		sb = new StringBuffer();
		updateContent = new UpdateContent();
		// Results come back later as GUI_UPDATE_CONTENT_NOTIFIER, or the activity closes on
		// failure.
		updateContent.start();
	}

	private void install(){
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		// Same path DownThread writes to, so this opens the package just downloaded.
		i.setDataAndType(Uri.fromFile(new File(apkFile)), "application/vnd.android.package-archive");
		startActivity(i);
	}

	private void download(){
		// Created now but started only by the confirm button; the progress dialog's cancel button
		// sets its flag.
		downThread = new DownThread();
		AlertDialog.Builder down = new AlertDialog.Builder(UpdateActivity.this)
		.setTitle(R.string.app_update_title).setCancelable(false)
		.setMessage(sb.toString())
		.setPositiveButton(R.string.button_update_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				download = new ProgressDialog(UpdateActivity.this);
				download.setMessage(getString(R.string.app_update_warn));
				if (updateLevel == 0) {
					download.setCancelable(false);
				}else{
					download.setCancelable(true);
				}
				download.setIndeterminate(false);
				download.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				download.setButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downThread.setCancel(true);
					}
				});
				download.show();
				downThread.start();
			}
		});
		if (updateLevel == 0) {//更新等级为0时可选择不更新
			down.setNegativeButton(R.string.button_update_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					stopService();
					// Declining stores the version and a true install flag, so the service will
					// not prompt for this package again.
					prefs.edit().putLong("preferences_latest_version", newVersion).commit();
					prefs.edit().putBoolean("preferences_latest_version_install", true).commit();

				}
			});
		}else{
			down.setCancelable(false);
		}
		down.show();
	}

	/**
	 * Shared exit path: stops UpdateService and closes the activity; UpdateContent also calls it
	 * from its own thread on failure.
	 */
	private void stopService(){
		Intent stop = new Intent(this, UpdateService.class);
		stopService(stop);	
		Log.v(TAG, "stopService");
		finish();
		Log.v(TAG, "finish activity");
	}

	class DownThread extends Thread{
		private boolean cancel = false;
		private File file;

		@Override
		public void run() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(updateURL);
			InputStream input = null;
			file = new File(apkFile);
			try {
				HttpResponse response = httpClient.execute(httpGet);
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					total = entity.getContentLength();
					mHandler.sendEmptyMessage(GUI_PROGRESS_NOTIFIER);
					input = entity.getContent();
					if(input != null) {
						int k = 0;
						FileOutputStream fos = new FileOutputStream(file);
						byte[] b = new byte[1024];
						// The flag is checked after each read of up to 1024 bytes, so a cancel
						// takes effect at the next chunk and is handled as an interruption.
						while((k = input.read(b))!=-1){
							if(cancel){
								throw new InterruptedException();
							}
							count +=k;
							fos.write(b, 0, k);
							mHandler.sendEmptyMessage(GUI_THREADING_NOTIFIER);
						}
						// without a length (-1) the end of the stream is the end of the package
						if(count == total || total < 0){
							mHandler.sendEmptyMessage(GUI_STOP_NOTIFIER);
						} else {
							throw new IOException("count!=total");
						}
						fos.flush();
						if(fos != null){
							fos.close();
						}
					}
				}else{
					throw new IOException("StatusCode!=200");
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(GUI_ERROR_NOTIFIER);
				// Every failure branch deletes the file so a truncated package is never left at
				// the install path.
				if(file.exists()){
					file.delete();
				}
			} catch (IOException e) {
				if(file.exists()){
					file.delete();
				}
				e.printStackTrace();
				mHandler.sendEmptyMessage(GUI_IO_NOTIFIER);
			} catch (InterruptedException e) {
				e.printStackTrace();
				if(file.exists()){
					file.delete();
				}
				mHandler.sendEmptyMessage(GUI_INTERRUPTED_NOTIFIER);
			} finally{
				if(input != null){
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		private void setCancel(boolean cancel) {
			this.cancel = cancel;
		}	
	}

	class UpdateContent extends Thread{
		@Override
		public void run() {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(updateContentURL);
			BufferedReader bis=null;
			try {
				HttpResponse response = httpClient.execute(httpGet);
				// The tip header is added first; the whole text is shown only if the body is read
				// successfully.
				sb.append(getString(R.string.app_update_tip));
				if(response.getStatusLine().getStatusCode() == 200){
					HttpEntity entity = response.getEntity();
					bis = new BufferedReader(new InputStreamReader(entity.getContent(),"gb2312"));
				}else{
					throw new IOException("StatusCode!=200");
				}
				if(bis!=null){
					String s;
					//第一行为更新等级，其余为更新内容
					s=bis.readLine();
					// A first line of "1" makes the update mandatory; an empty body gives a null
					// line and, like any non-numeric line, ends in the NumberFormatException
					// branch.
					updateLevel = Long.parseLong(s);
					while((s=bis.readLine())!=null){
						sb.append("\n" +s);
					}
					// Sent only after sb and updateLevel are complete, so download() shows the
					// final text and level.
					mHandler.sendEmptyMessage(GUI_UPDATE_CONTENT_NOTIFIER);
					bis.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				stopService();
			} catch (IOException e) {
				e.printStackTrace();
				stopService();
			} catch (NumberFormatException e) {
				// the first line is no update level
				e.printStackTrace();
				stopService();
			}
		}		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		prefs = null;
		Log.v(TAG, "onDestroy");
	}
}
