/*
 * Stand-in for the phone's Bluetooth radio (a shadow over Robolectric's ShadowBluetoothAdapter): its
 * devices come from stubs/devices.txt; discovery broadcasts DISCOVERY_STARTED, FOUND for each device and
 * DISCOVERY_FINISHED; enable and disable change the state and broadcast STATE_CHANGED.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class Radio extends ShadowBluetoothAdapter {
	/** address: {address, bonded|unbonded, printer|other, name}, in the file's order */
	static final Map<String, String[]> devices = Collections.synchronizedMap(new LinkedHashMap<>());

	public static void load(File file) throws IOException {
		devices.clear();
		Radio radio = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+", 5);
			if (f[0].equals("radio")) {
				radio.setState(f[1].equals("on") ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
			} else if (f[0].equals("device")) {
				devices.put(f[1], new String[] {f[1], f[2], f[3], f[4]});
			}
		}
	}

	@Implementation
	protected boolean enable() {
		super.enable();
		changed();
		return true;
	}

	@Implementation
	protected boolean disable() {
		super.disable();
		changed();
		return true;
	}

	@Implementation
	protected boolean startDiscovery() {
		if (!isEnabled()) {
			return false;
		}
		super.startDiscovery();
		send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		for (String address : devices.keySet().toArray(new String[0])) {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothDevice.EXTRA_NAME, device.getName()));
		}
		super.cancelDiscovery();
		send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		return true;
	}

	private void changed() {
		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, getState()));
	}

	private static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}
}
