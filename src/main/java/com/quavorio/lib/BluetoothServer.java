/*
 * Runs a Bluetooth RFCOMM server that accepts connections, answers discovery requests with the
 * username and hands data clients numbered slots. Callers call init, then startAccepting, then
 * update on each tick. Every second, update retries until Bluetooth is enabled, permitted and
 * discoverable, then starts the accept thread. The accept thread only queues new sockets as
 * pending clients. Every 0.1 s, update polls each pending client for one ID byte: a discovery byte
 * gets a username reply, and a data byte moves the socket into the slot array used by send and
 * receive. The static semaphore orders access to the pending list and slots between the two
 * threads.
 */
package com.quavorio.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quavorio.fs18.FS18Activity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * Also a BroadcastReceiver, so it can be registered for adapter scan-mode broadcasts, which
 * onReceive only logs.
 */
public class BluetoothServer extends BroadcastReceiver {
	private final static float CLIENT_CHECK_INTERVAL = 0.1f; // in seconds
	private final static float START_ACCEPT_INTERVAL = 1.0f; // in seconds
	private final static String TAG = "BluetoothServer";

	/**
	 * Static and fair, with one permit, so it is shared by every instance; the accept thread holds
	 * it while adding a pending client, and the other paths hold it while reading or changing
	 * client state.
	 */
	private static final Semaphore m_acceptThreadSemaphore = new Semaphore(1, true);

	/**
	 * Per-client record; the constructor takes the remote device from the socket and opens the
	 * input stream once, leaving it null if that fails, and starts the state at Unknown.
	 */
	private class BluetoothClientInfo {
		BluetoothClientInfo(BluetoothSocket toSet) {
			m_socket = toSet;
			m_device = m_socket.getRemoteDevice();
			m_state = ConnectionState.Unknown;

			m_inputStream = null;
			try {
				m_inputStream = m_socket.getInputStream();
			} catch (IOException e) {
				Log.i(TAG, "BluetoothClientInfo(): IOException while getting m_inputStream, msg: " + e.getMessage());
			}
		}

		public BluetoothSocket m_socket;
		public BluetoothDevice m_device;
		public ConnectionState m_state;
		public InputStream m_inputStream;
	}

	/**
	 * A Thread can be started only once, so startAcceptThread builds a new AcceptThread for each
	 * start; init must succeed before start, or run exits at once because m_acceptSocket is null.
	 */
	private class AcceptThread extends Thread {
		public AcceptThread() {
			setPriority(Thread.NORM_PRIORITY);
			setName("BtAcceptThread");
		}

		/**
		 * Returns true only when it created the server socket itself; it returns false if the
		 * socket already exists or creation failed (an IOException or a null result).
		 */
		private boolean init() {
			if (m_acceptSocket == null) {
				BluetoothServerSocket acceptSocketToSet = null;

				try {
					// Registers an RFCOMM service record named by the package name (m_appId) under
					// the UUID derived in BluetoothServer.init, so init must have run first.
					acceptSocketToSet = m_adapter.listenUsingRfcommWithServiceRecord(m_appId, m_uuid);
				} catch (IOException ioex) {
					Log.w(TAG, "IOException while creating bluetooth server socket!");
				}

				if (acceptSocketToSet == null)
					return false;

				m_acceptSocket = acceptSocketToSet;

				Log.i(TAG, "AcceptThread.init(): accepting socket successfully created");

				return true;
			} else {
				Log.w(TAG, "AcceptThread.init(): accepting socket was already there!");

				return false;
			}
		}

		@Override
		public void run() {
			Log.d(TAG, "Accept thread started");

			BluetoothSocket socket = null;

			while (true) {
				// take a local copy, cancel() may clear the field from another thread
				BluetoothServerSocket acceptSocket = m_acceptSocket;

				if (acceptSocket == null)
					break;

				try {
					// Blocks until a client connects; closing the server socket from cancel makes
					// it throw, which ends the loop below.
					socket = acceptSocket.accept();

					if (socket != null) {
						Log.d(TAG, "Accepted client: " + socket.getRemoteDevice().getName());

						// Waits for at most 100 ms of interrupted attempts; if the semaphore is
						// not obtained, the accepted socket is not added to the pending list.
						if (takeAcceptSemaphore(100))
							try {
								addPendingClient(socket);
							} finally {
								giveAcceptSemaphore();
							}
						else
							Log.w(TAG, "InterruptedException while acquiring semaphore to call addPendingClient()!");
					} else {
						break;
					}
				} catch (IOException e) {
					break;
				}
			}

			// if we've reached here then something has gone wrong so cancel the connection.
			cancel();

			Log.d(TAG, "Accept thread terminated");
		}

		// call this to cancel the thread and exit.
		public void cancel() {
			// The field is cleared before the socket is closed, so once run gets past the blocked
			// accept it reads null and leaves its loop; a second cancel finds null and does
			// nothing.
			if (m_acceptSocket != null) {
				Log.d(TAG, "AcceptThread.cancel()");

				BluetoothServerSocket serverSocketToClose = m_acceptSocket;
				m_acceptSocket = null;

				if (!closeServerSocket(serverSocketToClose))
					Log.w(TAG, "Error while closing accepting socket!");
			}
		}

		private BluetoothServerSocket m_acceptSocket = null;
	}

	enum ServerState {
		Init, StartAccepting, Accepting, Paused
	}

	enum ConnectionState {
		Unknown, Discovering, Connected
	}

	/**
	 * Stays -1 until init; every index check compares against it, so before init each client index
	 * is rejected.
	 */
	private int m_maxNumClients = -1;

	private BluetoothBase m_bluetoothBase = null;

	private FS18Activity m_activity = null;

	private NetworkUtil m_networkUtil = null;

	private AcceptThread m_acceptThread = null;

	/**
	 * Kept per thread, so a take on the accept thread and one on the caller's thread each pair
	 * with their own give.
	 */
	private final ThreadLocal<Boolean> m_unprotectedAccess = ThreadLocal.withInitial(() -> false);

	private boolean m_triedToMakeVisible = false;

	/**
	 * Init and Paused are ignored by update; only StartAccepting and Accepting do work there.
	 */
	ServerState m_serverState = ServerState.Init;

	private BluetoothAdapter m_adapter = null;

	private String m_appId = null;

	private UUID m_uuid = null;

	private String m_username = null;

	/**
	 * Sockets that have been accepted but have not yet sent a data ID byte; the accept thread adds
	 * to it and the update thread polls it, both under the semaphore.
	 */
	private List<BluetoothClientInfo> m_pendingClientsList = new ArrayList<BluetoothClientInfo>();

	/**
	 * Indexed by the slot number NetworkUtil hands out; a null entry means that slot is free.
	 */
	private BluetoothClientInfo[] m_clientList = null;

	/**
	 * Seconds gathered since the last periodic step; setServerState resets it so each state starts
	 * its interval from zero.
	 */
	private float m_updateTimer = 0;

	public BluetoothServer(FS18Activity activity, BluetoothBase bluetoothBase, NetworkUtil networkUtil) {
		m_activity = activity;
		m_bluetoothBase = bluetoothBase;
		m_networkUtil = networkUtil;
		m_adapter = BluetoothBase.getBluetoothAdapter();
		m_username = "";
		m_acceptThread = new AcceptThread();
		BluetoothBase.getBluetoothAdapter();
	}

	/**
	 * Waits without limit and ignores interrupts, so it returns false only in no case other than a
	 * running accept thread; with no thread running it always returns true.
	 */
	private boolean takeAcceptSemaphore() {
		return takeAcceptSemaphore(Long.MAX_VALUE);
	}

	/**
	 * Only guards against the accept thread: if none is alive, no permit is taken. A timeout of 0
	 * means one interruptible acquire, and Long.MAX_VALUE means an uninterruptible one. Any other
	 * value counts only interrupted attempts, 20 ms each; acquire itself blocks without limit.
	 * With 100, attempts at time 0, 20, 40, 60 and 80 can each be interrupted, time reaches 100
	 * and the result is false.
	 */
	private boolean takeAcceptSemaphore(long timeout) {
		if ((m_acceptThread != null) && (m_acceptThread.isAlive())) {

			final int sleepInterval = 20;

			long time = 0;

			if (timeout == 0) {
				try {
					m_acceptThreadSemaphore.acquire();
					return true;
				} catch (InterruptedException e) {
					return false;
				}
			} else if (timeout == Long.MAX_VALUE) {
				m_acceptThreadSemaphore.acquireUninterruptibly();
				return true;
			} else {
				while (time < timeout) {
					try {
						m_acceptThreadSemaphore.acquire();
						return true;
					} catch (InterruptedException e) {
						try {
							Thread.sleep(sleepInterval);
						} catch (InterruptedException e1) {
						}
						time += sleepInterval;
					}
				}
			}

			return false;
		} else {
			// Records that no permit was taken on this thread, so the matching giveAcceptSemaphore
			// clears the flag instead of releasing a permit it never acquired.
			m_unprotectedAccess.set(true);
			return true;
		}
	}

	private void giveAcceptSemaphore() {
		if (m_unprotectedAccess.get()) {
			m_unprotectedAccess.set(false);
		} else {
			m_acceptThreadSemaphore.release();
		}
	}

	/**
	 * The package name and UUID are set only on the first call; later calls keep them but allocate
	 * a new, empty slot array of maxClientNum entries.
	 */
	public boolean init(String applicationId, int maxClientNum) {
		if (m_appId == null) {
			m_appId = m_activity.getPackageName();
			// A name-based UUID, so the same applicationId always gives the same service UUID.
			m_uuid = UUID.nameUUIDFromBytes(applicationId.getBytes());
			Log.i(TAG, "bluetooth UUID: " + m_uuid.toString());
		}

		m_maxNumClients = maxClientNum;
		m_clientList = new BluetoothClientInfo[maxClientNum];

		Log.v(TAG, "Maximum number of clients: " + m_maxNumClients);

		return true;
	}

	public void onDestroy() {
		stopAcceptThread();
	}

	/**
	 * Changing to the same state keeps the timer, so repeated startAccepting calls do not delay
	 * the next one-second check.
	 */
	private void setServerState(ServerState toSet) {
		if (m_serverState != toSet) {
			m_serverState = toSet;
			m_updateTimer = 0;
		}
	}

	/**
	 * A null socket counts as success; only an IOException from close returns false.
	 */
	private boolean closeServerSocket(BluetoothServerSocket serverSocket) {
		boolean bRet = true;

		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ioex) {
				bRet = false;
			}
		}

		return bRet;
	}

	public boolean setUsername(String name) {
		int nameLen = name.length();

		// Keeps at most USER_NAME_MAX_LEN characters; a shorter name is kept whole, and name must
		// not be null.
		m_username = name.substring(0, nameLen > BluetoothBase.USER_NAME_MAX_LEN ? BluetoothBase.USER_NAME_MAX_LEN : nameLen);

		Log.d(TAG, "set username: " + m_username);

		return true;
	}

	/**
	 * An empty slot still returns true; otherwise the socket is closed, NetworkUtil frees the slot
	 * number and the entry is cleared, all while holding the semaphore.
	 */
	public boolean disconnectClient(int client) {
		boolean bRet = true;

		if (client >= m_maxNumClients) {
			bRet = false;

			Log.w(TAG, "disconnectClient(): Invalid client index " + client + "!");
		} else {
			if (takeAcceptSemaphore()) {
				try {
					BluetoothClientInfo clientInfo = m_clientList[client];

					if (clientInfo != null) {
						if (!m_bluetoothBase.closeSocket(clientInfo.m_socket)) {
							Log.w(TAG, "disconnectClient(): Error while closing client " + client + " socket!");
						}

						m_networkUtil.removeBluetoothClient(client);
						m_clientList[client] = null;
					}
				} finally {
					giveAcceptSemaphore();
				}
			} else {
				bRet = false;

				Log.w(TAG, "disconnectClient(): InterruptedException while acquiring semaphore!");
			}
		}

		return bRet;
	}

	@Override
	synchronized public void onReceive(Context context, Intent intent) {
		// Missing extras read as 0, so a broadcast without them logs scan mode 0.
		int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, 0);
		int prevScanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, 0);

		if (scanMode == prevScanMode) {
			Log.i(TAG, "Bluetooth scan mode " + scanMode);
		} else {
			Log.i(TAG, "Bluetooth scan mode changed from " + prevScanMode + " to " + scanMode);
		}
	}

	/**
	 * Returns true if the local Bluetooth adapter is discoverable by remote
	 * Bluetooth devices, otherwise false.
	 */
	synchronized boolean isVisible() {
		if (m_adapter == null) {
			return false;
		}

		return m_adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
	}

	/**
	 * Returns true only when it launched the system discoverable request for the given number of
	 * seconds; it returns false when there is no adapter, when the DeviceUtil check matches, or
	 * when the adapter is already discoverable.
	 */
	synchronized boolean makeVisible(int seconds) {
		if (m_adapter == null) {
			return false;
		}

		if (DeviceUtil.isAmazonFireTV())
			return false;

		boolean bRet = false;

		if (m_adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			bRet = true;

			m_activity.setWindowHasFocus(false);

			Intent newIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			newIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, seconds);
			m_activity.startActivity(newIntent);
		} else {
			Log.v(TAG, "Bluetooth already discoverable");
		}

		return bRet;
	}

	/**
	 * The switch handles two states. With StartAccepting and steps of 0.4 s, the timer goes 0.4,
	 * 0.8, then 1.2, which reaches START_ACCEPT_INTERVAL, so updateStartAccepting runs and the
	 * timer resets. With Accepting, it polls pending clients every CLIENT_CHECK_INTERVAL while the
	 * accept thread lives.
	 */
	public boolean update(float secondsElapsed) {

		if (m_adapter == null) {
			return false;
		}

		switch (m_serverState) {
		case StartAccepting:
			m_updateTimer += secondsElapsed;

			if (m_updateTimer >= START_ACCEPT_INTERVAL) {
				updateStartAccepting(m_updateTimer);
				m_updateTimer = 0;
			}
			break;

		case Accepting:
			if ((m_acceptThread != null) && (m_acceptThread.isAlive())) {
				m_updateTimer += secondsElapsed;

				if (m_updateTimer >= CLIENT_CHECK_INTERVAL) {

					m_updateTimer = 0;

					if (takeAcceptSemaphore(0)) {
						try {
							checkDiscoveringClients();
						} finally {
							giveAcceptSemaphore();
						}
					} else {
						Log.w(TAG, "InterruptedException while acquiring semaphore to call checkDiscoveringClients()!");
					}
				}
			} else {
				Log.w(TAG, "Accept thread was found dead, will restart...");
				// Covers both a thread that failed init and one whose accept loop ended: the next
				// StartAccepting pass builds a fresh thread.
				setServerState(ServerState.StartAccepting);
			}
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Start accepting incoming connections
	 */
	public boolean startAccepting() {
		// Only a start from Init clears the flag, so the discoverable prompt is shown again only
		// after the server went back to Init.
		if (m_serverState == ServerState.Init) {
			m_triedToMakeVisible = false;
		}
		setServerState(ServerState.StartAccepting);
		return true;
	}

	/**
	 * Each false return leaves the state at StartAccepting, so update calls this again one
	 * interval later until every check passes.
	 */
	private boolean updateStartAccepting(float secondsElapsed) {

		if (m_adapter == null) {
			return false;
		}

		if (DeviceUtil.isAmazonFireTV())
			return false;

		if (!m_bluetoothBase.getBluetoothEnabled())
			return false;

		if (!BluetoothClient.checkBluetoothPermissions(m_activity))
			return false;

		if (!isVisible()) {

			// Requests discoverability once per start; after that it keeps returning false until
			// the user's choice makes isVisible true.
			if (!m_triedToMakeVisible) {
				// Start Bluetooth discoverable mode, which pops up a confirmation dialog
				m_triedToMakeVisible = true;
				makeVisible(300);
			}

			return false;
		}

		startAcceptThread();

		// Set even if the thread failed to start, because update's dead-thread check then sends it
		// back to StartAccepting.
		setServerState(ServerState.Accepting);

		return true;
	}

	public boolean stopAccepting() {
		if (m_adapter == null) {
			return false;
		}

		Log.i(TAG, "stopAccepting()");

		stopAcceptThread();

		// A Paused state is left as it is; only an active or pending accept goes back to Init.
		if (m_serverState == ServerState.Accepting || m_serverState == ServerState.StartAccepting) {
			setServerState(ServerState.Init);
		}

		return true;
	}

	private void startAcceptThread() {
		// Cancel thread if it's running
		if ((m_acceptThread != null) && (m_acceptThread.isAlive())) {
			stopAcceptThread();
		}

		m_acceptThread = new AcceptThread();

		if (m_acceptThread.init()) {
			m_acceptThread.start();
		}
	}

	/**
	 * Does nothing when the thread has already ended, which leaves the field pointing at the dead
	 * thread, as update expects when it checks isAlive.
	 */
	private void stopAcceptThread() {
		if ((m_acceptThread != null) && (m_acceptThread.isAlive())) {
			m_acceptThread.cancel();
			m_acceptThread = null;
		}
	}

	/**
	 * Must be called holding the semaphore. Clients are matched by device address: a reconnect
	 * from a known device closes its old socket and swaps in the new socket and stream, keeping
	 * the entry and its state; an unknown device is added with state Unknown.
	 */
	private void addPendingClient(BluetoothSocket newSocket) {
		BluetoothDevice device = newSocket.getRemoteDevice();

		for (BluetoothClientInfo pendingClientInfo : m_pendingClientsList) {
			// already added before?
			if (pendingClientInfo.m_device.getAddress().equals(device.getAddress())) {
				String deviceName = pendingClientInfo.m_device.getName();

				if (deviceName == null)
					deviceName = device.getName();

				if (deviceName != null)
					Log.i(TAG, "Client connected before: name='" + deviceName + "', MAC=" + pendingClientInfo.m_device.getAddress());
				else
					Log.i(TAG, "Client connected before: MAC=" + pendingClientInfo.m_device.getAddress());

				if (pendingClientInfo.m_socket != null) {
					if (!m_bluetoothBase.closeSocket(pendingClientInfo.m_socket))
						Log.w(TAG, "addPendingClient(): Error while closing old socket!");
				}

				pendingClientInfo.m_socket = newSocket;

				pendingClientInfo.m_inputStream = null;
				if (newSocket != null) {
					try {
						pendingClientInfo.m_inputStream = newSocket.getInputStream();
					} catch (IOException e) {
						Log.i(TAG, "addPendingClient(): IOException while getting m_inputStream, msg: " + e.getMessage());
					}
				}

				return;
			}
		}

		BluetoothClientInfo newClientInfo = new BluetoothClientInfo(newSocket);
		m_pendingClientsList.add(newClientInfo);

		Log.i(TAG, "adding client to list, MAC=" + newClientInfo.m_device.getAddress() + ", name='" + newClientInfo.m_device.getName() + "'");
	}

	/**
	 * Must be called holding the semaphore. It reads only when available() reports bytes, so the
	 * update thread never blocks on a silent client; each pass handles at most one ID byte per
	 * client.
	 */
	private void checkDiscoveringClients() {
		Iterator<BluetoothClientInfo> iter = m_pendingClientsList.iterator();

		while (iter.hasNext()) {
			boolean removeFromList = false;
			BluetoothClientInfo clientInfo = iter.next();
			boolean connectionAlive = true;
			int idByte = 0;

			if (clientInfo.m_state != ConnectionState.Connected) {
				if (clientInfo.m_socket != null) {
					int availableByteNum = 0;
					// Marks the step that threw for the log: 1 before the stream check, 2 during
					// available(), 3 during read().
					int errorPos = 1;

					try {
						InputStream inputStream = clientInfo.m_inputStream;

						if (inputStream != null) {
							errorPos = 2;
							availableByteNum = inputStream.available();
						}

						if (availableByteNum > 0) {
							errorPos = 3;
							idByte = inputStream.read();
						}
					} catch (IOException e) {
						Log.w(TAG, "Error " + errorPos + " while receiving data from client in state " + clientInfo.m_state
								+ ": " + e.getMessage());
						availableByteNum = 0;
						connectionAlive = false;
					}

					// Zero available bytes leaves the client untouched until the next poll; a
					// failed read also lands here as zero, since the catch resets the count.
					if (availableByteNum > 0) {
						// Received ID byte 100?
						if (idByte == BluetoothBase.DISCOVERY_BT_ID) {
							if (clientInfo.m_state != ConnectionState.Discovering) {
								Log.i(TAG,
										"Client '" + clientInfo.m_device.getName() + "' switched from " + clientInfo.m_state + " to "
												+ ConnectionState.Discovering);
							}

							clientInfo.m_state = ConnectionState.Discovering;

							try {
								OutputStream outputStream = clientInfo.m_socket.getOutputStream();
								// send reply byte 117d and the remaining as
								// username
								outputStream.write(BluetoothBase.USERNAME_BT_ID);
								// The reply is the USERNAME_BT_ID byte followed by the username's
								// bytes in the platform default charset, with no length or
								// terminator.
								outputStream.write(m_username.getBytes());
							} catch (IOException e) {
								Log.e(TAG, "Error while sending reply to discovering client!");
								connectionAlive = false;
							}
						}
						// Received ID byte 99?
						else if (idByte == BluetoothBase.DATA_BT_ID) {
							// Asks NetworkUtil for a slot number; only a number in [0,
							// m_maxNumClients) is used, and any other number is handed back
							// through removeBluetoothClient.
							int clientNumber = m_networkUtil.addBluetoothClient();

							if ((clientNumber >= 0) && (clientNumber < m_maxNumClients)) {
								Log.i(TAG,
										"Client '" + clientInfo.m_device.getName() + "' (" + clientNumber + ") switched from "
												+ clientInfo.m_state + " to " + ConnectionState.Connected);

								removeFromList = true;
								// The same socket moves into the slot inside a new record with a
								// fresh input stream; it is not closed, since connectionAlive
								// stays true and only the pending entry is dropped.
								m_clientList[clientNumber] = new BluetoothClientInfo(clientInfo.m_socket);
								m_clientList[clientNumber].m_state = ConnectionState.Connected;
							} else {
								Log.i(TAG, "Client '" + clientInfo.m_device.getName() + "' cannot switch to connected state as server is full!");
								m_networkUtil.removeBluetoothClient(clientNumber);
								clientInfo.m_state = ConnectionState.Discovering;
							}
						} else {
							Log.e(TAG, "Received unexpected ID " + idByte + "!");
						}
					}
				} else {
					Log.w(TAG, "No socket available while checking for incoming client packets!");
					connectionAlive = false;
				}
			}

			if (!connectionAlive) {
				if (!m_bluetoothBase.closeSocket(clientInfo.m_socket)) {
					Log.w(TAG, "Error while closing socket for client in state " + clientInfo.m_state + "!");
				}
			}

			// drop dead clients and clients that have switched to connected
			if (!connectionAlive || removeFromList) {
				// Removing through the iterator keeps the loop valid while the list shrinks.
				iter.remove();
			}
		}
	}

	/**
	 * Closes every pending and connected socket and frees each slot with NetworkUtil; afterwards
	 * the state is Accepting if the accept thread still runs, so new clients can still arrive, and
	 * Init otherwise.
	 */
	public boolean stopConnections() {
		if (!takeAcceptSemaphore()) {
			Log.w(TAG, "stopConnections(): InterruptedException while acquiring semaphore!");
			return false;
		}

		try {
			Log.i(TAG, "stopConnections()");

			while (!m_pendingClientsList.isEmpty()) {
				BluetoothClientInfo clientInfo = m_pendingClientsList.remove(0);

				m_bluetoothBase.closeSocket(clientInfo.m_socket);
			}

			for (int id = 0; id < m_maxNumClients; id++) {
				BluetoothClientInfo clientInfo = m_clientList[id];

				if (clientInfo != null) {
					m_bluetoothBase.closeSocket(clientInfo.m_socket);
					m_networkUtil.removeBluetoothClient(id);
					m_clientList[id] = null;
				}
			}

			if ((m_acceptThread != null) && (m_acceptThread.isAlive())) {
				setServerState(ServerState.Accepting);
			} else {
				setServerState(ServerState.Init);
			}
		} finally {
			giveAcceptSemaphore();
		}

		return true;
	}

	/**
	 * amountOfBytesRead[0] holds the buffer limit on entry and the byte count on return. An empty
	 * socket gives true with 0, so this is a non-blocking poll; at end of stream, read returns -1
	 * and that value is passed back.
	 */
	public boolean receive(byte[] readData, int[] amountOfBytesRead, int client) {
		boolean ret = true;

		int maxBytesToRead = amountOfBytesRead[0];
		amountOfBytesRead[0] = 0;

		// The do-while(false) lets each failure break to the single return; a break inside the try
		// still runs the finally, so the semaphore is always given back.
		do {
			if (client >= m_maxNumClients) {
				Log.i(TAG, "client index " + client + " is not valid!");
				ret = false;
				break;
			}

			if (takeAcceptSemaphore(0)) {
				try {
					BluetoothClientInfo clientInfo = m_clientList[client];
					if (clientInfo != null) {

						BluetoothSocket socket = clientInfo.m_socket;

						InputStream inputStream = null;
						int availableBytes = 0;

						try {
							inputStream = socket.getInputStream();
							availableBytes = inputStream.available();
						} catch (IOException e) {
							Log.w(TAG, "IO exception while getting input stream! msg=" + e.getMessage());
							ret = false;
							break;
						}

						if (availableBytes == 0) {
							break;
						}

						try {
							int readCount = inputStream.read(readData, 0, maxBytesToRead);

							// bytes have been read
							amountOfBytesRead[0] = readCount;
						} catch (IOException e) {
							Log.w(TAG, "IO exception while receiving! msg=" + e.getMessage());
							ret = false;
							break;
						}
					} else {
						Log.i(TAG, "client " + client + " is not connected for receiving!");
						ret = false;
					}
				} finally {
					giveAcceptSemaphore();
				}
			} else {
				Log.w(TAG, "receive(): InterruptedException while acquiring semaphore!");
				ret = false;
			}
		} while (false);

		return ret;
	}

	/**
	 * Writes numBytesToSend bytes from offset 0 and flushes; false means a bad index, an empty
	 * slot, a failed semaphore take or an IOException.
	 */
	public boolean send(byte[] dataToSend, int numBytesToSend, int client) {
		boolean ret = true;

		do {
			if (client >= m_maxNumClients) {
				Log.i(TAG, "client index " + client + " is not valid!");
				ret = false;
				break;
			}

			if (takeAcceptSemaphore(0)) {
				try {
					BluetoothClientInfo clientInfo = m_clientList[client];
					if (clientInfo != null) {
						BluetoothSocket socket = clientInfo.m_socket;

						try {
							socket.getOutputStream().write(dataToSend, 0, numBytesToSend);
							socket.getOutputStream().flush();
						} catch (IOException e) {
							Log.w(TAG, "IO exception while sending! msg=" + e.getMessage());
							ret = false;
							break;
						}
					} else {
						Log.i(TAG, "client " + client + " is not connected when sending!");
						ret = false;
					}
				} finally {
					giveAcceptSemaphore();
				}
			} else {
				Log.w(TAG, "send(): InterruptedException while acquiring semaphore!");
				ret = false;
			}
		} while (false);

		return ret;
	}
}
