package com.quavorio.lib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

// The BluetoothClient class handles client-related functionality of Bluetooth.
//
// Usage:
// First build the instance passing in the activity and the instance of the BluetoothBase class.
// Then call init() with a valid string, it will be hashed into a UUID.
// The UUID is used to tie servers and clients together.
// Call startDiscovery() to start discovering servers, stopDiscovery() will stop.
// While discovering, the getNumServers() and getServerName() functions allow to build a list
// of available Bluetooth servers.
// Once the user selects a server to connect to, pass the server's index to the connectToServer()
// function.
// After successfully connecting to a server (indicated by the Connected state), exchange data
// with the server using the send() and receive() functions.
// Call stopConnections() and startDiscovery() to search for servers again.
//
// NOTES:
// Amazon FireTV devices are excluded from discovery.

public class BluetoothClient
    extends BroadcastReceiver
{
    // Duration between checks for starting discovery.
    private final static float START_DISCOVERY_INTERVAL = 1.0f;
    // Duration between restarts of the discovery process.
    private final static float DISCOVERY_CHECK_INTERVAL = 2.0f;
    // Timeout for probing a discovered server.
    private final static float DISCOVERY_TIMEOUT = 5.0f;
    private static final String TAG = "BluetoothClient";
    // All permissions required to discover and connect to devices.
    // On API levels >= 31, the Bluetooth permissions are needed as well.
    private static final String[] s_bluetoothPermissions = getBluetoothPermissions();
    // Request code for the permission request.
    private final int GS_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION_ID = 9991;

    private Activity m_activity = null;
    private BluetoothBase m_bluetoothBase = null;
    private BluetoothAdapter m_adapter = null;
    private UUID m_uuid = null;
    private ConnectThread m_connectThread = null;
    float m_updateTimer;

    // List of discovered servers.
    private List<BluetoothServerInfo> m_serverList = new ArrayList<>();
    // MAC of server device that is currently separately probing for connectivity etc.
    private String m_currentlyProbedBtAddr = null;
    // List of BT devices that were previously discovered, but aren't good as potential game servers.
    private List<String> m_unusableServerMacList = new ArrayList<>();

    // Connecting thread to check if a discovered server is alive.
    private ConnectThread m_discoveryConnectThread = null;
    // Whether the name has already been requested from the probed server.
    private boolean m_serverNameRequested = false;
    // Timer that is started with the discovery thread, to time out probing a server.
    private float m_serverNameRequestTimer = 0.0f;

    private BluetoothSocket m_dataSocket = null;
    private InputStream m_inputStream = null;
    private OutputStream m_outputStream = null;


    public BluetoothClient(Activity activity, BluetoothBase bluetoothBase)
    {
        m_activity = activity;
        m_bluetoothBase = bluetoothBase;
        m_adapter = BluetoothBase.getBluetoothAdapter();
        if (m_adapter == null)
            Log.i(TAG, "No bluetooth adapter found!");
        m_state = ClientState.Unknown;
        m_updateTimer = 0.0f;
        // The adapter is already cached in m_adapter above; this second call stores nothing.
        BluetoothBase.getBluetoothAdapter();
    }


    // Initialize the communication system for the client side.
    // A UUID string needs to be given, while the server side will need to use the same one.
    // The string will be hashed into a UUID.
    // When called again, the live server data connection is closed (if any).
    public boolean init(String uuid)
    {
        // Name-based (version 3) UUID: the same string always yields the same UUID, so client and
        // server only need to agree on the string. getBytes() uses the platform default charset,
        // so both sides must encode the string the same way.
        m_uuid = UUID.nameUUIDFromBytes(uuid.getBytes());
        Log.i(TAG, "bluetooth UUID: " + m_uuid.toString());
        // Closes the data socket only if a connect thread exists; discovery state and the server
        // list are left untouched.
        resetDataConnection();
        // Devices rejected under a previous UUID may serve the new one, so they get another
        // chance.
        m_unusableServerMacList.clear();
        return true;
    }


    // Returns the # of servers in the server list.
    public synchronized int getNumServers()
    {
        return m_serverList.size();
    }


    // Gets the name of the server with the given index.
    public synchronized String getServerName(int index)
    {
        // Only the upper bound is checked; a negative index throws from List.get().
        if (index >= m_serverList.size())
        {
            Log.w(TAG, "invalid server " + index + "!");
            return null;
        }

        return m_serverList.get(index).m_name;
    }


    // A single client object can go through several states that affect its behavior.
    // After instantiating the client object, the state is Unknown.
    // Then call startDiscovery() to start discovering available servers.
    // Once the user selects a server, choose the respective index in the server list and call connectToServer().
    // This starts the ConnectThread, during this the state is Connecting.
    // Once connected, the state switches to Connected and data exchange using send() and receive() may begin.
    // After disconnectFromServer(), the state is Disconnected.
    // To search for servers again, call stopConnections(), then startDiscovery().
    private enum ClientState
    {
        Unknown,
        StartingDiscovery,
        Discovering,
        Connecting,
        Connected,
        Disconnected
    }
    ClientState m_state;


    // Updates the client logic, must be called every frame if there is anything to do in order to set
    // the discovery timer etc.
    public boolean update(float dt)
    {
        switch (m_state)
        {
            case Unknown:
                break;
            case Discovering:
                updateDiscovery(dt);
                break;
            case Connecting:
                break;
            case Connected:
                break;
            case Disconnected:
                break;
            case StartingDiscovery:
                // The timer runs only while the state is unchanged, because setState() resets it
                // on every transition.
                m_updateTimer += dt;
                if (m_updateTimer > START_DISCOVERY_INTERVAL)
                {
                    m_updateTimer = 0.0f;
                    // startDiscovery() switches to Discovering itself on success; on failure it
                    // leaves StartingDiscovery, so this retries once per START_DISCOVERY_INTERVAL.
                    if (startDiscovery())
                        setState(ClientState.Discovering);
                }
                break;
        }

        return true;
    }

    // Returns the list of needed Bluetooth permissions for the current API level.
    private static String[] getBluetoothPermissions()
    {
        // From API 31 on, scanning and connecting need the runtime Bluetooth permissions; older
        // levels need only coarse location for discovery results.
        if (Build.VERSION.SDK_INT >= 31)
        {
            return new String[]{
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_ADVERTISE
            };
        }

        return new String[]{ android.Manifest.permission.ACCESS_COARSE_LOCATION };
    }

    // Shows whether all required permissions for this API level have been granted.
    public static boolean checkBluetoothPermissions(Activity activity)
    {
        for (String perm : s_bluetoothPermissions)
        {
            // One missing permission is enough to fail, so a partial grant is treated like no
            // grant.
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    // Starts the Android permission request.
    public boolean requestCoarseLocationPermission()
    {
        Log.v(TAG, "Requesting permission ACCESS_COARSE_LOCATION now...");
        // Requests the whole permission set, not just coarse location; the result arrives in the
        // activity's permission callback under this request code.
        ActivityCompat.requestPermissions(
            m_activity,
            s_bluetoothPermissions,
            GS_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION_ID);
        return true;
    }

    // Shows an explanation why the Bluetooth permissions are needed.
    native void showCoarseLocationAndroidPermissionExplanation();



    // Starts discovery of game servers.
    // If any are presently available, they are added to the internal server list.
    public boolean startDiscovery()
    {
        // Must be read before the state is overwritten, so the explanation is shown only on the
        // first attempt and not on each retry from update().
        boolean justEntered = m_state == ClientState.Unknown;
        // Set before any checks so that a failed start leaves the client retrying from update()
        // instead of staying Unknown.
        m_state = ClientState.StartingDiscovery;

        if (m_adapter == null)
            return false;
        if (DeviceUtil.isAmazonFireTV())
            return false;
        if (!m_bluetoothBase.getBluetoothEnabled())
            return false;
        if (!checkBluetoothPermissions(m_activity))
        {
            if (justEntered)
                showCoarseLocationAndroidPermissionExplanation();
            return false;
        }

        if (m_adapter.startDiscovery())
            Log.d(TAG, "startDiscovery()");
        else
        {
            Log.w(TAG, "error while starting discovery on adapter!");
            return false;
        }

        // Reached only after the adapter accepted the start; the scan itself runs asynchronously
        // and reports through onReceive().
        setState(ClientState.Discovering);
        return true;
    }


    // Stops discovery of game servers again.
    public boolean stopDiscovery()
    {
        // Connected and Disconnected are kept, so stopping discovery does not lose the data
        // connection state.
        if (m_state != ClientState.Connected
            && m_state != ClientState.Disconnected)
        {
            setState(ClientState.Unknown);
        }

        m_unusableServerMacList.clear();
        stopDiscoveryThread();

        if (m_adapter == null)
            return false;
        if (!m_bluetoothBase.getBluetoothEnabled())
            return false;
        // Discovery is never started on these devices, so there is nothing to cancel and this
        // counts as success.
        if (DeviceUtil.isAmazonFireTV())
            return true;
        if (!checkBluetoothPermissions(m_activity))
            return false;

        if (!m_adapter.isDiscovering())
            return true;
        Log.d(TAG, "stopDiscovery()");
        if (!m_adapter.cancelDiscovery())
        {
            Log.e(TAG, "error while stopping discovery on adapter!");
            return false;
        }

        return true;
    }


    // Checks if a device is unusable as a Bluetooth server.
    private boolean unusableDevice(BluetoothDevice device)
    {
        if (device == null)
            return true;

        for (String addr: m_unusableServerMacList)
        {
            if (addr.equals(device.getAddress()))
            {
                return true;
            }
        }
        return false;
    }


    // Gets called when Intents registered with this class are received.
    // Found devices are checked while discovering.
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (m_uuid == null)
            return;

        // ACTION_FOUND broadcasts arriving after discovery has stopped, or while connecting, are
        // ignored.
        if (m_state != ClientState.Discovering)
            return;

        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
        {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (unusableDevice(device))
            {
                if (device != null && device.getName() != null)
                    Log.d(TAG, "onReceive(): unusable device '" + device.getName() + "'");
                else
                if (device != null && device.getAddress() != null)
                    Log.d(TAG, "onReceive(): unusable device, MAC " + device.getAddress());
                else
                    Log.i(TAG, "onReceive(): unusable device!");
            }
            else
            if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE ||
                device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.COMPUTER)
            {
                checkDiscoveredDevice(device);
            }
            else
            if (device.getName() != null)
                m_unusableServerMacList.add(device.getAddress());
        }
    }


    // Checks if the given device is a discovered server that should be probed for adding it
    // to the server list.
    private synchronized void checkDiscoveredDevice(BluetoothDevice device)
    {
        if (unusableDevice(device))
        {
            Log.w(TAG, "checkDiscoveredDevice(): Ignoring unusable device '"
                + device.getName() + "', MAC " + device.getAddress());
            return;
        }

        for (BluetoothServerInfo serverInfo: m_serverList)
        {
            // An already listed server just gets its seen-timer reset, which keeps it from timing
            // out of the list.
            if (serverInfo.m_device.getAddress().equals(device.getAddress()))
            {
                serverInfo.m_secondsSinceSeen = 0.0f;
                return;
            }
        }

        String serverName = device.getName();
        if (serverName == null)
            serverName = device.getAddress();

        // Only one server is probed at a time; devices that arrive meanwhile are dropped and must
        // be found again by a later scan.
        if (discoveryThreadIsRunning())
        {
            Log.i(TAG, "checkDiscoveredDevice(): Thread already running, cannot check discovered server '"
                + device.getName() + "', MAC=" + device.getAddress() + "!");
            return;
        }
        if (m_currentlyProbedBtAddr != null)
        {
            Log.i(TAG, "checkDiscoveredDevice(): Still probing server!");
            return;
        }

        Log.i(TAG, "Will check discovered server '" + serverName + "'");
        startDiscoveryThread(device);
    }


    // Starts asynchronous (in a new thread) connection to a discovered server to check its UUID.
    private void startDiscoveryThread(BluetoothDevice device)
    {
        // Recorded before the thread starts so that a reply from any other device can be rejected
        // in checkDiscoveryThread().
        m_currentlyProbedBtAddr = device.getAddress();

        if (discoveryThreadIsRunning())
        {
            Log.i(TAG, "startDiscoveryThread(): Discovery thread was already running!");
            stopDiscoveryThread();
        }

        m_discoveryConnectThread = new ConnectThread(device);
        m_discoveryConnectThread.start();
        // Reset after start(); this is safe because the probe state is only read from update() on
        // the caller's thread.
        m_serverNameRequested = false;
        m_serverNameRequestTimer = 0.0f;
    }


    // While discovering, the found servers are removed if not seen for a while,
    // and every so often, discovery is restarted if it has stopped.
    // Then check on the discovery thread.
    private boolean updateDiscovery(float dt)
    {
        if (m_adapter == null)
            return false;
        if (!m_bluetoothBase.getBluetoothEnabled())
        {
            // With Bluetooth off, no listed server is reachable, so the list is emptied
            // immediately instead of waiting for the timeouts.
            m_serverList.clear();
            return false;
        }

        // Update timeout.
        Iterator<BluetoothServerInfo> it = m_serverList.iterator();
        while (it.hasNext())
        {
            BluetoothServerInfo server = it.next();

            server.m_secondsSinceSeen += dt;
            // Example: at dt = 0.016 s per frame, a server not rediscovered for 20 s (about 1250
            // frames) is dropped.
            if (server.m_secondsSinceSeen > BluetoothServerInfo.SERVER_DISAPPEARED_TIMEOUT)
            {
                Log.i(TAG, "Server " + server.m_name + " not found anymore, will be removed from list...");
                it.remove();
            }
        }

        m_updateTimer += dt;
        if (m_updateTimer > DISCOVERY_CHECK_INTERVAL
            && m_currentlyProbedBtAddr == null)
        {
            m_updateTimer = 0.0f;
            if (!m_adapter.isDiscovering())
            {
                Log.d(TAG, "Restarting discovery...");
                if (!startDiscovery())
                    return false;
            }
        }

        checkDiscoveryThread(dt);

        return true;
    }


    // Shows whether a discovery thread is running.
    private boolean discoveryThreadIsRunning()
    {
        return m_discoveryConnectThread != null
            && m_discoveryConnectThread.isAlive();
    }


    // This function needs to be called whenever a discovered server is checked.
    // First, a check is run to see if the thread has finished so far; if so, analysis results are placed
    // into server lists etc.
    private void checkDiscoveryThread(float dt)
    {
        if (m_discoveryConnectThread == null)
            return;

        boolean finished = false;
        boolean connected = m_discoveryConnectThread.hasConnected();
        BluetoothDevice device = m_discoveryConnectThread.getDevice();

        if (connected)
        {
            BluetoothSocket socket = m_discoveryConnectThread.getSocket();
            if (socket == null)
            {
                finished = true;
                Log.w(TAG, "Discovery socket null even though connection was successful!");
            }
            else
            if (!m_serverNameRequested)
            {
                Log.d(TAG, "Connected to server for discovery, BT name='" + device.getName()
                    + "', MAC=" + device.getAddress());
                OutputStream outputStream = null;
                try
                {
                    outputStream = socket.getOutputStream();
                }
                catch (IOException e)
                {
                    Log.i(TAG, "IOException while getting socket output stream!");
                    finished = true;
                }
                if (outputStream != null)
                {
                    try
                    {
                        // Request byte for the server name. The name-reply branch is entered on a
                        // later update only once this write succeeded.
                        outputStream.write(BluetoothBase.DISCOVERY_BT_ID);
                        m_serverNameRequested = true;
                    } catch (IOException e)
                    {
                        finished = true;
                        Log.i(TAG, "IOException while writing to socket output stream!");
                    }
                }
            }
            else
            {
                try
                {
                    InputStream inputStream = m_discoveryConnectThread.getInputStream();
                    // available() keeps this poll non-blocking. Without data, the probe just waits
                    // for the next frame or the timeout.
                    if (inputStream != null && inputStream.available() > 0)
                    {
                        finished = true;
                        int data = inputStream.read();
                        if (data == BluetoothBase.USERNAME_BT_ID)
                        {
                            byte[] serverNameBuffer = new byte[16];
                            // A single read may return fewer than 16 bytes, and a reply split
                            // across reads is not reassembled. read() returns -1, not 0, at end of
                            // stream, and -1 takes the else branch.
                            int received = inputStream.read(serverNameBuffer, 0, 16);
                            if (received == 0)
                            {
                                Log.w(TAG, "Server discovery packet didn't contain a name!");
                            }
                            else
                            {
                                // Trim string at the first zero byte, at most 15 chars.
                                int i;
                                // Scans all 16 slots even if fewer bytes arrived; the unfilled
                                // slots are zero, so the name stops there.
                                for (i = 0; i < 16; i++)
                                {
                                    if (serverNameBuffer[i] == 0)
                                        break;
                                }
                                // Without a zero byte, the name is cut to 15 characters, e.g. 16
                                // letters give a 15-letter name.
                                if (i == 16)
                                    i = 15;

                                if (device.getAddress().equals(m_currentlyProbedBtAddr))
                                {
                                    String serverName = new String(serverNameBuffer, 0, i);
                                    Log.d(TAG, "Discovery for server '" + device.getName()
                                        + "' finished, received name: '" + serverName + "'");
                                    m_serverList.add(new BluetoothServerInfo(device, serverName));
                                }
                                else
                                {
                                    Log.w(TAG, "Received packet doesn't match probed server!");
                                }
                            }
                        }
                        else
                            Log.w(TAG, "Received unexpected ID " + data + "!");
                    }
                }
                catch (IOException e)
                {
                    Log.w(TAG, "Error while reading server replies!");
                    finished = true;
                }
            }
        }

        boolean timedOut = false;
        // Counts from thread start and is not reset by the name request, so connecting and
        // replying share the 5 s budget.
        m_serverNameRequestTimer += dt;
        if (m_serverNameRequestTimer > DISCOVERY_TIMEOUT)
        {
            Log.d(TAG, "Discovery connection timed out!");
            timedOut = true;
            finished = true;
        }


        // Also ends a probe whose thread exited without connecting, for example when socket
        // creation or connect() failed.
        if (finished || (!discoveryThreadIsRunning() && !connected))
        {
            // Only a refused connection blacklists the device; a timeout or a bad reply lets the
            // device be probed again later.
            if (!connected && !timedOut)
            {
                Log.d(TAG, "Error while connecting to " + BluetoothBase.getDevId(device));
                m_unusableServerMacList.add(device.getAddress());
            }

            stopDiscoveryThread();
        }
    }


    private void stopDiscoveryThread()
    {
        if (m_discoveryConnectThread != null)
        {
            if (m_discoveryConnectThread.hasConnected()
                && m_discoveryConnectThread.getSocket() != null
                && m_discoveryConnectThread.getSocket().isConnected())
            {
                // Closing the socket unblocks a connect() or read still running in the thread, so
                // the join loop below can end.
                m_bluetoothBase.closeSocket(m_discoveryConnectThread.getSocket());
                boolean wasAlive = discoveryThreadIsRunning();
                // Busy-waits on the calling thread in 50 ms steps until the connect thread exits.
                // An interrupt is swallowed.
                while (discoveryThreadIsRunning())
                {
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                if (wasAlive)
                    Log.d(TAG, "Discovery thread has been stopped");
            }
            else
                m_bluetoothBase.closeSocket(m_discoveryConnectThread.getSocket());
        }
        // Cleared even when the thread was not joined, e.g. when it never connected and is still
        // blocked in connect(); closing its socket above makes that connect fail and the thread end.
        m_discoveryConnectThread = null;
        m_serverNameRequested = false;
        m_currentlyProbedBtAddr = null;
    }


    // Returns a discovered device for further investigation, or potentially for a connection to it.
    private synchronized BluetoothServerInfo getDiscoveredDevice(int index)
    {
        if (index >= m_serverList.size())
        {
            Log.w(TAG, "getDiscoveredDevice(): given server " + index + " not available!");
            return null;
        }

        return m_serverList.get(index);
    }


    private void resetDataConnection()
    {
        if (m_connectThread == null)
            return;

        // With a connect thread but no data socket (the connection is still in progress or
        // failed), the thread's socket is closed, which also ends a connect still in progress.
        if (m_dataSocket != null)
        {
            String devName = null;
            if (m_dataSocket.getRemoteDevice() != null)
            {
                devName = m_dataSocket.getRemoteDevice().getName();
                if (devName == null)
                    devName = "MAC" + m_dataSocket.getRemoteDevice().getAddress();
            }
            if (!m_bluetoothBase.closeSocket(m_dataSocket))
                Log.w(TAG, "Error while closing client-side socket to '" + devName + "'");
            m_dataSocket = null;
            m_inputStream = null;
            m_outputStream = null;
        }
        else
            m_bluetoothBase.closeSocket(m_connectThread.getSocket());
        m_connectThread = null;
    }


    // Starts connecting to server with given index.
    public boolean connectToServer(int index, int[] status)
    {
        // status[0] is an out-parameter: 0 means finished or failed, 1 means still connecting;
        // call again with the same index until it is 0.
        status[0] = 0;

        BluetoothServerInfo serverInfo = getDiscoveredDevice(index);
        if (serverInfo == null)
            return false;
        BluetoothDevice device = serverInfo.m_device;
        if (device == null)
        {
            Log.i(TAG, "no bluetooth device " + index + "! list size: " + getNumServers());
            return false;
        }

        setState(ClientState.Connecting);

        // The first call starts the thread; later calls only poll it, so the index is used for the
        // device only on the first call.
        if (m_connectThread == null)
        {
            resetDataConnection();
            try
            {
                m_connectThread = new ConnectThread(device);
            }
            catch (Exception e)
            {
                Log.w(TAG, "Exception while creating connect thread!");
                return false;
            }

            m_connectThread.start();
        }

        if (m_connectThread.isAlive())
        {
            status[0] = 1;      // Still connecting.
            return true;
        }
        else
        if (!m_connectThread.hasConnected())
        {
            // Dropping the failed thread lets the next call start a new attempt.
            resetDataConnection();
            return false;
        }
        else
        {
            m_dataSocket = m_connectThread.getSocket();

            // If disconnectFromServer() ran meanwhile, the streams are not set up and no greeting
            // is sent; the state still ends as Connected below.
            if (m_state != ClientState.Disconnected)
            {
                try
                {
                    m_inputStream = m_dataSocket.getInputStream();
                }
                catch (IOException e)
                {
                    Log.w(TAG, "Error while getting input stream after connecting!");
                    return false;
                }
                try
                {
                    m_outputStream = m_dataSocket.getOutputStream();
                }
                catch (IOException e)
                {
                    Log.w(TAG, "Error while getting output stream after connecting!");
                    return false;
                }
                try
                {
                    // Greeting byte that tells the server a data connection starts here, unlike
                    // the discovery probe above.
                    m_outputStream.write(BluetoothBase.DATA_BT_ID);      // First packet sent to the server after connecting.
                }
                catch (IOException e)
                {
                    Log.w(TAG, "Error while sending packet to server after connecting!");
                    resetDataConnection();
                    return false;
                }
            }
        }

        setState(ClientState.Connected);
        Log.i(TAG, "Connected to server '" + serverInfo.m_name + "'");
        return true;
    }


    // Disconnects from connected server but does NOT stop discovery.
    public boolean disconnectFromServer()
    {
        Log.d(TAG, "disconnectFromServer()");
        resetDataConnection();
        setState(ClientState.Disconnected);
        return true;
    }


    // Closes the data connection and clears the server list.
    public boolean stopConnections()
    {
        Log.i(TAG, "stopConnections()");
        resetDataConnection();
        m_serverList.clear();
        setState(ClientState.Unknown);
        return true;
    }


    // Tries to receive data from the client socket.
    // Returns the number of received bytes in status[0].
    public boolean receive(byte[] buffer, int[] status, int bufferSize)
    {
        // status[0] is both input (maximum bytes to read) and output (bytes read); bufferSize is
        // not used, so maxBytes must not exceed buffer.length.
        int maxBytes = status[0];
        status[0] = 0;

        if (m_dataSocket == null)
        {
            Log.w(TAG, "receive(): socket invalid!");
            return false;
        }
        if (!m_dataSocket.isConnected())
        {
            Log.w(TAG, "receive(): socket not connected!");
            return false;
        }

        int bytesAvailable;
        try
        {
            bytesAvailable = m_inputStream.available();
        }
        catch (IOException e)
        {
            Log.w(TAG, "IO exception while checking #bytes in input stream! msg=" + e.getMessage());
            return false;
        }
        // Returning with nothing available means no data; this never blocks.
        if (bytesAvailable == 0)
            return true;

        try
        {
            // May return fewer bytes than available, and -1 at end of stream; -1 is passed on as
            // the count.
            int bytesReceived = m_inputStream.read(buffer, 0, maxBytes);
            status[0] = bytesReceived;
        }
        catch (IOException e)
        {
            Log.w(TAG, "IO exception while receiving! msg=" + e.getMessage());
            return false;
        }
        catch (Exception e)
        {
            Log.w(TAG, "Exception while receiving! msg=" + e.getMessage());
            return false;
        }

        return true;
    }


    // Tries to send data to the server.
    public boolean send(byte[] buffer, int dataSize, int maxSize)
    {
        if (m_dataSocket == null)
        {
            Log.w(TAG, "send(): socket invalid!");
            return false;
        }
        if (!m_dataSocket.isConnected())
        {
            Log.w(TAG, "send(): socket not connected!");
            return false;
        }

        try
        {
            // maxSize is not used; dataSize must not exceed buffer.length. This blocks until the
            // stream accepts the data.
            m_outputStream.write(buffer, 0, dataSize);
            m_outputStream.flush();
        }
        catch (IOException e)
        {
            Log.w(TAG, "IO exception while sending! msg=" + e.getMessage());
            return false;
        }

        return true;
    }


    private void setState(ClientState newState)
    {
        if (m_state != newState)
        {
            // The timer restarts on each real transition, so each state measures its own intervals
            // from zero.
            m_updateTimer = 0.0f;
            m_state = newState;
        }
    }


    // SERVER INFO ****************************************************************************************


    private class BluetoothServerInfo
    {
        private final static float SERVER_DISAPPEARED_TIMEOUT = 20.0f;

        public BluetoothDevice m_device;
        public String m_name;
        public float m_secondsSinceSeen;

        public BluetoothServerInfo(BluetoothDevice device, String serverName)
        {
            m_device = device;
            m_name = serverName;
            m_secondsSinceSeen = 0.0f;
        }
    }


    // DATA CONNECTION ************************************************************************************


    private class ConnectThread
        extends Thread
    {
        private BluetoothDevice m_device;
        private BluetoothSocket m_threadSocket;
        private boolean m_threadConnected;
        private InputStream m_threadInputStream = null;

        public ConnectThread(BluetoothDevice device)
        {
            m_device = device;
            m_threadSocket = null;
            m_threadConnected = false;
        }

        @Override
        public void run()
        {
            BluetoothSocket socket = null;

            // A thread instance connects only once; a new attempt needs a new ConnectThread.
            if (m_threadSocket != null)
            {
                Log.w(TAG, "Socket not null when starting connect thread!");
                return;
            }

            try
            {
                socket = m_device.createRfcommSocketToServiceRecord(m_uuid);
            }
            catch (IOException e)
            {
                // A null socket then skips the connect below, and the thread ends with
                // hasConnected() false.
                Log.w(TAG, "IOException while creating client bluetooth socket!");
            }

            // Connecting while discovery runs is slow, so discovery is cancelled first and polled
            // every 100 ms until it has stopped.
            if (m_adapter.isDiscovering())
            {
                if (m_adapter.cancelDiscovery())
                {
                    while (true)
                    {
                        Log.d(TAG, "Stopping discovery for connecting...");
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e)
                        {

                        }
                        if (!m_adapter.isDiscovering())
                            break;
                    }
                    Log.d(TAG, "...done.");
                }
                else
                    Log.w(TAG, "Error while stopping discovery, connecting will be slow!");
            }

            m_threadSocket = socket;
            if (m_threadSocket != null)
            {
                try
                {
                    Log.v(TAG, "ConnectThread: Connecting...");
                    m_threadSocket.connect();
                    Log.d(TAG, "Successfully connected");
                    // Set before the stream lookup; if getInputStream() throws, hasConnected() is
                    // true but getInputStream() stays null.
                    m_threadConnected = true;
                    m_threadInputStream = m_threadSocket.getInputStream();
                } catch (IOException e)
                {
                    Log.w(TAG, "Error while connecting: " + e.getMessage());
                    m_bluetoothBase.closeSocket(m_threadSocket);
                }
            }
        }

        public BluetoothDevice getDevice()
        {
            return m_device;
        }

        /**
         * These fields are written by the thread and read by the update loop without
         * synchronization; readers should check isAlive() first.
         */
        public boolean hasConnected()
        {
            return m_threadConnected;
        }

        public BluetoothSocket getSocket()
        {
            return m_threadSocket;
        }

        public InputStream getInputStream()
        {
            return m_threadInputStream;
        }
    }

}
