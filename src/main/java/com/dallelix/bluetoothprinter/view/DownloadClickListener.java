/*
 * Handler for the update button of the dialog. It takes the download URL that the version check
 * stored on LoginActivity and starts the download through downloadApk.
 */
package com.dallelix.bluetoothprinter.view;

import android.content.DialogInterface;

class DownloadClickListener implements DialogInterface.OnClickListener{
	
	final LoginActivity activity;
	
	DownloadClickListener(LoginActivity activity){
		
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		System.out.println("DownloadURLa:" + activity.downloadURL);
		activity.downloadApk(activity.downloadURL);
	}
}
