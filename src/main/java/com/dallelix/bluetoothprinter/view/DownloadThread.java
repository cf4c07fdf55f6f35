/*
 * Downloads the update APK with an HTTP GET and writes it, 1 KB at a time, to external storage
 * under LoginActivity's newFileName. On success it calls onDownloadFinished, which starts the
 * install path through the handler. Any exception instead posts arg1 11 to the activity's handler,
 * which closes the dialog and, while hasNewVersion is set, shows the update prompt again.
 */
package com.dallelix.bluetoothprinter.view;

import android.os.Environment;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class DownloadThread extends Thread {
	
	final LoginActivity owner;
	private final String url;
	
	DownloadThread(LoginActivity owner,String url){
		this.owner = owner;
		this.url = url;
	}

	@Override
	public void run() {
		InputStream input = null;
		FileOutputStream fos = null;
		int downloaded = 0;
		long total = 0;
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);

		try {
			// 执行HTTP GET请求，并获取到返回值
			HttpResponse httpResp = httpClient.execute(httpGet);
			HttpEntity entity = httpResp.getEntity();
			total = entity.getContentLength();// 取出下载内容总长度
			input = entity.getContent();// 下载内容输入流

			if (input != null) { // 当下载数据不为空时，创建文件
				// newFileName comes from the version reply, and installApk later opens the same
				// name in the same directory.
				File file = new File(Environment.getExternalStorageDirectory(), owner.newFileName);// 创建指定路径的文件
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int read = -1;
				while ((read = input.read(buffer)) != -1) {
					fos.write(buffer, 0, read);
					downloaded += read;
				}
			}
			fos.flush();
			if (fos != null) {
				fos.close();
			}
			// This runs on the worker thread. onDownloadFinished only starts InstallThread, which
			// moves the install onto the handler's thread.
			owner.onDownloadFinished();
		} catch (Exception err) {
			err.printStackTrace();
			// 下载失败：关闭下载对话框并再次提示更新
			Message msg = owner.handler.obtainMessage();
			msg.arg1 = 11;
			owner.handler.sendMessage(msg);
		} finally {
			// Closing the streams here also releases them on the failure path.
			try {
				if (input != null)
					input.close();
				if (fos != null)
					fos.close();
			} catch (IOException err) {
			}
		}
	}
}
