/*
 * Background service that fetches the shop's new orders every five seconds and prints each as a
 * receipt on the Bluetooth printer. onStartCommand loads the session (user id, key, store name,
 * printer address) from the start intent or, on a restart without one, from FSXQ.db. It then
 * starts one Timer running OrderCheckTask with this service. As the tests show, that task replaces
 * the package-visible printer field and sets connected, and it relies on requestOrders and
 * handleOrders. onDestroy cancels the timer and disconnects the printer.
 */
package com.dallelix.bluetoothprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 工单检测服务：定时获取店铺的新订单并打印
 */
public class CheckOrderService extends Service {

	/**
	 * These fields are package-visible so OrderCheckTask and the tests can read and set them; 0
	 * and null mean no session has been loaded yet.
	 */
	int userId = 0;
	String secKey = null;
	String storeName = null;
	String deviceAddress = null;
	BluetoothPrinter printer = null;
	boolean connected = false;
	private Timer timer = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only an intent carrying deviceAddress replaces the session. A later start without it
		// keeps what was already loaded, and the database is read only while deviceAddress is
		// still null.
		if (intent != null && intent.hasExtra("deviceAddress")) {
			userId = intent.getIntExtra("UserId", 0);
			secKey = intent.getStringExtra("SecKey");
			storeName = intent.getStringExtra("StoreName");
			deviceAddress = intent.getStringExtra("deviceAddress");
		} else if (deviceAddress == null) {
			// 系统重启服务时没有数据：取登录用户及最后连接的打印机
			UserDatabaseHelper userDb = new UserDatabaseHelper(this, "FSXQ.db", null, 1);
			userId = userDb.getLoginUserId();
			secKey = userDb.getLoginSecKey();
			storeName = userDb.getLoginStoreName();
			// The printer address is read from class id "-1", the row BluetoothControllerTest
			// checks holds the printer chosen last.
			deviceAddress = new LinkAddressDbHelper(this, "FSXQ.db", null, 1).getAddressByClassId("-1");
		}
		// Only the first start creates the timer, so repeated starts do not stack polling tasks;
		// the first check runs at once, then every 5000 ms.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new OrderCheckTask(this), 0, 5000);
		}
		// START_STICKY lets Android recreate the killed service with a null intent, which the
		// database branch above handles.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer is still null when the service was created but never started.
		if (timer != null) {
			timer.cancel();
		}
		if (printer != null) {
			printer.disconnect();
		}
	}

	/**
	 * 获取新订单，失败时返回null
	 */
	String requestOrders() {
		// The request posts UserId and SecKey as a UTF-8 form, with 15000 ms limits on both
		// connecting and reading. Any status other than 200 falls through to the null return, as
		// does an IOException.
		try {
			HttpPost request = new HttpPost("http://www.shop.example/AjaxService/Interface_RemoteOrders");
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("UserId", Integer.toString(userId)));
			parameters.add(new BasicNameValuePair("SecKey", secKey));
			request.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));

			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);

			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(response.getEntity());
			}
		} catch (IOException e) {
			System.out.println("HttpPost orders:" + e.getMessage());
		}
		return null;
	}

	/**
	 * 打印每个订单
	 */
	void handleOrders(String reply) {
		try {
			// A missing or mistyped key throws JSONException, which stops the whole batch. Orders
			// before the bad one have already printed, and the rest are skipped.
			JSONObject jsonObj = (JSONObject) new JSONTokener(reply).nextValue();
			// Any Status other than "1" means there is nothing to print.
			if (!jsonObj.getString("Status").equals("1")) {
				return;
			}
			// One ReceiptPrinter is reused for every order. Each receipt is a header, one line per
			// item, then the amount line, whose last flag is true only when ChargeBack is 1.
			ReceiptPrinter receiptPrinter = new ReceiptPrinter();
			JSONArray orders = jsonObj.getJSONArray("Orders");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				receiptPrinter.printReceiptHeader(printer, storeName, order.getString("PayTime"),
						order.getString("PayMode"), order.getString("PayNo"));
				JSONArray items = order.getJSONArray("Items");
				for (int j = 0; j < items.length(); j++) {
					JSONObject item = items.getJSONObject(j);
					receiptPrinter.printItemLine(printer, item.getString("Name"), item.getDouble("Price"),
							item.getInt("Quantity"), item.getDouble("Total"));
				}
				receiptPrinter.printAmountLine(printer, order.getDouble("Total"), order.getString("Remark"),
						true, order.getInt("ChargeBack") == 1);
			}
		} catch (JSONException e) {
			System.out.println(e.toString());
		}
	}
}
