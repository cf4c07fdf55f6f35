/*
 * Login screen that also checks for, downloads and installs app updates. On creation it fills in
 * the last flagged user name from UserS, wires the login button to LoginHandler, shows a spinner
 * and starts VersionCheckThread. That worker sets hasNewVersion, downloadURL and newFileName from
 * the server reply, then posts arg1 11. UpdateHandler receives it on the main thread, closes the
 * spinner and may call promptUpdate. Choosing update runs DownloadThread, then InstallThread,
 * whose arg1 10 message leads to installApk. The package-private fields are shared with those
 * helper classes.
 */
package com.dallelix.bluetoothprinter.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dallelix.bluetoothprinter.login.LoginHandler;
import com.dallelix.bluetoothprinter.service.UserDatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class LoginActivity extends Activity {
	
	private Context context = null;
	/**
	 * The counter starts at 1, so the first back press shows a toast and the second finishes. It
	 * is never reset, so every later press also exits.
	 */
	private int iBackPressCnt = 1;
	
	Activity activity = null;
	
    String newFileName = "";
    String localVerInfo = "";
    
    ProgressDialog progressDialog = null;
    
    String downloadURL = "";
    
    boolean hasNewVersion  = false;
    
	/**
	 * Returns 0 if the package lookup fails.
	 */
	public static int getVersionCode(Context context)
    {
            int versionCode = 0;
            try {
                    //从pacagemmanager中获取packageInfo
                    versionCode = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(),0).versionCode;
                    Log.d("TAG","本软件的版本。。" + versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
            }
            return versionCode;
    }
	
	public static  String  getVersionName(Context ctx){
		String verName = "";
		
		try {
			verName = ctx.getApplicationContext().getPackageManager().getPackageInfo(ctx.getPackageName(),0).versionName;
			Log.d("TAG","本软件的版本。。" + verName);
		} catch (PackageManager.NameNotFoundException err) {
			err.printStackTrace();
		}
		return verName;
	}
	
    /**
     * Builds package_versionName_versionCode.apk, the same form the server sends as the new file
     * name, so equal strings mean the same version. Example: package p, name 1.2 and code 5 give
     * "p_1.2_5.apk". Returns "" if the lookup fails.
     */
    public static String getApkFileName(Context ctx) {
        String apkFileName = "";
        PackageInfo packInfo;
		try {
			packInfo = ctx.getApplicationContext().getPackageManager().getPackageInfo(ctx.getPackageName(),0);
			apkFileName = packInfo.packageName + "_" + packInfo.versionName + "_" + Integer.toString(packInfo.versionCode) + ".apk";
			Log.d("TAG","获取本地软件版本及名称验证信息:" + apkFileName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        return apkFileName;
	}   
    
    public static String getAppPackageName(Context ctx) {
    	String packName = "";
        PackageInfo packInfo;
		try {
			packInfo = ctx.getApplicationContext().getPackageManager().getPackageInfo(ctx.getPackageName(),0);
			packName = packInfo.packageName;
			Log.d("TAG","获取本地软件版本及名称验证信息:" + packName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        return packName;
	}   
	
	private void initView(){
		EditText loginNameET = findViewById(R.id.UserNameET);
		EditText psdET = findViewById(R.id.PasswordET);
		
		// 初始化点击监听器
		LoginHandler loginClickListener = new LoginHandler(context, loginNameET, psdET, this);
		
		Button loginButton = findViewById(R.id.login_button);  // 登录按钮
		
		
		// Uses the same file name and version as BluetoothActivity, so the row that activity
		// flagged is found here.
		UserDatabaseHelper dbHelper = new UserDatabaseHelper(this, "FSXQ.db", null, 1);
		String sUserName = null;
		if (dbHelper.createTableIfMissing()){
			sUserName = dbHelper.getLoginUserName();
		}
		
		if(sUserName != null) //之前登陆过
		{
			loginNameET.setText(sUserName);
			psdET.requestFocus();
		}
		
		loginButton.setOnClickListener(loginClickListener);
		loginButton.setOnTouchListener(loginClickListener);
		
		// This is the version-check spinner. UpdateHandler cancels it and, when an update exists,
		// replaces it with a download dialog.
		progressDialog = new ProgressDialog(activity);
		
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在加载，请稍后...");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		
		// Called last so the spinner exists before startVersionCheck shows it.
		startVersionCheck(); // 开始检测是否有新版本
	}
	
	private void startVersionCheck()
	{

		progressDialog.show();

    	// 启动新线程检测新版本
	    new VersionCheckThread(this).start();	
	}
	
	/**
	 * Runs on VersionCheckThread. Returns true only when all of these hold: the reply is HTTP 200,
	 * it contains '^' followed by this package name, it splits on '^' into at least two parts, and
	 * the second part differs from getApkFileName. Whenever there are two parts, it also sets
	 * downloadURL and newFileName. Network or protocol errors give false.
	 */
	final boolean checkNewVersion() {
		boolean bNewVersionFlag = false;
        
		// permitAll lifts StrictMode's network check for whichever thread calls this.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
		StrictMode.setThreadPolicy(policy);  
		//GET方法调用HTTP
		try {
			//生成一个请求对象
			HttpGet httpGet = new HttpGet("http://update.example:10099/bluetoothprinterVer.php");

            // The yyyyMMddHHmmss ReqTime value makes each request URL differ. setURI below
            // replaces the URI given to the HttpGet constructor.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            Date currentDate = new Date();
            String sCurDate = df.format(currentDate);      
            String url = "http://update.example:10099/bluetoothprinterVer.php";
            String reqStr = url + "?ReqTime=";
            reqStr += sCurDate;

            //执行http get请求，获取到一个返回对象
            DefaultHttpClient httpClient = new DefaultHttpClient();
            //设置访问参数
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);
			httpGet.setURI(URI.create(reqStr));
			HttpResponse httpResp = httpClient.execute(httpGet);
			
			//判断访问结果的状态码，如果是200则证明访问成功
			if(httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				//取出返回字符串
				String strResult = EntityUtils.toString(httpResp.getEntity());		
				strResult = strResult.replaceAll("\r", "");//消除\r
				// Example: for the reply "U^p_1.3_6.apk", it contains "^p", and splitting gives
				// downloadURL "U" and newFileName "p_1.3_6.apk". With a local name of
				// "p_1.2_5.apk", an update is reported. Anything after a second '^' is ignored.
				if(strResult.indexOf("^"+getAppPackageName(context)) != -1)
				{
					String resultAl[] = strResult.split("\\^");
					{
						if(resultAl.length < 2)
						{
							System.out.println("NGX URL VERMSG sesultAl < 2:" + strResult);
						}
						else
						{
							downloadURL = resultAl[0];
							newFileName = resultAl[1];
							localVerInfo = getApkFileName(context);
							if(newFileName.equals(localVerInfo))
							{
								System.out.println("NGX URL VERMSG:" + strResult);
							}
							else
							{
								bNewVersionFlag = true;
								
								System.out.println("GX URL VERMSG:" + strResult);
								System.out.println("GX Load VERMSG:" + localVerInfo);
								System.out.println("GX download VERMSG:" + downloadURL);
								System.out.println("GX newName VERMSG:" + newFileName);
							}
						}
					}
					
				}
			}
			// The connection manager is shut down only when no exception was thrown.
			httpClient.getConnectionManager().shutdown();
		} catch (ClientProtocolException err) {
		} catch (UnsupportedEncodingException err) {
		} catch (IOException err) {
		}
		return bNewVersionFlag;
	}
	
    /**
     * Splits newFileName on '_' and needs at least three parts. The third part, up to its first
     * '.', is shown as the server version code. Example: "p_1.3_6.apk" gives the parts p, 1.3 and
     * 6.apk, so name 1.3 and code 6. With fewer parts it returns without a dialog. An underscore
     * inside the package name would shift these positions.
     */
    public void promptUpdate() { 
    	System.out.println("doNewVersionUpdate");
    	int iLocalVerCode = getVersionCode(context);
    	String sLocalVerName = getVersionName(context);
    	String serverVerStr = "";
    	
    	String resultAl[] = newFileName.split("_");
    	if(resultAl.length >= 3 && (resultAl[2].split("\\.")).length >= 1)
    	{
			serverVerStr = resultAl[2].split("\\.")[0];
    	}
    	else
    	{
    		return;
    	}

    	StringBuffer sb = new StringBuffer();
    	sb.append("当前版本：");
    	sb.append(sLocalVerName);
    	sb.append(" Code:");
    	sb.append(iLocalVerCode);
    	sb.append(",发现版本：");
    	sb.append(resultAl[1]);
    	sb.append(" Code:");
    	sb.append(serverVerStr);
    	sb.append(",是否更新");
    	
		new AlertDialog.Builder(this)
		.setTitle("软件更新")
		.setMessage(sb.toString())
		// 设置内容
		.setPositiveButton("更新",
				new DownloadClickListener(this))
		.setNegativeButton("暂不更新",
	    new CancelClickListener(this))
		.create().show();
	}
    
    /**
     * Shows progressDialog, which UpdateHandler has already replaced with the download dialog
     * before promptUpdate runs.
     */
    public void downloadApk(String url){
    	progressDialog.show();
    	new DownloadThread(this, url).start();
    }
    
    public void onDownloadFinished(){
    	new InstallThread(this).start();
    }
    
    /**
     * Install goes ahead only when the downloaded archive has this app's package name and the same
     * signatures as the installed app; otherwise a toast is shown. The file is handed to the
     * system installer through ACTION_VIEW.
     */
    public void installApk() { 
        File apkFile = new File(Environment.getExternalStorageDirectory(), newFileName);
        if (!hasInstalledAppSignatures(apkFile)) {
        	Toast.makeText(context, "安装包签名与当前软件不一致，已取消安装", Toast.LENGTH_SHORT).show();
        	return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);        
        intent.setDataAndType(
        		Uri.fromFile(apkFile),
        		"application/vnd.android.package-archive");
        startActivity(intent); 
	}    
    
    /**
     * Returns false when the archive cannot be parsed, has no signatures, or names a different
     * package. Arrays.equals compares the two signature arrays element by element, in order.
     */
    private boolean hasInstalledAppSignatures(File apkFile) {
    	PackageManager pm = context.getPackageManager();
    	PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    	if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
    			|| !context.getPackageName().equals(archiveInfo.packageName)) {
    		return false;
    	}
    	try {
    		PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
    		return installedInfo.signatures != null
    				&& Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
    	} catch (PackageManager.NameNotFoundException e) {
    		return false;
    	}
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		activity = this;
		
		setTitle("示例商圈蓝牙打印V"+getVersionName(context));
		setContentView(R.layout.login_layout);//登录布局
		initView(); // 初始化
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		switch (keyCode) {
		
		case KeyEvent.KEYCODE_BACK:
			if(iBackPressCnt >= 2) // 双击键退出
			{
				Intent intent = new Intent();
				intent.putExtra("result", "close");
				activity.setResult(1001, intent);
				activity.finish();
			}
			else
				Toast.makeText(context, "再按一下返回键退出！" , Toast.LENGTH_SHORT).show();
			iBackPressCnt++;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Created during field initialisation of the activity instance, so the handler is bound to the
	 * main looper and its messages run on the main thread.
	 */
	Handler handler = new UpdateHandler(this);

}
