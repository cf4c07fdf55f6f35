/*
 * Unit tests of LoginManager.parseLoginResponse on a manager built from nulls. Clock statuses map
 * to messages, other failure statuses come back as they are, and a non-JSON reply gives "". On
 * success the session keeps the reply's values, and Class_ID becomes Hotel when its ";"-separated
 * list holds 98, otherwise Default.
 */
package com.dallelix.bluetoothprinter.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
	final LoginManager manager = new LoginManager(null, null, null);

	@Test
	public void clockStatusesHaveTheirMessages() {
		assertEquals("请调整系统时间！", manager.parseLoginResponse("{\"Status\":\"-2\"}"));
		assertEquals("请求时间格式不正确！", manager.parseLoginResponse("{\"Status\":\"-3\"}"));
	}

	@Test
	public void errorRepliesAndUnnamedStatusesAreNotSuccess() {
		assertEquals("", manager.parseLoginResponse("Error ResponseHTTP/1.1 502 Bad Gateway"));
		assertEquals("-1", manager.parseLoginResponse("{\"Status\":\"-1\"}"));
		assertEquals("-7", manager.parseLoginResponse("{\"Status\":\"-7\"}"));
	}

	@Test
	public void successKeepsTheSessionAndTellsAHotelByClass98() {
		String reply = "{\"Status\":\"1\",\"UserId\":2,\"SecKey\":\"k\",\"StoreName\":\"s\",\"Advert\":\"a\",\"Class_ID\":\"12;98\"}";
		assertEquals("登录成功", manager.parseLoginResponse(reply));
		assertEquals("2", manager.getSessionValue("UserId"));
		assertEquals("Hotel", manager.getSessionValue("Class_ID"));
		manager.parseLoginResponse(reply.replace("12;98", "12;35"));
		assertEquals("Default", manager.getSessionValue("Class_ID"));
	}
}
