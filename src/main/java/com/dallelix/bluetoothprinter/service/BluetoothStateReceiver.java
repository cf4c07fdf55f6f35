/*
 * Reacts to the four broadcasts that BluetoothController registers. A found device goes into the
 * bonded or unbonded list by its bond state. Discovery start shows an indeterminate progress
 * dialog, and discovery end dismisses it and redraws both lists. Adapter on/off changes relabel
 * the toggle button and enable or disable both lists.
 */
package com.dallelix.bluetoothprinter.service;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 蓝牙状态发生变化时会被唤起(如打开、关闭)
 */
class BluetoothStateReceiver extends BroadcastReceiver
{
	final BluetoothController controller;
	/**
	 * This dialog is created on DISCOVERY_STARTED. It stays null when this receiver was registered
	 * during a scan, so DISCOVERY_FINISHED arrives without it.
	 */
	ProgressDialog searchDialog = null;
	
	BluetoothStateReceiver(BluetoothController controller){
		this.controller = controller;
	}

	// 接收到广播的处理事件
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Any state other than BOND_BONDED, including BOND_BONDING, counts as unbonded.
			if (device.getBondState() != BluetoothDevice.BOND_BONDED)
				controller.addUnbondedDevice(device);
			else
				controller.addBondedDevice(device);
		}
		else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
				.equals(action)) {
			searchDialog = ProgressDialog
					.show(context, null, "请稍等，搜索蓝牙设备中...", true);

		} 
		else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
				.equals(action)) {
			System.out.println("设备搜索完毕");
			if (searchDialog != null)
				searchDialog.dismiss();

			// Both lists are redrawn only here, so devices found mid-scan appear only after
			// discovery ends.
			controller.showUnbondedDevices();
			controller.showBondedDevices();
		}

		// This is a separate if rather than an else-if; an action matches only one branch, so the
		// behaviour is the same.
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// The adapter's current state is read instead of the intent's extra; the TURNING_ON
			// and TURNING_OFF states change nothing.
			if (controller.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
				System.out.println("--------打开蓝牙-----------");
				controller.toggleButton.setText("关闭蓝牙");
				controller.bondedListView.setEnabled(true);
				controller.unbondedListView.setEnabled(true);
			} 
			else if (controller.bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
				System.out.println("--------关闭蓝牙-----------");
				controller.toggleButton.setText("打开蓝牙");
				controller.bondedListView.setEnabled(false);
				controller.unbondedListView.setEnabled(false);
			}
		}
	}
}
