/*
 * Downloads the file at url into path/talrivel.apk. The ProgressDialog advances once per read of
 * up to 1 KB, and the file goes to UiTools.update when the download is not stopped. stopRequest
 * may be called from another thread. It sets a volatile flag that is checked between reads, and it
 * interrupts the running thread.
 */
package com.talrivel.call.net.background;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.talrivel.call.utils.Log;
import com.talrivel.call.utils.UiTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 下载Apk的线程
 *
 */
public class UpdateThread extends Thread {

	/** App远程地址*/
	private String url;

	/** 保存本地的路径*/
	private String path;


	/** 上下文对象*/
	private Context context;

	/** 标记信息 */
	private int flag;


	/** 显示进度条 */
	private ProgressDialog progressBar;

	private Activity currentActivity;

	/** 线程 */
	private Thread runThread;

	/** 是否需要停止 */
	private volatile boolean stopRequested;


	/**
	 * 初始化数据
	 * @param context 上下文
	 * @param url	Apk的下载地址
	 * @param path	App下载到指定路径
	 * @param progressBar 进度条
	 * @param flag	标记
	 */
	public UpdateThread(Context context, String url, String path, ProgressDialog progressBar, int flag, Activity currentActivity) {
		super();
		this.context = context;
		this.url = url;
		this.path = path;
		this.progressBar = progressBar;
		this.flag = flag;
		this.currentActivity = currentActivity;

	}

	/**
	 * 下载Apk并保存到本地
	 */
	@Override
	public void run() {
		// run clears the flag on start, so only a stop requested after run begins takes effect.
		stopRequested = false;
		// stopRequest uses this reference to interrupt the thread; until this line runs it is
		// null.
		runThread = Thread.currentThread();
		HttpClient httpClient = new DefaultHttpClient();

		HttpGet get = new HttpGet(url);
		int i=0;
		FileOutputStream fos = null;
		try {
			HttpResponse response = httpClient.execute(get);
			HttpEntity entity = response.getEntity();
			long length = entity.getContentLength();
			// The max is roughly the length in KB, for example 2,500,000 bytes gives 2442.
			// Progress counts reads, not bytes, so the final value can differ from the max. An
			// unknown length of -1 gives a max of 1 and ends the download with no file written.
			progressBar.setMax((int)(length/1024)+1);
			if (length == -1) {
				progressBar.dismiss();
				return;
			} else {
				InputStream is = entity.getContent();
				if (is != null) {
					File file = new File(path,"talrivel.apk" );
					fos = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int ch = -1;
					while ((ch = is.read(buf)) != -1) {
						if(stopRequested) {
							break;// 终止
						}
						fos.write(buf, 0, ch);
						i++;
						Log.d(""+i);
						progressBar.setProgress(i);
					}
				}
			}
			fos.flush();
			progressBar.dismiss();
			// A stopped download is incomplete and is not handed to the installer.
			if(!stopRequested) {
				UiTools.update(this.context, path, flag);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed download resets the shared talrivelService.updateNum to 0.
			talrivelService.updateNum=0;
			progressBar.dismiss();
		}finally {
			if(fos!=null) {
				try {
					fos.close();
				} catch(IOException ex) {
					ex.printStackTrace();
				}
			}
			httpClient.getConnectionManager().shutdown();
		}
	}


	/**
	 * 停止线程请求
	 * 线程的请求，中断信息
	 */
	public void stopRequest(){
		stopRequested = true;
		if(runThread != null) {
			runThread.interrupt();
		}
	}
}
