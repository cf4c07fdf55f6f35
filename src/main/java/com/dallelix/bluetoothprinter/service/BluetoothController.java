/*
 * Keeps the Bluetooth scan results and session values for the device-selection screen and draws
 * them into two list views. scanDevices clears both lists and starts discovery.
 * BluetoothStateReceiver, registered by the constructor, fills the lists from found-device
 * broadcasts and calls both show methods when discovery ends. Each show method toggles its heading
 * views, rebuilds a name-only adapter, sizes the list to its rows and attaches a click listener:
 * unbonded rows start pairing, and bonded rows open printing and the order-check service. The
 * setters store the session values that PrintDeviceClickListener copies into intents.
 */
package com.dallelix.bluetoothprinter.service;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dallelix.bluetoothprinter.view.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 处理蓝牙连接的相关逻辑，比如搜索设备，显示已绑定的设备及未绑定的设备
 */
public class BluetoothController{

	Context context = null;
	Activity activity = null;
	/**
	 * getDefaultAdapter returns null on hardware without Bluetooth.
	 */
	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * The click listeners index these lists by row position, so their order must match the rows
	 * built by the show methods.
	 */
	ArrayList<BluetoothDevice> unbondedDevices = null;
	ArrayList<BluetoothDevice> bondedDevices = null;
	Button toggleButton = null;
	private Button refreshButton = null;
	// 未绑定的设备
	ListView unbondedListView = null;
	// 已绑定的设备
	ListView bondedListView = null;
	/**
	 * This stays 0 until setUserId is called.
	 */
	int userId = 0;
	String secKey = null;
	String storeName = null;
	String advert = null;
	/**
	 * This is null until the first bonded-device click; after that it is reused to stop and
	 * restart the service.
	 */
	Intent checkOrderIntent = null;
	String classId = null;
	
	/**
	 * This is registered in initViews() for found, discovery and adapter-state broadcasts, and
	 * unregistered by unregisterStateReceiver() when the activity is destroyed.
	 */
	private BroadcastReceiver stateReceiver = new BluetoothStateReceiver(this);
	
	/**
	 * initViews runs last because it needs the activity and both list views, and it registers the
	 * receiver, so each instance must later call unregisterStateReceiver.
	 */
	public BluetoothController(Context cx, ListView unbListView, ListView bListView, 
			Button toggle, Button refresh, Activity act){
		this.context = cx;
		this.unbondedListView = unbListView;
		this.bondedListView = bListView;
		unbondedDevices = new ArrayList<>();
		bondedDevices = new ArrayList<>();
		toggleButton = toggle;
		refreshButton = refresh;
		activity = act;
		initViews();
	}
	
	/*
	 * 按所有子项的高度重新设置列表的高度
	 */
	public static void fixListViewHeight(ListView listView) { 
        ListAdapter listAdapter = listView.getAdapter();  
        if (listAdapter == null) { 
            return;
        } 
        int totalHeight = 0; 
        for (int i = 0,len = listAdapter.getCount(); i < len; i++) { 
            View listItem = listAdapter.getView(i, null, listView); 
            // A 0 spec is MeasureSpec.UNSPECIFIED with size 0, so each row reports its natural
            // height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        } 
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // For example, three rows of 48 px with a 1 px divider give 144 + 1 × 2 = 146 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params); 
    } 
	
	// 刷新已绑定设备
	final void showBondedDevices(){
		ArrayList list = new ArrayList();
		int size = bondedDevices.size();
		if(size > 0){
			activity.findViewById(R.id.LVTName).setVisibility(View.VISIBLE);
			bondedListView.setVisibility(View.VISIBLE);
			activity.findViewById(R.id.ltvv1).setVisibility(View.VISIBLE);
		}
		else{
			activity.findViewById(R.id.LVTName).setVisibility(View.GONE);
			bondedListView.setVisibility(View.GONE);
			activity.findViewById(R.id.ltvv1).setVisibility(View.GONE);
		}
		System.out.println("已绑定设备数量："+size);
		for(int i=0;i<size;i++){
			HashMap map = new HashMap();
			BluetoothDevice d = bondedDevices.get(i);
			map.put("deviceName", d.getName());
			list.add(map);
		}
		String[] deviceNameField = new String[] { "deviceName" };
		int[] deviceNameValue = new int[] { R.id.device_name};
		SimpleAdapter adapter = new SimpleAdapter(context
				, list
				, R.layout.bonddevice_item
				, deviceNameField, deviceNameValue);
		bondedListView.setAdapter(adapter);
		fixListViewHeight(bondedListView);
		// The listener is set again on every refresh and reads bondedDevices at click time.
		bondedListView.setOnItemClickListener(new PrintDeviceClickListener(this));
	}

	// 刷新未绑定的设备
	final void showUnbondedDevices() {
		ArrayList list = new ArrayList();
		int size = unbondedDevices.size();
		if(size > 0){
			activity.findViewById(R.id.LVTUNName).setVisibility(View.VISIBLE);
			unbondedListView.setVisibility(View.VISIBLE);
			activity.findViewById(R.id.ltvv2).setVisibility(View.VISIBLE);
		}
		else{
			activity.findViewById(R.id.LVTUNName).setVisibility(View.GONE);
			unbondedListView.setVisibility(View.GONE);
			activity.findViewById(R.id.ltvv2).setVisibility(View.GONE);
		}
		System.out.println("未绑定设备数量："+size);
		for (int i = 0; i < size; i++) {
			HashMap map = new HashMap();
			BluetoothDevice d = unbondedDevices.get(i);
			map.put("deviceName", d.getName());
			list.add(map);
		}

		String[] deviceNameField = new String[] { "deviceName" };
		int[] deviceNameValue = new int[] { R.id.undevice_name};
		SimpleAdapter adapter = new SimpleAdapter(context
				, list
				, R.layout.unbonddevice_item
				, deviceNameField, deviceNameValue);
		unbondedListView.setAdapter(adapter);
		fixListViewHeight(unbondedListView);
		// Clicking a row here pairs that device and moves it into bondedDevices.
		unbondedListView.setOnItemClickListener(new PairDeviceClickListener(this));
	}

	// 初始化视图
	private void initViews() {
		IntentFilter stateFilter = new IntentFilter();
		stateFilter.addAction(BluetoothDevice.ACTION_FOUND);
		stateFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		stateFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		context.registerReceiver(stateReceiver, stateFilter);
		activity.findViewById(R.id.LVTName).setVisibility(View.GONE);
		activity.findViewById(R.id.LVTUNName).setVisibility(View.GONE);
		activity.findViewById(R.id.ltvv1).setVisibility(View.GONE);
		activity.findViewById(R.id.ltvv2).setVisibility(View.GONE);
		bondedListView.setVisibility(View.GONE);
		unbondedListView.setVisibility(View.GONE);
	}

	/**
	 * 注销蓝牙状态广播接收器
	 */
	public void unregisterStateReceiver(){
		// Calling this twice throws IllegalArgumentException, because the platform rejects
		// unregistering a receiver that is not registered.
		context.unregisterReceiver(stateReceiver);
	}

	/**
	 * 关闭蓝牙
	 */
	public void disableBluetooth(){
		// The receiver's STATE_CHANGED handling then relabels the toggle button and disables both
		// lists.
		bluetoothAdapter.disable();
	}

	/**
	 * 设置用户ID
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * 请求启动蓝牙
	 */
	public void requestEnableBluetooth(Activity activity){
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The activity's onActivityResult receives the user's answer under request code 1.
		activity.startActivityForResult(intent, 1);
	}

	/**
	 * 增加未绑定的设备
	 */
	public void addUnbondedDevice(BluetoothDevice device){
		System.out.println("未绑定设备名称："+device.getName());
		// BluetoothDevice.equals compares hardware addresses, so repeated found broadcasts for one
		// device add it only once.
		if (!unbondedDevices.contains(device)) {
			unbondedDevices.add(device);
		}
	}

    public void setSecKey(String secKey) {
		this.secKey = secKey;
    }

	/**
	 * 增加已绑定的设备
	 */
	public void addBondedDevice(BluetoothDevice device){
		System.out.println("已绑定设备名称："+device.getName());
		if (!bondedDevices.contains(device)) {
			bondedDevices.add(device);
		}
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	/**
	 * 判断蓝牙是否已打开
	 */
	public boolean isBluetoothEnabled(){
		return this.bluetoothAdapter.isEnabled();
	}

	/**
	 * 扫描蓝牙设备
	 */
	public void scanDevices(){
		// The bonded list is refilled only from found broadcasts, so a bonded device that is out
		// of range does not appear after a scan.
		bondedDevices.clear();
		unbondedDevices.clear();
		bluetoothAdapter.startDiscovery();
	}

	/**
	 * 设置广告
	 */
	public void setAdvert(String a){
		this.advert = a;
	}
	
	/**
	 * 设置所属分类
	 */
	public void setClassId(String n){
		this.classId = n;
	}
}
