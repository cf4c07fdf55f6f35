/*
 * Tests BluetoothPrinter and ReceiptPrinter against the printer simulated in stubs. Each test
 * starts from a reloaded device list, an empty paper queue and a connected printer at the GP58
 * address.
 */
package com.dallelix.bluetoothprinter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Printer;
import stubs.Radio;

@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinterTest {
	static final String GP58 = "00:11:22:33:44:55";
	BluetoothPrinter printer;

	@Before
	public void connect() throws Exception {
		Radio.load(new File("stubs/devices.txt"));
		Printer.paper.clear();
		printer = new BluetoothPrinter(GP58);
		assertTrue(printer.connect());
	}

	@After
	public void disconnect() {
		printer.disconnect();
	}

	@Test
	public void itemLinesKeepTheirColumnsForShortAndLongNames() throws Exception {
		ReceiptPrinter receipt = new ReceiptPrinter();
		receipt.printItemLine(printer, "可乐", 3.5, 2, 7);
		receipt.printItemLine(printer, "Sandwich", 12, 1, 12);
		receipt.printItemLine(printer, "超长名字的商品名称", 1, 10, 10);
		receipt.printItemLine(printer, "Extra large pizza", 88, 1, 88);
		List<String> lines = new ArrayList<>();
		// Printed lines arrive asynchronously, so the queue is polled every 50 ms, up to 100
		// times, until six lines are in.
		for (int i = 0; i < 100 && lines.size() < 6; i++) {
			String line = Printer.paper.poll();
			if (line == null) {
				Thread.sleep(50);
			} else {
				lines.add(line.substring("printer: ".length()));
			}
		}
		// A name too wide for its column gets a line of its own, followed by a line with the
		// numbers and a blank name column.
		assertEquals(List.of("可乐           3.50    2    7.00", "Sandwich      12.00    1   12.00", "超长名字的商品名称",
				"               1.00   10   10.00", "Extra large pizza", "              88.00    1   88.00"), lines);
		for (int i : new int[] {0, 1, 3, 5}) {
			// Column lines must be exactly 32 GBK bytes. For example, 可乐 is 4 bytes, plus 11
			// spaces, "3.50", "    2" and "    7.00" (4 + 11 + 4 + 5 + 8 = 32).
			assertEquals(32, lines.get(i).getBytes(Charset.forName("GBK")).length);
		}
	}

	@Test
	public void onlyAGP58PassesTheModelCheck() {
		assertTrue(printer.checkPrinterModel());
		BluetoothPrinter headset = new BluetoothPrinter("12:34:56:78:9A:BC");
		// A device at another address neither connects nor passes the model check.
		assertFalse(headset.connect());
		assertFalse(headset.checkPrinterModel());
	}

	@Test
	public void aReplyLongerThanTheBufferIsReadInPart() throws Exception {
		// Eighteen bytes, one three-byte sequence sent six times, so the reply is longer than the
		// read buffer. The model check afterwards must still read a full answer.
		printer.printText(new String(new byte[] {0x1D, 0x49, 0x43, 0x1D, 0x49, 0x43, 0x1D, 0x49, 0x43, 0x1D, 0x49, 0x43,
				0x1D, 0x49, 0x43, 0x1D, 0x49, 0x43}));
		Thread.sleep(200);
		assertTrue(printer.checkPrinterModel());
	}

	@Test
	public void orderCheckReconnectsAPrinterThatFailsTheModelCheck() {
		CheckOrderService service = Robolectric.buildService(CheckOrderService.class).create().get();
		service.deviceAddress = GP58;
		service.secKey = "none";
		BluetoothPrinter unconnected = new BluetoothPrinter(GP58);
		service.printer = unconnected;
		// The task must drop a printer that fails the model check and leave a new, connected one
		// in the service.
		new OrderCheckTask(service).run();
		assertNotSame(unconnected, service.printer);
		assertTrue(service.connected);
		assertTrue(service.printer.checkPrinterModel());
		service.printer.disconnect();
	}
}
