/*
 * Posts arg1 10 to LoginActivity's handler, which closes the progress dialog and calls installApk
 * on the handler's thread.
 */
package com.dallelix.bluetoothprinter.view;

import android.os.Message;

class InstallThread extends Thread{
	final LoginActivity activity;
	
	InstallThread(LoginActivity activity){
		
		this.activity = activity;
	}

	@Override
	public void run() {
        Message msg = activity.handler.obtainMessage();
        msg.arg1 = 10;
        activity.handler.sendMessage(msg);
	}
}
