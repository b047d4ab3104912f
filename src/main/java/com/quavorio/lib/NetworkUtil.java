package com.quavorio.lib;

import android.util.Log;

import java.util.TreeSet;

/**
 * Numbers the clients of a multiplayer session. Each new client takes the lowest number that is
 * free; a removed client's number can be taken again.
 */
public class NetworkUtil {
	private static final String TAG = "NetworkUtil";

	private final TreeSet<Integer> m_bluetoothClients = new TreeSet<Integer>();

	public synchronized int addBluetoothClient() {
		int client = 0;
		while (m_bluetoothClients.contains(client))
			client++;
		m_bluetoothClients.add(client);

		Log.v(TAG, "addBluetoothClient(): " + client);

		return client;
	}

	public synchronized boolean removeBluetoothClient(int client) {
		if (!m_bluetoothClients.remove(client)) {
			Log.w(TAG, "removeBluetoothClient(): client " + client + " was not added!");
			return false;
		}

		Log.v(TAG, "removeBluetoothClient(): " + client);

		return true;
	}
}
