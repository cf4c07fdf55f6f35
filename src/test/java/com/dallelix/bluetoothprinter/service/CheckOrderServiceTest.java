/*
 * End-to-end tests of order printing. After login and choosing the printer, orders placed on
 * ShopServer must each print exactly once. The service must also come back after its broadcast and
 * after the system kills it.
 */
package com.dallelix.bluetoothprinter.service;

import static com.dallelix.bluetoothprinter.Steps.choosePrinter;
import static com.dallelix.bluetoothprinter.Steps.logInAsShop;
import static com.dallelix.bluetoothprinter.Steps.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Phone;
import stubs.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class CheckOrderServiceTest {
	@Rule
	public Phone phone = new Phone();

	@BeforeClass
	public static void server() throws Exception {
		ShopServer.shared();
	}

	@Before
	public void choosePrinterFirst() throws Exception {
		logInAsShop(phone);
		choosePrinter(phone);
	}

	@Test
	public void eachPlacedOrderPrintsAsOneReceipt() throws Exception {
		String first = order("微信支付", "0", "可乐,3.5,2", "Sandwich,12,1");
		String second = order("现金", "1", "Tea,2,1");
		// The second order is placed last, so seeing its pay number and its 2.00 total (Tea, 2 ×
		// 1) means both receipts have come out.
		assertTrue(phone.await("printer: " + second));
		assertTrue(phone.await("printer: 2.00\n"));
		String paper = phone.log.substring(phone.log.indexOf("printer: "));
		assertTrue(paper, paper.contains("[1B 61 01][1C 21 18]示例便利店\n"));
		assertTrue(paper, paper.contains(" 微信支付\nprinter: " + first + "\n"));
		assertTrue(paper, paper.contains("可乐           3.50    2    7.00\nprinter: Sandwich      12.00    1   12.00\n"));
		// 19.00 is 3.5 × 2 = 7.00 plus 12 × 1 = 12.00.
		assertTrue(paper, paper.contains("printer: 19.00\n"));
		// Waiting past one more 5 s poll checks that printed orders are not fetched and printed
		// again.
		phone.execute("wait 6");
		// Splitting with limit -1 gives one more piece than there are matches, hence length - 1.
		assertEquals(1, phone.log.toString().split("printer: " + first + "\n", -1).length - 1);
		assertEquals(1, phone.log.toString().split("printer: " + second + "\n", -1).length - 1);
	}

	@Test
	public void theServicesBroadcastStartsItAgainThroughTheReceiver() throws Exception {
		// The service is removed from Phone's map and destroyed, so only the broadcast can bring
		// it back.
		phone.services.remove(CheckOrderService.class.getName()).destroy();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.jone.broad"));
		phone.pump();
		assertTrue(phone.services.containsKey(CheckOrderService.class.getName()));
	}

	@Test
	public void aKilledServiceGoesOnForTheStoredUserAndPrinter() throws Exception {
		// kill restarts the service with a null intent, so it must reload the user and printer
		// from the database.
		phone.kill();
		String number = order("现金", "0", "Tea,2,1");
		assertTrue(phone.await("printer: " + number));
	}
}
