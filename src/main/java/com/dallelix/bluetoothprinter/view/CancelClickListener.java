/*
 * Handler for the "not now" button of the update dialog. It does nothing, so the dialog simply
 * closes and no download starts.
 */
package com.dallelix.bluetoothprinter.view;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener{
	
	final LoginActivity activity;
	
	CancelClickListener(LoginActivity activity){
		
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
