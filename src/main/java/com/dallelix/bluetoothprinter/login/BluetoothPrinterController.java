/*
 * Handles the Bluetooth page's buttons on top of BluetoothController. init labels the toggle from
 * the current adapter state. onClick turns Bluetooth off directly, but turns it on only by asking
 * the owner activity. It can also start a device scan or finish the owner activity.
 */
package com.dallelix.bluetoothprinter.login;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.dallelix.bluetoothprinter.service.BluetoothController;
import com.dallelix.bluetoothprinter.view.R;

/**
 * 蓝牙页面的按钮处理：打开/关闭蓝牙、搜索设备、返回
 */
public class BluetoothPrinterController extends BluetoothController implements View.OnClickListener {

	private Button toggle = null;
	private Button searchButton = null;
	private Activity owner = null;

	public BluetoothPrinterController(Context cx, ListView unbListView, ListView bListView,
			Button toggle, Button refresh, Activity act) {
		super(cx, unbListView, bListView, toggle, refresh, act);
		this.toggle = toggle;
		this.owner = act;
	}

	/**
	 * Call this before any click arrives. Until then searchButton is null, and taps on the search
	 * button match no branch of onClick and do nothing.
	 */
	public void setSearchButton(Button searchButton) {
		this.searchButton = searchButton;
	}

	// 按蓝牙当前状态设置开关按钮的文字
	public void init() {
		if (isBluetoothEnabled()) {
			toggle.setText("关闭蓝牙");
		} else {
			toggle.setText("打开蓝牙");
		}
	}

	@Override
	public void onClick(View v) {
		// The toggle and return buttons are matched by resource id, but the search button is
		// matched by reference.
		if (v.getId() == R.id.openBluetooth_tb) {
			if (isBluetoothEnabled()) {
				disableBluetooth();
			} else {
				requestEnableBluetooth(owner);
			}
		} else if (v == searchButton) {
			scanDevices();
		} else if (v.getId() == R.id.return_Bluetooth_btn) {
			owner.finish();
		}
	}
}
