/*
 * Runs the login request off the UI thread and reports the result back to the login activity. On a
 * parsed result of "登录成功" it packs the session values and the typed credentials into an intent,
 * returns it with result code 1002 and finishes the activity. On any other parsed message, or on a
 * response that fails the format check, it shows a toast. In every case it then cancels the
 * progress dialog and keeps a private looper running so the toast can be shown from this thread.
 */
package com.dallelix.bluetoothprinter.login;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 登录检测线程
 */
class LoginCheckThread extends Thread
{
	final LoginHandler loginHandler;
	LoginCheckThread(LoginHandler l){
		loginHandler = l;
	}
	
	public void run(){
		// A toast cannot be created on a thread without a Looper; doing so throws a
		// RuntimeException, so this must come before any Toast.makeText below.
		Looper.prepare();
		String retStr = loginHandler.loginService.login();
		System.out.println("LoginCheck 1:"+retStr);
		// The response is parsed only if it is longer than five characters and contains a quoted
		// Status key; a short or non-JSON reply is treated as a network problem.
		if ( retStr.length() > 5 && retStr.indexOf("\"Status\"") > -1 ){
			// 解析登录返回的结果
			retStr = loginHandler.loginService.parseLoginResponse(retStr);
			if(retStr.equals("登录成功")){

				Intent data = new Intent();
				data.putExtra("reUserId", loginHandler.loginService.getSessionValue("UserId"));
				data.putExtra("reUserName", loginHandler.userNameField.getText().toString());
				data.putExtra("rePassword", loginHandler.passwordField.getText().toString());
				data.putExtra("reSecKey", loginHandler.loginService.getSessionValue("SecKey"));
				data.putExtra("reStoreName", loginHandler.loginService.getSessionValue("StoreName"));
				data.putExtra("reAdvert", loginHandler.loginService.getSessionValue("Advert"));
				data.putExtra("Class_ID", loginHandler.loginService.getSessionValue("Class_ID"));
				loginHandler.progressDialog.cancel();
				// The caller's onActivityResult must check for 1002 to pick up these extras.
				loginHandler.activity.setResult(1002, data);
				loginHandler.activity.finish();
			}
			else{
				Toast.makeText(loginHandler.context, retStr, Toast.LENGTH_SHORT).show();
			}
		}
		else{
			Toast.makeText(loginHandler.context, "请查看网络是否正常！", Toast.LENGTH_SHORT).show();
			retStr = "用户名：" + loginHandler.userNameField.getText().toString()
						+ "[登录失败]";
			System.out.println(retStr);
		}
		// This is reached on every path, so the dialog is cancelled even after a failed login.
		loginHandler.progressDialog.cancel();
		// loop() runs until the toast above has been shown and hidden (Toast.LENGTH_SHORT is 2 s),
		// then quits, and this thread ends.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Looper.myLooper().quit();
			}
		}, 5000);
		Looper.loop();
	}
}
