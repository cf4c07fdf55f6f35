package com.dallelix.bluetoothprinter;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.Phone;
import stubs.ShopServer;

/** What the user does on the way to a job, through the phone stand-in. */
public class Steps {
	public static void logIn(Phone phone, String name, String password) throws Exception {
		phone.execute("type UserNameET " + name);
		phone.execute("type PasswordET " + password);
		phone.execute("tap login_button");
	}

	public static void logInAsShop(Phone phone) throws Exception {
		logIn(phone, "shop01", "123456");
		assertTrue(phone.await("activity: BluetoothActivity"));
	}

	public static void choosePrinter(Phone phone) throws Exception {
		phone.execute("tap searchDevices");
		phone.execute("row bondDevices 0");
	}

	/** Places an order for store 1; items are "name,price,quantity". Returns its pay number. */
	public static String order(String payMode, String chargeBack, String... items) throws Exception {
		Map<String, List<String>> form = new HashMap<>();
		form.put("Store", List.of("1"));
		form.put("PayMode", List.of(payMode));
		form.put("Remark", List.of(""));
		form.put("ChargeBack", List.of(chargeBack));
		form.put("Item", new ArrayList<>(List.of(items)));
		String reply = ShopServer.shared().placeOrder(form);
		return reply.replaceAll(".*\"PayNo\":\"(\\d+)\".*", "$1");
	}
}
