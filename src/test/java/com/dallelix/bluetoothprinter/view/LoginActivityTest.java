/*
 * Tests the login page through Phone: the screens at launch, and the update check against the
 * packages ShopServer offers. Also covered are the signature check before an install, the input
 * checks, the server's refusals and what is stored after login.
 */
package com.dallelix.bluetoothprinter.view;

import static com.dallelix.bluetoothprinter.Steps.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.dallelix.bluetoothprinter.service.UserDatabaseHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Package file names carry the version name and code: here 1.0.1 and code 2, which the update
	 * message quotes.
	 */
	static final String NEWER = "com.dallelix.bluetoothprinter.view_1.0.1_2.apk";

	@Rule
	public Phone phone = new Phone();

	@BeforeClass
	public static void server() throws Exception {
		ShopServer.shared();
	}

	@Test
	public void startOpensLoginOverTheTitledBluetoothScreen() {
		// The first started activity is the titled Bluetooth screen, and login is shown over it.
		assertEquals("示例商圈蓝牙打印V1.0", phone.activities.get(0).get().getTitle().toString());
		assertTrue(phone.top() instanceof LoginActivity);
	}

	@Test
	public void versionCheckOffersTheNewerPackage() throws Exception {
		assertTrue(phone.await("软件更新"));
		assertTrue(phone.log.toString().contains("当前版本：1.0 Code:1,发现版本：1.0.1 Code:2,是否更新"));
	}

	@Test
	public void versionCheckIgnoresTheInstalledPackage() throws Exception {
		File folder = Files.createTempDirectory("updates").toFile();
		new File(folder, "com.dallelix.bluetoothprinter.view_1.0_1.apk").createNewFile();
		ShopServer server = ShopServer.shared();
		File before = server.packages;
		// The server is pointed at a folder holding only a package with the installed version 1.0,
		// code 1, so no update may be found. The folder is restored in finally because all tests
		// share the server.
		server.packages = folder;
		try {
			assertFalse(((LoginActivity) phone.top()).checkNewVersion());
		} finally {
			server.packages = before;
		}
	}

	@Test
	public void updateHandsThePackageSignedLikeTheAppToTheInstaller() throws Exception {
		assertTrue(phone.await("软件更新"));
		phone.execute("dialog yes");
		// Accepting the update must hand the file to the installer, which Phone logs with the
		// package name and version read from the file.
		assertTrue(phone.await("installer: "));
		assertTrue(phone.log.toString().contains(NEWER + " (com.dallelix.bluetoothprinter.view 1.0.1)"));
	}

	@Test
	public void updateRefusesAPackageSignedOtherwise() throws Exception {
		LoginActivity login = (LoginActivity) phone.top();
		// Setting the file name and copying a differently signed package into external storage
		// skips the dialog and the download.
		login.newFileName = NEWER;
		Files.copy(new File("target/phone/other", NEWER).toPath(),
				new File(Environment.getExternalStorageDirectory(), NEWER).toPath(), StandardCopyOption.REPLACE_EXISTING);
		login.installApk();
		assertTrue(phone.await("toast: 安装包签名与当前软件不一致，已取消安装"));
		assertFalse(phone.log.toString().contains("installer:"));
	}

	@Test
	public void notNowJustClosesTheUpdateDialog() throws Exception {
		assertTrue(phone.await("软件更新"));
		phone.execute("dialog no");
		assertTrue(phone.log.toString().endsWith("dialog closed\n"));
		assertTrue(phone.top() instanceof LoginActivity);
	}

	@Test
	public void loginChecksTheNameFirstThenThePasswordLength() throws Exception {
		// The name is checked first: with an empty name, the 4-character password is not reported.
		// Once a name is typed, 4 characters fail the 5-character minimum.
		phone.execute("type PasswordET 1234");
		phone.execute("tap login_button");
		assertTrue(phone.log.toString().endsWith("toast: 用户名不能为空，请输入用户名!\n"));
		phone.execute("type UserNameET shop01");
		phone.execute("tap login_button");
		assertTrue(phone.log.toString().endsWith("toast: 密码不能小于5位，请输入密码!\n"));
	}

	@Test
	public void loginShowsTheServersRefusals() throws Exception {
		logIn(phone, "shop01", "wrong-password");
		assertTrue(phone.await("toast: 用户名或密码错误、或用户名已被停用、或者登录用户不是店铺打印终端用户！"));
		logIn(phone, "orphan", "123456");
		assertTrue(phone.await("toast: 登录用户对应的店铺不存在！"));
		assertTrue(phone.top() instanceof LoginActivity);
	}

	@Test
	public void loginWithoutTheServerAsksToCheckTheNetwork() throws Exception {
		// The server is restarted in finally so later tests can reach it.
		ShopServer.shared().stop();
		try {
			logIn(phone, "shop01", "123456");
			assertTrue(phone.await("toast: 请查看网络是否正常！"));
		} finally {
			ShopServer.shared();
		}
	}

	@Test
	public void loginShowsTheUserAndStoreOnTheBluetoothScreen() throws Exception {
		logIn(phone, "shop01", "123456");
		assertTrue(phone.await("activity: BluetoothActivity"));
		assertEquals("用户名: shop01", ((TextView) phone.view("VJG01")).getText().toString());
		assertEquals("店铺名: 示例便利店", ((TextView) phone.view("VJG01_2")).getText().toString());
	}

	@Test
	public void theNextLoginScreenFillsInTheLastUser() throws Exception {
		// Two users log in one after the other, and each returns and relaunches. The login screen
		// must then show the user from the last login.
		for (String[] user : new String[][] {{"shop01", "123456"}, {"hotel01", "654321"}}) {
			phone.log.setLength(0);
			logIn(phone, user[0], user[1]);
			assertTrue(phone.await("activity: BluetoothActivity"));
			phone.execute("tap return_Bluetooth_btn");
			phone.launch();
		}
		assertEquals("hotel01", ((EditText) phone.view("UserNameET")).getText().toString());
		UserDatabaseHelper users = new UserDatabaseHelper(phone.top(), "FSXQ.db", null, 1);
		users.openDatabase();
		Cursor stored = users.database.rawQuery("select PassWord from UserS", null);
		// No stored password may contain either plain-text password.
		while (stored.moveToNext()) {
			assertFalse(stored.getString(0).contains("123456") || stored.getString(0).contains("654321"));
		}
		stored.close();
	}

	@Test
	public void backTwiceLeavesTheApp() throws Exception {
		// The first back only shows a toast; the second closes the app.
		phone.execute("back");
		assertTrue(phone.log.toString().endsWith("toast: 再按一下返回键退出！\n"));
		phone.execute("back");
		assertTrue(phone.closed);
	}
}
