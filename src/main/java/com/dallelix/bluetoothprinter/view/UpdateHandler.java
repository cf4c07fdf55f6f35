/*
 * Receives messages from LoginActivity's worker threads on the main thread and switches on arg1.
 * Code 11 follows the version check or a failed download: the current dialog is cancelled and, if
 * hasNewVersion is set, a non-cancelable download dialog is prepared and the update prompt is
 * shown. Code 10 follows a finished download: the dialog is closed and installApk runs.
 */
package com.dallelix.bluetoothprinter.view;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

class UpdateHandler extends Handler {
	final LoginActivity activity;
	
	UpdateHandler(LoginActivity activity){
		
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		switch(msg.arg1){
			case 11:// 版本检测完成
				activity.progressDialog.cancel(); // 关闭升级检测对话框
				if(activity.hasNewVersion)
				{
					// The new dialog must exist before promptUpdate, because downloadApk shows
					// progressDialog when the user accepts.
					activity.progressDialog = new ProgressDialog(activity.activity);
					activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					activity.progressDialog.setMessage("正在下载，请稍后...");
					activity.progressDialog.setIndeterminate(false);
					activity.progressDialog.setCancelable(false);
					
					System.out.println("HttpGet_SoftVerVersion update");
					activity.promptUpdate();   
				}
				break;
			case 10:
				activity.progressDialog.cancel();
				activity.installApk();
				break; 
		}
	}
}
