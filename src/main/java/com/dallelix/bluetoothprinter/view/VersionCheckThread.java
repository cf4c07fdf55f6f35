/*
 * Runs checkNewVersion off the main thread, stores the result in hasNewVersion, then posts arg1 11
 * so UpdateHandler can react on the main thread.
 */
package com.dallelix.bluetoothprinter.view;

import android.os.Message;

class VersionCheckThread extends Thread{
	
	final LoginActivity activity;
	
	VersionCheckThread(LoginActivity activity){
		this.activity = activity;
	}

	@Override
	public void run() {

		// The flag is written before the message is sent, so the handler reads the updated value.
		activity.hasNewVersion = activity.checkNewVersion();
	    
        Message msg = activity.handler.obtainMessage();
        msg.arg1 = 11;
        activity.handler.sendMessage(msg);
	}
}
