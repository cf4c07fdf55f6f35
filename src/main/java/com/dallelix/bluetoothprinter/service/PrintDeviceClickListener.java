/*
 * Handles a click in the bonded list. It opens PrintDataActivity with the device and session
 * values, stores that device as the only row of the local FSXQ.db link table, and starts
 * CheckOrderService with the same values. If the controller already holds a service intent, it
 * stops the service, waits 500 ms, refills the same intent and starts it again, so only one
 * order-check intent is kept.
 */
package com.dallelix.bluetoothprinter.service;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * 点击已配对设备后的回调，跳转至订单打印页面
 */
class PrintDeviceClickListener implements AdapterView.OnItemClickListener
{
	final BluetoothController controller;
	
	PrintDeviceClickListener(BluetoothController controller){
		this.controller = controller;
	}
	
	/**
	 * 当点击某个item时构建跳转至打印页面的intent
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The row position equals the index in bondedDevices because the rows are
		// built in list order.
		BluetoothDevice d = controller.bondedDevices.get(position);
		
		// The target activity is named by a string, so a renamed class fails only at runtime with
		// ActivityNotFoundException.
		Intent intent = new Intent();
		// 设置跳转的类名
		intent.setClassName(controller.context, "com.dallelix.bluetoothprinter.view.PrintDataActivity");
		// 设置跳转的对应参数
		intent.putExtra("deviceAddress", d.getAddress());
		// userId is sent as an int, so the receiver must read it with getIntExtra.
		intent.putExtra("UserId", controller.userId);
		intent.putExtra("deviceName", d.getName());
		// storeName, secKey, advert and classId must all be set to non-null values before any
		// click, because toString is called on each here.
		intent.putExtra("StoreName", controller.storeName.toString());
		intent.putExtra("SecKey", controller.secKey.toString());
		intent.putExtra("Advert", controller.advert.toString());
		intent.putExtra("Class_ID", controller.classId.toString());
		// 启动打印工单页面
		controller.context.startActivity(intent);
		// 1.初始化数据库
		LinkAddressDbHelper dbHelper = new LinkAddressDbHelper(
				controller.context, 
				"FSXQ.db", 
				null, 
				1);
		// 2.创建数据库表
		if(dbHelper.createTable()){
			// 3.删除数据库表中的记录（因为最多只保留一条最后一次链接记录）
			dbHelper.clearRecords();
			// 4.插入数据库记录（即本次使用连接的蓝牙）
			dbHelper.insertRecord(
					"未分类", 
					"-1", 
					d.getName(), 
					d.getAddress());
		}
		
		// 检查的服务已存在
		if ( controller.checkOrderIntent != null ){
			// 先停止服务
			controller.activity.stopService(controller.checkOrderIntent);
			// onItemClick runs on the UI thread, so this sleep blocks the screen for half a
			// second.
			try{
				// 线程停止1/2秒，以便进行服务的停止工作
				Thread.sleep(500);
			}
			catch(InterruptedException e){
				e.printStackTrace();
			}
			// 重新封装参数
			controller.checkOrderIntent.putExtra("UserId", controller.userId);
			controller.checkOrderIntent.putExtra("SecKey", controller.secKey);
			controller.checkOrderIntent.putExtra("StoreName", controller.storeName);
			controller.checkOrderIntent.putExtra("deviceAddress", d.getAddress());
			controller.checkOrderIntent.putExtra("Advert",controller.advert);
			controller.checkOrderIntent.putExtra("Class_ID",controller.classId);
			// 重新启动工单查询服务
			controller.activity.startService(controller.checkOrderIntent);
		}
		else{
			// 创建检查的服务
			controller.checkOrderIntent = new Intent(controller.context, CheckOrderService.class);
			// 封装参数
			controller.checkOrderIntent.putExtra("UserId", controller.userId);
			// These are the same six extras as in the restart branch, so the service gets
			// identical input either way.
			controller.checkOrderIntent.putExtra("SecKey", controller.secKey);
			controller.checkOrderIntent.putExtra("StoreName", controller.storeName);
			controller.checkOrderIntent.putExtra("deviceAddress", d.getAddress());
			controller.checkOrderIntent.putExtra("Advert",controller.advert);
			controller.checkOrderIntent.putExtra("Class_ID",controller.classId);
			// 启动工单查询服务
			controller.activity.startService(controller.checkOrderIntent);
		}
	}
}
