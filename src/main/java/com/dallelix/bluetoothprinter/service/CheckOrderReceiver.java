/*
 * Starts CheckOrderService for any broadcast it receives, passing on none of the incoming intent's
 * extras.
 */
package com.dallelix.bluetoothprinter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监测服务广播的接收器
 */
public class CheckOrderReceiver extends BroadcastReceiver {

	public CheckOrderReceiver() {

	}

	@Override
	public void onReceive(Context cx, Intent it) {
		cx.startService(new Intent(cx, CheckOrderService.class));
	}
}
