/*
 * Confirmation screen shown after connecting to a printer. It reads the deviceName and
 * deviceAddress extras from the launching intent. The name appears in a success message, and the
 * address goes to a ReturnClickListener on the return button.
 */
package com.dallelix.bluetoothprinter.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.dallelix.bluetoothprinter.login.ReturnClickListener;

public class PrintDataActivity extends Activity {
	private Context context = null;
	
	/**
	 * Returns null when the intent has no deviceAddress extra.
	 */
	private String  getDeviceAddress(){
		Intent intent = getIntent();
		if(null != intent){
			String deviceAddress = intent.getStringExtra("deviceAddress");
			return deviceAddress;
		}
		return null;
	}
	/**
	 * Returns the package versionName, or "" if the lookup fails.
	 */
	public static String  getAppVersion(Context context){
		String verName = "";
		
		try {
			verName = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
			Log.d("TAG","本软件的版本。。" + verName);
		} catch (PackageManager.NameNotFoundException err) {
			err.printStackTrace();
		}
		return verName;
	}
	private String getDeviceName(){
		Intent intent = getIntent();
		if(null != intent){
			String deviceName = intent.getStringExtra("deviceName");
			return deviceName;
		}
		return null;
	}
	
	private void initViews(){
		TextView  deviceName = findViewById(R.id.device_name);
		
		ReturnClickListener listener = new ReturnClickListener(context, getDeviceAddress(), deviceName, this);
		Button btn = findViewById(R.id.ReturnButton3);
		btn.setOnClickListener(listener);
		
		TextView tv = findViewById(R.id.TXmsg_succ);
		// toString is called on getDeviceName's result, so the launching intent must carry the
		// deviceName extra.
		tv.setText("已与["+getDeviceName().toString()+"]设备连接成功，请放心下单");
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = PrintDataActivity.this; 
		setTitle("示例商圈蓝牙打印V"+getAppVersion(context));

        setContentView(R.layout.printdata_layout);
        
        initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
