/*
 * Pairs the clicked unbonded device by calling BluetoothDevice.createBond through reflection, then
 * moves it to the bonded list straight away and redraws both lists. Any exception, such as a bad
 * position or a failed reflective call, shows a failure toast instead.
 */
package com.dallelix.bluetoothprinter.service;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.lang.reflect.Method;

/**
 * 点击未配对设备列表后的回调，用于配对蓝牙设备
 */
class PairDeviceClickListener implements AdapterView.OnItemClickListener
{
	final BluetoothController controller;
	
	PairDeviceClickListener(BluetoothController controller){
		this.controller = controller;
	}
	
	/**
	 * 为点击的条目的蓝牙设备配对
	 */
	@Override
	public void onItemClick(AdapterView av, View v, int pos, long id) {
		try{
			// getMethod finds the public no-argument createBond.
			Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
			createBondMethod.invoke(controller.unbondedDevices.get(pos));
			
			// The move happens as soon as createBond returns, before pairing has finished.
			controller.bondedDevices.add(controller.unbondedDevices.get(pos));
			controller.unbondedDevices.remove(pos);
			controller.showBondedDevices();
			controller.showUnbondedDevices();

		}
		catch(Exception e){
			Toast.makeText(controller.context, "配对失败！", Toast.LENGTH_SHORT)
			.show(); 
		}
	}
}
