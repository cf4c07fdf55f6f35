/*
 * Handles the back button on the login and registration screens: a click from the view with id
 * ReturnButton3 finishes the stored activity, and clicks from any other view do nothing.
 */
package com.dallelix.bluetoothprinter.login;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dallelix.bluetoothprinter.view.R;

/**
 * 登录，注册页面返回处理
 *
 */
public class ReturnClickListener implements View.OnClickListener{

	private Context context = null;				// 上下文
	private TextView titleView = null;			// 控件--标题
	private EditText editView = null;			// 控件--编辑框
	private String title = null;				// 标题名称
	private Activity activity = null;			// 参数--活动
	
	/**
	 * 构造方法，初始化返回按钮的时候调用
	 * @param context
	 * @param title
	 * @param v
	 * @param activity
	 */
	public ReturnClickListener(Context context, String title, TextView v, Activity activity){
		this.context = context;
		this.title = title;
		this.titleView = v;
		this.activity = activity;
		init();
	}
	
	// 初始化本处理类的实例
	private void init(){
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		// Because the id is checked here, this listener can be attached to other views without
		// finishing the activity.
		if(v.getId() == R.id.ReturnButton3){
			activity.finish();
		}
	}
}
