/*
 * Wraps Bluetooth adapter queries, socket closing and gamepad detection in helpers that return
 * null or false instead of throwing. The adapter is cached in a static field shared by all
 * instances, and every method reaches it through getBluetoothAdapter.
 */
package com.quavorio.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;
import android.view.InputDevice;

import java.io.IOException;

public class BluetoothBase {
	public static final byte DISCOVERY_BT_ID = 100;
	public static final byte USERNAME_BT_ID = 117;
	public static final byte DATA_BT_ID = 99;
	public static final byte INVALID_BT_ID = 32;
	public static final int USER_NAME_MAX_LEN = 15;

	private static final String TAG = "BluetoothBase";
	/**
	 * Stays null until first requested; on a device without an adapter it stays null and the
	 * lookup repeats on each call.
	 */
	private static BluetoothAdapter s_bluetoothAdapter = null;

	public static BluetoothAdapter getBluetoothAdapter() {
		if (s_bluetoothAdapter == null) {
			Log.v(TAG, "BluetoothAdapter.getDefaultAdapter()");
			s_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		return s_bluetoothAdapter;
	}

	public boolean getBluetoothEnabled() {
		// Reports disabled if there is no adapter, if it is off, or if the DeviceUtil check
		// returns true, whatever the adapter state.
		return ((getBluetoothAdapter() != null) && getBluetoothAdapter().isEnabled() && !DeviceUtil.isAmazonFireTV());
	}

	public String getBluetoothName() {
		if (getBluetoothAdapter() == null) {
			return null;
		} else {
			String name = null;
			// Failures are only logged, so callers get null both when there is no adapter and when
			// the query throws.
			try {
				name = getBluetoothAdapter().getName();
			}
			catch (NullPointerException e) {
				Log.i(TAG, "NullPointerException while querying bluetooth name!");
			}
			catch (Exception e) {
				Log.i(TAG, "Exception while querying bluetooth name!");
			}
			return name;
		}
	}

	public String getModelName() {
		return Build.MODEL;
	}

	public boolean closeSocket(BluetoothSocket s) {
		// Stays false for a null socket or for any exception from close.
		boolean socketClosed = false;
		if (s != null) {
			try {
				s.close();
				socketClosed = true;
			}
			catch (IOException e) {
				Log.w(TAG, "IOException while closing bluetooth socket!");
			}
			catch (NullPointerException e) {
				Log.w(TAG, "NullPointerException while closing bluetooth socket!");
			}
			catch (Exception e) {
				Log.w(TAG, "Exception while closing bluetooth socket!");
			}
		}

		return socketClosed;
	}

	/**
	 * With bStartsWith true, gamepadName is matched as a name prefix, otherwise as the exact device
	 * name.
	 */
	private boolean gamepadConnected(String gamepadName, boolean bStartsWith) {
		// Returns on the first device matching both the source mask and the name; with no devices
		// the result is false.
		int[] inputDevices = InputDevice.getDeviceIds();

		for (int i = 0; i < inputDevices.length; i++) {
			InputDevice device = InputDevice.getDevice(inputDevices[i]);

			// Any single bit of the mask set in sources passes the test; all of them are not
			// required.
			int sources = device.getSources();

			// joystick and gamepad source bits
			if (((sources & 0x1000410) != 0)
					&& ((bStartsWith && device.getName().startsWith(gamepadName)) || (!bStartsWith && device.getName().equals(gamepadName)))) {
				Log.d(TAG, "Gamepad '" + gamepadName + "' detected");
				return true;
			}
		}
		return false;
	}

	public boolean samsungGamepadConnected() {
		// Exact match, so a name that only begins with this string does not count.
		return gamepadConnected("Samsung Game Pad EI-GP20", false);
	}

	public boolean madCatzGamepadConnected() {
		// Prefix match: any device name starting with this string counts.
		return gamepadConnected("Mad Catz", true);
	}

	/**
	 * Yields a label like 'name', MAC: address, dropping the quoted part when getName returns
	 * null.
	 */
	public static String getDevId(BluetoothDevice dev) {
		StringBuilder sb = new StringBuilder();

		if (dev.getName() != null) {
			sb.append("'").append(dev.getName()).append("', ");
		}

		sb.append("MAC: ").append(dev.getAddress());

		return sb.toString();
	}
}
