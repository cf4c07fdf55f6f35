/*
 * Robolectric tests that drive the Bluetooth page through the Phone rule. Each test starts from a
 * shop login, then taps views by id and checks the logged screen, the adapter state and the
 * running services. The devices and addresses asserted come from the list Phone loads from
 * stubs/devices.txt. ShopServer is started once per class so the login can reach it.
 */
package com.dallelix.bluetoothprinter.service;

import static com.dallelix.bluetoothprinter.Steps.choosePrinter;
import static com.dallelix.bluetoothprinter.Steps.logInAsShop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.dallelix.bluetoothprinter.view.BluetoothActivity;
import com.dallelix.bluetoothprinter.view.PrintDataActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubs.Phone;
import stubs.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest {
	/**
	 * The rule launches the app before each test and destroys its services after it.
	 */
	@Rule
	public Phone phone = new Phone();

	@BeforeClass
	public static void server() throws Exception {
		// Called only for its effect of getting the shared server running before any login.
		ShopServer.shared();
	}

	@Before
	public void logInFirst() throws Exception {
		logInAsShop(phone);
	}

	@Test
	public void toggleTurnsBluetoothOffAndOnAgain() throws Exception {
		Button toggle = (Button) phone.view("openBluetooth_tb");
		// Login leaves Bluetooth on, so the toggle starts with the switch-off label. Each tap
		// flips both the adapter and the label, and the bonded list is disabled while the adapter
		// is off.
		assertEquals("关闭蓝牙", toggle.getText().toString());
		phone.execute("tap openBluetooth_tb");
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals("打开蓝牙", toggle.getText().toString());
		assertFalse(phone.view("bondDevices").isEnabled());
		// Switching on goes through the enable request, which Phone grants at once.
		phone.execute("tap openBluetooth_tb");
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals("关闭蓝牙", toggle.getText().toString());
		assertTrue(phone.view("unbondDevices").isEnabled());
	}

	@Test
	public void searchListsBondedAndUnbondedDevices() throws Exception {
		phone.execute("tap searchDevices");
		// A progress dialog must appear while the scan runs.
		assertTrue(phone.log.toString().contains("dialog: text message: 请稍等，搜索蓝牙设备中..."));
		String screen = phone.screen();
		// The screen text must show the bonded rows, then the unbonded header, then the unbonded
		// rows, in that order.
		assertTrue(screen.contains(" row bondDevices 0: GP58打印机\n text LVTUNName: 未绑定设备\n"
				+ " row unbondDevices 0: GP58前台\n row unbondDevices 1: 蓝牙耳机\n"));
		// The layout heights must be set explicitly: positive for the bonded list (one row), and
		// larger for the unbonded list (two rows).
		int bonded = phone.view("bondDevices").getLayoutParams().height;
		assertTrue(bonded > 0 && phone.view("unbondDevices").getLayoutParams().height > bonded);
	}

	@Test
	public void aScanThatEndsWithoutItsStartStillShowsTheLists() throws Exception {
		BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// A found device and a discovery-finished broadcast arrive with no scan started. The lists
		// must still be filled.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		phone.pump();
		assertTrue(phone.screen().contains(" row bondDevices 0: GP58打印机\n"));
	}

	@Test
	public void tappingAnUnbondedDevicePairsIt() throws Exception {
		phone.execute("tap searchDevices");
		phone.execute("row unbondDevices 0");
		// Pairing moves the device from the unbonded list to the end of the bonded list and marks
		// it bonded.
		assertTrue(phone.screen().contains(" row bondDevices 1: GP58前台\n text LVTUNName: 未绑定设备\n row unbondDevices 0: 蓝牙耳机\n"));
		assertEquals(BluetoothDevice.BOND_BONDED,
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB").getBondState());
	}

	@Test
	public void refusedPairingShowsItsToast() throws Exception {
		phone.execute("tap searchDevices");
		ShadowBluetoothDevice device = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"));
		// A SecurityException from pairing must show the failure toast and leave the device in the
		// unbonded list.
		device.setShouldThrowSecurityExceptions(true);
		phone.execute("row unbondDevices 0");
		assertTrue(phone.log.toString().endsWith("toast: 配对失败！\n"));
		assertTrue(phone.screen().contains(" row unbondDevices 0: GP58前台\n"));
	}

	@Test
	public void choosingABondedPrinterOpensThePrinterPageAndStartsTheService() throws Exception {
		choosePrinter(phone);
		assertTrue(phone.top() instanceof PrintDataActivity);
		assertEquals("已与[GP58打印机]设备连接成功，请放心下单", ((TextView) phone.view("TXmsg_succ")).getText().toString());
		// The chosen printer's address is stored under class id "-1", where CheckOrderService
		// finds it after a restart.
		assertEquals("00:11:22:33:44:55", new LinkAddressDbHelper(phone.top(), "FSXQ.db", null, 1).getAddressByClassId("-1"));
		assertTrue(phone.services.containsKey(CheckOrderService.class.getName()));
	}

	@Test
	public void returnOnThePrinterPageGoesBackWhilePrintingGoesOn() throws Exception {
		choosePrinter(phone);
		// Going back from the printer page must leave the order service running.
		phone.execute("tap ReturnButton3");
		assertTrue(phone.top() instanceof BluetoothActivity);
		assertTrue(phone.services.containsKey(CheckOrderService.class.getName()));
	}

	@Test
	public void returnOnTheBluetoothScreenClosesTheApp() throws Exception {
		phone.execute("tap return_Bluetooth_btn");
		assertTrue(phone.closed);
	}
}
