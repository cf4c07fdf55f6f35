/*
 * Timer task that CheckOrderService runs once per tick. It makes sure a BluetoothPrinter exists
 * for the service's device address and passes a model check, and replaces it with a freshly
 * connected one if the check fails. Then, if connected, it requests orders and passes any response
 * containing a quoted Status key to handleOrders. Every run ends by broadcasting "com.jone.broad"
 * with the SecKey, whether or not orders were printed.
 */
package com.dallelix.bluetoothprinter.service;

import android.content.Intent;

import java.util.TimerTask;

/**
 * 订单检测任务
 */
class OrderCheckTask extends TimerTask {

	final CheckOrderService service;
		
	OrderCheckTask(CheckOrderService s){
		service = s;
	}

	@Override
	public void run() {
		String res = null;
		System.out.println("UserId:"+Integer.toString(service.userId)+
				" deviceAddress:"+service.deviceAddress.toString());
		// 1.打印机没有连接
		if ( service.printer == null ){
        	// 创建一个打印机对象并连接
            service.printer = new BluetoothPrinter(service.deviceAddress);
            // connected reflects only the latest connect attempt, made here or in the reconnect
            // below.
            service.connected = service.printer.connect();
		}
		// 2.打印机的连接好了，但是打印机没有检测到
        if ( !service.printer.checkPrinterModel() ){
        	// 关闭打印机
        	service.printer.disconnect();
        	// 重新连接打印机
        	service.printer = new BluetoothPrinter(service.deviceAddress);
        	service.connected = service.printer.connect();
        }
        
        // 3.打印机连接成功
        if ( service.connected ){
			// 发送获取工单的请求
			res = service.requestOrders();
			System.out.println(res);
    		// 返回格式正确
			if ( res != null && res.indexOf("\"Status\"") > -1 ){
				// 处理订单（即打印工单）
				service.handleOrders(res);
			}
        }
        
        Intent tempintent = new Intent();
		tempintent.setAction("com.jone.broad");  //发送广播
		// setPackage limits delivery to receivers inside this app.
		tempintent.setPackage(service.getPackageName());
		tempintent.putExtra("SecKey", service.secKey.toString());
		service.sendBroadcast(tempintent);
	}
}
