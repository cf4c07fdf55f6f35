/*
 * Main screen of the app. onCreate launches LoginActivity for a result with request code 1000,
 * then builds the Bluetooth device lists through BluetoothPrinterController. When login returns
 * 1002, the user fields in the result intent are saved to UserS as the flagged row (after the flag
 * is cleared on all others), shown in two labels, and passed to the controller. Result 1001 with
 * "close" finishes this screen as well. The back key is consumed.
 */
package com.dallelix.bluetoothprinter.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dallelix.bluetoothprinter.login.BluetoothPrinterController;
import com.dallelix.bluetoothprinter.service.UserDatabaseHelper;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class BluetoothActivity extends Activity {
	private Context context = null;
	private Activity activity = null;
	
	private int userId  = 0;
	private String userName = null;
	private String password = null;
	private String secKey = null;
	private String storeName = null;
	private String advert = null;
	private String classId = null;
    
	
	private BluetoothPrinterController deviceController = null;
	
	private Intent loginIntent = null;
	
	/**
	 * Returns the package versionName, or "" if the package lookup fails.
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
	
	// 密码只保存加盐的PBKDF2散列值："盐:散列"（Base64）
	private static String hashPassword(String password){
		try {
			// Each call draws a fresh 16-byte random salt, so the same password gives a different
			// stored string every time. Checking a password means splitting on ':' and rerunning
			// PBKDF2 with the decoded salt, 10000 iterations and a 256-bit length.
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException err) {
			err.printStackTrace();
			// When the algorithm is unavailable, this empty string is what gets stored in
			// PassWord.
			return "";
		}
	}
	
	/**
	 * The controller receives both device lists and both buttons, and is also the click listener
	 * for the open, search and return buttons. init runs before the listeners are attached.
	 * onDestroy relies on deviceController existing, because it calls unregisterStateReceiver.
	 */
	private void initViews(){
		ListView unBond_ListView = findViewById(R.id.unbondDevices);
		ListView bonded_ListView = findViewById(R.id.bondDevices);
		Button openBluetooth_tb  = findViewById(R.id.openBluetooth_tb);
		Button btnSearch    =  findViewById(R.id.searchDevices);
		
		deviceController = new BluetoothPrinterController(context, unBond_ListView, bonded_ListView , openBluetooth_tb , btnSearch , this);
		
		Button returnButton = findViewById(R.id.return_Bluetooth_btn);
		
		deviceController.setSearchButton(btnSearch);
		deviceController.init();
		
		openBluetooth_tb.setOnClickListener(deviceController);
		btnSearch.setOnClickListener(deviceController);
		returnButton.setOnClickListener(deviceController);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request code 1000, the login launch, is handled here.
		switch(requestCode)
		{
			case 1000:
				switch(resultCode)
				{
					case 1001:
					{
						// LoginActivity sends 1001 with result "close" after the second back
						// press, so this screen closes along with it.
						String strResult = data.getStringExtra("result");
						System.out.println(strResult.toString());
						if(strResult.equals("close"))
						{
							activity.finish();
						}
                    }
					break;
					case 1002: //成功登陆
					{
						// Every extra must be present, because toString is called on each one, and
						// reUserId must parse as an int.
						userId  = Integer.parseInt(data.getStringExtra("reUserId").toString());
						userName = data.getStringExtra("reUserName").toString();
						password = data.getStringExtra("rePassword").toString();
						secKey = data.getStringExtra("reSecKey").toString();
						storeName = data.getStringExtra("reStoreName").toString();
						advert = data.getStringExtra("reAdvert").toString();
						classId =  data.getStringExtra("Class_ID").toString();
						System.out.println("UserID:" + Integer.toString(userId)
								+ " UserName:" + userName + " SecKey:***" + " StoreName:" + storeName
								+ " Advert:" + advert);
						// 写入UserS表
						UserDatabaseHelper dbHelper = new UserDatabaseHelper(this, "FSXQ.db", null, 1);
						// Before inserting, flags are cleared on all rows and any row with the
						// same id is deleted. This leaves only the new row flagged and avoids a
						// primary-key clash. Example: user 7 signs in again, so all flags become
						// 0, the old row 7 is deleted, and a new row 7 is inserted with flag 1.
						if (dbHelper.createTableIfMissing()){
							String updateSql = String.format(
									"update %s SET iLoginFlag = 0"
									, "UserS");
							dbHelper.database.execSQL(updateSql);
							if(dbHelper.userExists(userId))
							{
								updateSql = String.format(
										"delete from %s where UserId = %d"
										, "UserS", userId);
								dbHelper.database.execSQL(updateSql);
							}

							ContentValues values = new ContentValues();
							values.put("UserId", userId);
							values.put("UserName", userName);
							// PassWord receives the salted hash string from hashPassword, not the
							// password text.
							values.put("PassWord", hashPassword(password));
							values.put("SecKey", secKey);
							values.put("StoreName", storeName);
							values.put("Advert", advert);
							values.put("Class_ID",classId);

							values.put("iLoginFlag", 1);
							if (dbHelper.database.insert(
									"UserS", null,
									values) == -1) {
								System.out.println("insert failed");
							}
							else
							{
								System.out.println("insert succ");
							}
							
							// The labels are updated only when the table step succeeded. The
							// controller below receives the values in either case.
							TextView tv = findViewById(R.id.VJG01);
							String str = "用户名: " +userName;
							tv.setText(Html.fromHtml(str));
							tv = findViewById(R.id.VJG01_2);
							str = "店铺名: " +storeName;
							tv.setText(str);
						}
						// close also closes the database handle the helper opened.
						dbHelper.close();
						deviceController.setUserId(userId);	
						deviceController.setSecKey(secKey);
						deviceController.setStoreName(storeName);
						deviceController.setAdvert(advert);
						deviceController.setClassId(classId);			
					}
				
					break;
				}
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		activity = this;
		

		setTitle("示例商圈蓝牙打印V"+getAppVersion(context));
        
		// 如果没有登陆进行登陆跳转
		if (null == loginIntent) {
			// loginIntent is null on every new instance, so login is launched each time this
			// activity is created.
			loginIntent = new Intent(this, LoginActivity.class);
			startActivityForResult(loginIntent, 1000);
		}		
		
		setContentView(R.layout.bluetooth_layout);
		initViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceController.unregisterStateReceiver();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		switch (keyCode) {
		
		// Returning true consumes the back key, so back never leaves this screen.
		case KeyEvent.KEYCODE_BACK:

			return true;
			
		}
		return super.onKeyDown(keyCode, event);
	}
}
