/*
 * Handles clicks on the login screen. A click on the login button checks that the user name is not
 * empty and the password has at least five characters, and shows a toast if either check fails.
 * When both pass, it shows a cancelable spinner and starts a LoginCheckThread. That thread reads
 * this object's package-private fields directly, so progressDialog is assigned before the thread
 * is started.
 */
package com.dallelix.bluetoothprinter.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dallelix.bluetoothprinter.service.LoginManager;
import com.dallelix.bluetoothprinter.view.R;

/**
 * 处理登录的各个事件和功能
 *
 */
public class LoginHandler implements View.OnClickListener, View.OnTouchListener{

	EditText userNameField = null;
	EditText passwordField = null;
	LoginManager loginService = null;
	Context context = null;
	Activity activity = null;
	ProgressDialog progressDialog = null;
	
	public LoginHandler(Context context, EditText userName, EditText password, Activity activity){
		this.userNameField = userName;
		this.passwordField = password;
		this.context = context;
		this.activity = activity;
		init();
		// This is built after the fields are assigned because it receives the same EditTexts and
		// context.
		loginService = new LoginManager(userNameField, passwordField, this.context);
	}

	private void init() {
	}

	/**
	 * 开始登录线程
	 */
	private void startLoginCheck(){
		LoginCheckThread thread = new LoginCheckThread(this);
		thread.start();
	}

	@Override
	public void onClick(View v) {
		
		// 登录的处理
		if ( v.getId() == R.id.login_button){
			if ( this.userNameField.getText().length() < 1 ){
				Toast.makeText(this.context
							   , "用户名不能为空，请输入用户名!"
							   , Toast.LENGTH_SHORT).show();
			}
			else if ( passwordField.getText().length() < 5 ){
				Toast.makeText(this.context
						   , "密码不能小于5位，请输入密码!"
						   , Toast.LENGTH_SHORT).show();
			}
			else{
				// A new dialog is made on each accepted click and replaces the field; the login
				// thread cancels whichever dialog is current.
				progressDialog = new ProgressDialog(activity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("正在登录...");
				progressDialog.setIndeterminate(false);
				progressDialog.setCancelable(true);
				progressDialog.show();
				startLoginCheck();
				
				return ;
			}
		}
		
	}

	/**
	 * 触碰事件处理
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves every touch to the view's normal handling.
        return false;
	}
}
