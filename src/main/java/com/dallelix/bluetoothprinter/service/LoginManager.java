/*
 * Logs a user in to a remote HTTP endpoint and keeps the session values the server returns. login
 * reads the two text fields, hashes the password and signs the username, the hash and a timestamp.
 * It POSTs these as form data and returns the raw body or an error text. The caller passes that
 * text to parseLoginResponse, which fills the session fields on status "1" and otherwise maps the
 * status to a message. getSessionValue reads those fields, so it needs a successful parse first.
 */
package com.dallelix.bluetoothprinter.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.StrictMode;
import android.widget.EditText;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginManager {
	private EditText usernameField = null;
	private EditText passwordField = null;
	/**
	 * These five fields stay null until parseLoginResponse sees status "1"; before that,
	 * getSessionValue throws for their names.
	 */
	private String secKey = null;
	private String storeName = null;
	private String advert = null;
	private String userId = null;
	private String classType = null;
	private Context context = null;

	String loginResult = "";
	String errorMessage = "";
	private ProgressDialog progressDialog = null;
	String lastRequest = "";
	private boolean busy = false;

	public LoginManager(EditText usernameField, EditText passwordField, Context context) {
		this.usernameField = usernameField;
		this.passwordField = passwordField;
		this.context = context;
	}

	private String sendLoginRequest()

	{
		String result = "";

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		// permitAll lifts this thread's StrictMode checks, so the blocking HTTP call below is not
		// rejected when it runs on a thread with a network policy.
		StrictMode.setThreadPolicy(policy);

		// The password's hex digest, not the plain text, is both sent and used in the signature.
		String szPassword = digestHex(passwordField.getText().toString());
		try {

			HttpPost request = new HttpPost("http://www.shop.example/AjaxService/Interface_RemoteLogin");
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();

			parameters.add(new BasicNameValuePair("UserName",
					usernameField.getText().toString()));
			parameters.add(new BasicNameValuePair("UserPass", szPassword));

			SimpleDateFormat dateFormatter = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			Date now = new Date();
			// yyyyMMddHHmmss gives 14 digits with no separators, taken from the device's local
			// clock; parseLoginResponse's status -2 message asks the user to adjust the system
			// time.
			String szReqTime = dateFormatter.format(now);

			parameters.add(new BasicNameValuePair("ReqTime", szReqTime));

			// The signature is the digest of username, password digest and ReqTime joined with no
			// separators; the server must join them in the same order.
			String szSigkey = digestHex(usernameField.getText().toString()
					+ szPassword + szReqTime);
			parameters.add(new BasicNameValuePair("SignKey", szSigkey));

			request.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));

			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Connect and read are each capped at 15 s; a timeout surfaces as an IOException,
			// whose message becomes the result.
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);

			HttpResponse response = httpClient.execute(request);
			System.out.println("HttpPost LJ4:"
					+ "http://www.shop.example/AjaxService/Interface_RemoteLogin");

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity());

			} else {
				// This text is not a JSON object, so parseLoginResponse returns an empty string
				// for it.
				result = "Error Response" + response.getStatusLine().toString();

			}

			System.out.println("HttpPost LJ5:"
					+ "http://www.shop.example/AjaxService/Interface_RemoteLogin");

		} catch (ClientProtocolException e) {
			System.out.println("HttpPost LJe:"
					+ "http://www.shop.example/AjaxService/Interface_RemoteLogin");
			result = e.getMessage().toString();

		} catch (UnsupportedEncodingException e) {
			System.out.println("HttpPost LJe2:"
					+ "http://www.shop.example/AjaxService/Interface_RemoteLogin");
			result = e.getMessage().toString();
		} catch (IOException e) {
			System.out.println("HttpPost LJe3:" + e.getMessage().toString());
			result = e.getMessage().toString();
		}
		return result;
	}

	/**
	 * Hashes the UTF-8 bytes with MD5 and writes each of the 16 bytes as two lowercase hex digits,
	 * giving 32 characters. For example, 0x0A becomes "0a", padded by the length check, and 0xAB
	 * becomes "ab". If MD5 or UTF-8 is unavailable, it returns "".
	 */
	private String digestHex(String u_Pwd) {
		MessageDigest instance;
		String key = "";
		try {
			instance = MessageDigest
					.getInstance("MD5");

			instance.update(u_Pwd.getBytes("UTF-8"));
			byte[] digest = instance.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				if (Integer.toHexString(0xFF & digest[i]).length() == 1)
					hexString.append("0").append(
							Integer.toHexString(0xFF & digest[i]));
				else
					hexString.append(Integer.toHexString(0xFF & digest[i]));
			}
			key = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return key;
	}

	/**
	 * Blocks the caller until the request finishes or times out; the body comes back unparsed.
	 */
	public String login() {

		return sendLoginRequest();

	}

	/**
	 * An unknown field name returns the four-letter text "null", not a null reference.
	 */
	public String getSessionValue(String sFieldName) {
		if (sFieldName.equals("UserId"))
			return userId.toString();
		else if (sFieldName.equals("SecKey"))
			return secKey.toString();
		else if (sFieldName.equals("StoreName"))
			return storeName.toString();
		else if (sFieldName.equals("Advert"))
			return advert.toString();
		else if (sFieldName.equals("Class_ID"))
			return classType.toString();
		else
			return "null";
	}

	public String parseLoginResponse(String loginResult) {
		String strResp = "";
		try {
			JSONTokener jsonTokener = new JSONTokener(loginResult);

			// A top-level value that is not an object throws ClassCastException, which is caught,
			// so the result is "".
			JSONObject jsonObj = (JSONObject) jsonTokener.nextValue();

			// A missing Status key throws JSONException, which is caught, so the result is "" and
			// no session field changes.
			String strStatus = jsonObj.getString("Status");

			System.out.println("Status:" + strStatus);
			if (strStatus.equals("1")) {
				// If a later key is missing, getString throws after the earlier fields are already
				// assigned, and the method still returns "".
				userId = jsonObj.getString("UserId");
				secKey = jsonObj.getString("SecKey");
				storeName = jsonObj.getString("StoreName");
				advert = jsonObj.getString("Advert");

				String szUserType = jsonObj.getString("Class_ID");
				classType = "Default";

				// Class_ID is a semicolon-separated list; classType becomes "Hotel" if any entry
				// is exactly "98". For example, "12;98" gives Hotel, but "12; 98" gives Default
				// because " 98" does not match.
				String[] sArray = szUserType.split(";");

				for (int i = 0; i < sArray.length; i++) {
					System.out.println("USER TYPE No:" + sArray[i]);
					if (sArray[i].equals("98")) {
						classType = "Hotel";
						break;
					}
				}

				System.out.println("USER TYPE:" + classType);
				strResp = "登录成功";

			
			} else if (strStatus.equals("-1")) {
				// Status -1, -7 and any unlisted code return the code itself, so only the fixed
				// success text tells the caller the login worked.
				strResp = strStatus;
			} else if (strStatus.equals("-2")) {
				strResp = "请调整系统时间！";
			} else if (strStatus.equals("-3")) {
				strResp = "请求时间格式不正确！";
			} else if (strStatus.equals("-4")) {
				strResp = "用户名或密码错误、或用户名已被停用、或者登录用户不是店铺打印终端用户！";
			} else if (strStatus.equals("-6")) {
				strResp = "登录用户对应的店铺不存在！";
			} else if (strStatus.equals("-7")) {
				strResp = strStatus;
			} else
				strResp = strStatus + "";

		} catch (JSONException | ClassCastException e) {
			System.out.println(e.toString());
			
		}
		return strResp;
	}

}
