/*
 * Drives the game's Bluetooth server, client and base helpers against Robolectric's Bluetooth
 * shadows, with the test acting as the remote phone by writing into and reading from the shadow
 * sockets. Each test builds a fresh FS18Activity after clearing the cached adapter and switches
 * the shadow adapter on. It then advances the code under test by calling update with a time step,
 * polling through await until an expected state, byte count or log line appears. Server tests
 * reach the accept thread and listening socket through reflection and record each thread so
 * tearDown can end it. Client tests create a device's socket before the client does, because the
 * device shadow hands that same socket to the client.
 */
package com.quavorio.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;

import com.quavorio.fs18.FS18Activity;
import com.quavorio.fs18.Host;
import com.quavorio.fs18.engine.ShadowBluetoothClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Bluetooth multiplayer through the activity's client and server, with Robolectric's Bluetooth
 * shadows as the device. The test plays the remote peer through the shadow sockets' pipes.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
  /**
   * Built from the bytes of "fs18" as a name-based UUID, so every run gets the same value; the
   * test passes it when it makes RFCOMM sockets on a remote device ahead of the client code.
   */
  private static final UUID GAME_UUID = UUID.nameUUIDFromBytes("fs18".getBytes());

  private FS18Activity m_activity;
  private BluetoothAdapter m_adapter;
  /**
   * Filled by startAccepting so that tearDown can interrupt and join each thread; a thread left
   * blocked in accept would outlive its test.
   */
  private final List<Thread> m_acceptThreads = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    Host.startProviders();
    // Each test is a new app process: no adapter is cached from an earlier one.
    ReflectionHelpers.setStaticField(BluetoothBase.class, "s_bluetoothAdapter", null);
    // setup() takes the activity through create, start and resume, so the Bluetooth objects the
    // tests fetch from it already exist.
    m_activity = Robolectric.buildActivity(FS18Activity.class).setup().get();
    // The adapter is taken through BluetoothBase so that the test shapes the very instance the
    // code under test caches; every test starts with it on unless the test turns it off.
    m_adapter = BluetoothBase.getBluetoothAdapter();
    shadowOf(m_adapter).setEnabled(true);
  }

  @After
  public void tearDown() throws Exception {
    // Robolectric's server socket does not end a blocking accept() when it is closed.
    for (Thread thread : m_acceptThreads) {
      thread.interrupt();
      // Each join waits at most 5 s, so a thread that ignores the interrupt delays tearDown rather
      // than hanging the run.
      thread.join(5000);
    }
  }

  private void grantPermissions() {
    // Grants the location permission and the three Bluetooth runtime permissions; tests that skip
    // this call exercise the refusal paths.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Checks the condition before each 5 ms sleep, so a condition that is already true returns at
    // once; 1000 tries give roughly 5 s before the AssertionError fails the test.
    for (int i = 0; i < 1000; i++) {
      if (condition.getAsBoolean())
        return;
      Thread.sleep(5);
    }
    throw new AssertionError("condition not reached");
  }

  /** Waits, running update step, until the peer has count bytes to read, and reads them. */
  private static byte[] awaitBytes(ShadowBluetoothSocket peer, int count, Runnable update) throws Exception {
    // The sink holds whatever the code under test wrote into the peer socket, so available()
    // counts the bytes sent to the remote side.
    InputStream sink = peer.getOutputStreamSink();
    await(() -> {
      // update runs on every poll because bytes usually appear only after the server or client
      // state machine has moved on.
      update.run();
      try {
        return sink.available() >= count;
      } catch (IOException e) {
        // Rethrown unchecked because the lambda cannot throw a checked IOException.
        throw new AssertionError(e);
      }
    });
    byte[] bytes = new byte[count];
    // One read must deliver all count bytes; a shorter read fails here instead of leaving bytes
    // behind for the next check.
    assertEquals(count, sink.read(bytes, 0, count));
    return bytes;
  }

  private BluetoothDevice device(String address, String name, int majorClass) {
    BluetoothDevice device = m_adapter.getRemoteDevice(address);
    ShadowBluetoothDevice shadow = Shadow.extract(device);
    shadow.setName(name);
    // The major class is what lets the client tell a phone from a headset, as the
    // unsuitable-device test shows; it is set through the hidden int constructor.
    shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, majorClass)));
    return device;
  }

  private void found(BluetoothDevice device) {
    Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    m_activity.sendBroadcast(intent);
    // The broadcast reaches the activity's receiver only when the main looper runs, so it is idled
    // before the test continues.
    shadowOf(Looper.getMainLooper()).idle();
  }

  // --- server ---

  /** Starts accepting on a visible adapter and gives the listening socket. */
  private BluetoothServerSocket startAccepting(BluetoothServer server) {
    server.startAccepting();
    // With the adapter already discoverable, the update below goes straight to Accepting without
    // asking the user for visibility.
    shadowOf(m_adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
    server.update(1.0f);
    assertEquals(BluetoothServer.ServerState.Accepting, server.m_serverState);
    // The accept thread and its listening socket are private, so they are read by reflection, and
    // the thread is recorded for tearDown.
    Thread acceptThread = ReflectionHelpers.getField(server, "m_acceptThread");
    m_acceptThreads.add(acceptThread);
    return ReflectionHelpers.getField(acceptThread, "m_acceptSocket");
  }

  private static ShadowBluetoothSocket connect(BluetoothServerSocket listening, BluetoothDevice device) {
    ShadowBluetoothServerSocket shadow = Shadow.extract(listening);
    // deviceConnected simulates an incoming connection so the server's accept returns; the shadow
    // that comes back is the remote end the test drives.
    return shadowOf(shadow.deviceConnected(device));
  }

  /** Sends byte 99 until the server has made the peer a client, which receive() then accepts. */
  private static void joinAsClient(BluetoothServer server, ShadowBluetoothSocket peer, int slot) throws Exception {
    // The byte is written only once; the loop repeats update and receive until the server has read
    // it and promoted the peer.
    peer.getInputStreamFeeder().write(99);
    int[] count = {0};
    await(() -> {
      server.update(0.1f);
      // The count is reset to the buffer size before every call because receive overwrites it with
      // the number of bytes read.
      count[0] = 16;
      return server.receive(new byte[16], count, slot);
    });
  }

  @Test
  public void serverAcceptsAClientHandshakesAndExchangesBytes() throws Exception {
    grantPermissions();
    BluetoothServer server = m_activity.getBluetoothServer();
    // Two client slots, so 0 and 1 are the only valid slots.
    assertTrue(server.init("fs18", 2));
    server.setUsername("FarmerJoe_Player01");

    // Not visible yet: one request for 300 s of visibility, however often it is retried.
    server.startAccepting();
    server.update(1.0f);
    Intent visibility = shadowOf(m_activity).getNextStartedActivity();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, visibility.getAction());
    assertEquals(300, visibility.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    // The visibility request started by the first update takes window focus from the activity.
    assertFalse(m_activity.getWindowHasFocus());
    server.update(1.0f);
    assertNull(shadowOf(m_activity).getNextStartedActivity());
    // The state only leaves StartAccepting once startAccepting makes the adapter discoverable.
    assertEquals(BluetoothServer.ServerState.StartAccepting, server.m_serverState);

    BluetoothServerSocket listening = startAccepting(server);
    ShadowBluetoothSocket peer = connect(listening, device("00:11:22:33:44:55", "Tractor Phone", BluetoothClass.Device.Major.PHONE));

    // Discovery probe: 100 gets 117 and the username.
    peer.getInputStreamFeeder().write(100);
    // The reply has 16 bytes: the byte 117 followed by a 15-byte name field.
    byte[] reply = awaitBytes(peer, 16, () -> server.update(0.1f));
    assertEquals(117, reply[0]);
    // "FarmerJoe_Player01" has 18 characters, so the 15-byte field keeps only "FarmerJoe_Playe".
    assertEquals("FarmerJoe_Playe", new String(reply, 1, 15, StandardCharsets.UTF_8));

    // 99 makes it client 0.
    joinAsClient(server, peer, 0);

    assertTrue(server.send(new byte[] {1, 2, 3}, 3, 0));
    // The bytes reach the peer without an update call, so send writes to the socket directly.
    assertArrayEquals(new byte[] {1, 2, 3}, awaitBytes(peer, 3, () -> {}));
    peer.getInputStreamFeeder().write(new byte[] {9, 8});
    byte[] buffer = new byte[16];
    int[] count = {16};
    // receive returns the 2 fed bytes and lowers count from the 16-byte buffer size to 2.
    assertTrue(server.receive(buffer, count, 0));
    assertEquals(2, count[0]);
    assertEquals(9, buffer[0]);
    assertEquals(8, buffer[1]);

    // Slot 1 is empty.
    count[0] = 16;
    // Slot 1 lies within the two slots but holds no client, while slot 2 is past them; both calls
    // are refused.
    assertFalse(server.receive(buffer, count, 1));
    assertFalse(server.send(buffer, 1, 1));
    assertFalse(server.send(buffer, 1, 2));
  }

  @Test
  public void serverKeepsAClientPendingWhileFullAndFreesSlotsOnDisconnect() throws Exception {
    grantPermissions();
    BluetoothServer server = m_activity.getBluetoothServer();
    // A single slot, so a second peer cannot be promoted while the first one holds slot 0.
    server.init("fs18", 1);
    BluetoothServerSocket listening = startAccepting(server);
    ShadowBluetoothSocket firstPeer = connect(listening, device("00:11:22:33:44:01", "First", BluetoothClass.Device.Major.PHONE));
    joinAsClient(server, firstPeer, 0);

    // The second client finds the server full and stays pending.
    ShadowBluetoothSocket secondPeer = connect(listening, device("00:11:22:33:44:02", "Second", BluetoothClass.Device.Major.PHONE));
    secondPeer.getInputStreamFeeder().write(99);
    // The pending state shows only in the server's log, so each poll scans the lines under the
    // BluetoothServer tag.
    await(() -> {
      server.update(0.1f);
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluetoothServer")) {
        if (item.msg.contains("'Second' cannot switch to connected state as server is full"))
          return true;
      }
      return false;
    });
    // The number it was given is handed back.
    assertFalse(m_activity.getNetworkUtil().removeBluetoothClient(1));

    // Disconnecting the first client frees its slot, which the second then takes.
    assertTrue(server.disconnectClient(0));
    int[] count = {16};
    assertFalse(server.receive(new byte[16], count, 0));
    joinAsClient(server, secondPeer, 0);
    // A byte written after the promotion arrives through slot 0, which shows that the slot now
    // belongs to the second peer.
    secondPeer.getInputStreamFeeder().write(42);
    count[0] = 16;
    byte[] buffer = new byte[16];
    assertTrue(server.receive(buffer, count, 0));
    assertEquals(42, buffer[0]);

    // stopConnections closes the sockets and frees the slots; the listener keeps running.
    assertTrue(server.stopConnections());
    count[0] = 16;
    assertFalse(server.receive(buffer, count, 0));
    // addBluetoothClient hands out 0 again, which shows that stopConnections returned slot 0 to
    // the pool.
    assertEquals(0, m_activity.getNetworkUtil().addBluetoothClient());
    assertEquals(BluetoothServer.ServerState.Accepting, server.m_serverState);

    // stopAccepting closes the listening socket, which ends the accept thread. (A real socket's
    // close makes the blocked accept() fail; Robolectric's needs an interrupt for that.)
    Thread acceptThread = m_acceptThreads.get(0);
    assertTrue(server.stopAccepting());
    // The shadow server socket's private closed flag shows that stopAccepting closed the listening
    // socket.
    assertTrue((Boolean) ReflectionHelpers.getField(Shadow.extract(listening), "closed"));
    assertEquals(BluetoothServer.ServerState.Init, server.m_serverState);
    acceptThread.interrupt();
    acceptThread.join(5000);
    // isAlive confirms that the interrupted thread left accept and finished within the 5 s join.
    assertFalse(acceptThread.isAlive());
  }

  @Test
  public void serverDoesNotStartWithoutPermissionsOrAdapter() {
    BluetoothServer server = m_activity.getBluetoothServer();
    server.init("fs18", 2);
    server.startAccepting();
    // Without permissions, update neither asks for visibility nor leaves StartAccepting.
    server.update(1.0f);
    assertNull(shadowOf(m_activity).getNextStartedActivity());
    assertEquals(BluetoothServer.ServerState.StartAccepting, server.m_serverState);

    grantPermissions();
    shadowOf(m_adapter).setEnabled(false);
    // With permissions granted but the adapter off, the outcome is the same, so both conditions
    // gate the visibility request.
    server.update(1.0f);
    assertNull(shadowOf(m_activity).getNextStartedActivity());
    assertEquals(BluetoothServer.ServerState.StartAccepting, server.m_serverState);
  }

  @Test
  public void serverLogsScanModeChanges() {
    Intent intent = new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
    intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE);
    intent.putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
    // The intent carries the previous and new modes, and the expected log prints the raw int
    // values of SCAN_MODE_CONNECTABLE and SCAN_MODE_CONNECTABLE_DISCOVERABLE.
    m_activity.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
    boolean logged = false;
    // Once any line matches exactly, the |= keeps logged true.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluetoothServer"))
      logged |= item.msg.equals("Bluetooth scan mode changed from 21 to 23");
    assertTrue(logged);
  }

  // --- client ---

  /** Finds host, answers the probe with 117 and name, and waits until the server is listed. */
  private void discoverServer(BluetoothClient client, BluetoothDevice host, String name) throws Exception {
    // Created before found() so that this socket is the one the client's discovery probe connects
    // with.
    ShadowBluetoothSocket probe = shadowOf(host.createRfcommSocketToServiceRecord(GAME_UUID));
    found(host);
    // The client probes each found device by writing the single byte 100.
    assertArrayEquals(new byte[] {100}, awaitBytes(probe, 1, () -> client.update(0.1f)));
    byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
    probe.getInputStreamFeeder().write(117);
    probe.getInputStreamFeeder().write(nameBytes);
    // After the reply byte 117 and the name bytes, a zero byte ends the name.
    probe.getInputStreamFeeder().write(0);
    // The expected count is one more than before, so the helper also works when servers are
    // already listed.
    int listed = client.getNumServers() + 1;
    await(() -> {
      client.update(0.1f);
      return client.getNumServers() == listed;
    });
    // Robolectric's device shadow hands out one socket, which the probe has closed; a new
    // connection needs a new one.
    ShadowBluetoothDevice.reset();
  }

  @Test
  public void clientDiscoversAServerConnectsAndExchangesBytes() throws Exception {
    grantPermissions();
    BluetoothClient client = m_activity.getBluetoothClient();
    // With permissions granted, startDiscovery starts adapter discovery at once.
    assertTrue(client.init("fs18"));
    assertTrue(client.startDiscovery());
    assertTrue(m_adapter.isDiscovering());

    BluetoothDevice host = device("AA:BB:CC:DD:EE:01", "Host Phone", BluetoothClass.Device.Major.PHONE);
    discoverServer(client, host, "Harvest Host");
    assertEquals(1, client.getNumServers());
    assertEquals("Harvest Host", client.getServerName(0));
    // An index past the list gives null instead of throwing.
    assertNull(client.getServerName(1));

    // Connecting is polled until done; the server is greeted with 0x63.
    ShadowBluetoothSocket data = shadowOf(host.createRfcommSocketToServiceRecord(GAME_UUID));
    // Each call reports progress in status[0]; the loop ends when status[0] is 0, and it allows
    // about 5 s of polling.
    int[] status = {0};
    boolean connected = false;
    for (int i = 0; i < 1000; i++) {
      connected = client.connectToServer(0, status);
      if (status[0] == 0)
        break;
      Thread.sleep(5);
    }
    assertTrue(connected);
    assertEquals(0, status[0]);
    // 0x63 is 99, the same byte the server tests write to become a client.
    assertArrayEquals(new byte[] {0x63}, awaitBytes(data, 1, () -> {}));

    // The client's send and receive take 16 as the slot argument throughout.
    assertTrue(client.send(new byte[] {4, 5}, 2, 16));
    assertArrayEquals(new byte[] {4, 5}, awaitBytes(data, 2, () -> {}));
    data.getInputStreamFeeder().write(new byte[] {7, 6, 5});
    byte[] buffer = new byte[16];
    int[] count = {16};
    assertTrue(client.receive(buffer, count, 16));
    assertEquals(3, count[0]);
    assertEquals(7, buffer[0]);
    count[0] = 16;
    // With the connection open but nothing fed, receive still succeeds and sets count to 0.
    assertTrue(client.receive(buffer, count, 16));
    assertEquals(0, count[0]);

    // After the disconnect, send and receive both fail.
    assertTrue(client.disconnectFromServer());
    assertFalse(client.send(new byte[] {1}, 1, 16));
    count[0] = 16;
    assertFalse(client.receive(buffer, count, 16));

    assertTrue(client.stopConnections());
    // stopConnections also empties the list of discovered servers.
    assertEquals(0, client.getNumServers());
    assertTrue(client.stopDiscovery());
    assertFalse(m_adapter.isDiscovering());
  }

  @Test
  public void clientWithoutPermissionsExplainsOnceAndRetries() {
    BluetoothClient client = m_activity.getBluetoothClient();
    // The engine shadow counts how often the permission explanation was shown.
    ShadowBluetoothClient engine = Shadow.extract(client);
    client.init("fs18");
    assertFalse(client.startDiscovery());
    // Without permissions, startDiscovery fails and shows the explanation once.
    assertEquals(1, engine.permissionExplanationsShown);
    client.update(1.1f);
    client.update(1.1f);
    // Further updates of 1.1 s each retry without showing the explanation again.
    assertEquals(1, engine.permissionExplanationsShown);
    assertFalse(m_adapter.isDiscovering());

    grantPermissions();
    client.update(1.1f);
    // Once permissions are granted, the next update starts discovery without another explanation.
    assertTrue(m_adapter.isDiscovering());
    assertEquals(1, engine.permissionExplanationsShown);
  }

  @Test
  public void clientSkipsRefusedAndUnsuitableDevicesAndDropsUnseenServers() throws Exception {
    grantPermissions();
    BluetoothClient client = m_activity.getBluetoothClient();
    client.init("fs18");
    client.startDiscovery();

    // A device that refuses the probe becomes unusable.
    BluetoothDevice refusing = device("AA:BB:CC:DD:EE:02", "Busy Laptop", BluetoothClass.Device.Major.COMPUTER);
    BluetoothSocket refused = refusing.createRfcommSocketToServiceRecord(GAME_UUID);
    // The socket throws when connect is called, so the probe fails and the device is marked
    // unusable.
    shadowOf(refused).setConnectException(new IOException("connection refused"));
    refused.close();
    found(refusing);
    await(() -> {
      client.update(0.1f);
      // The probe runs on its own thread; the client clears m_discoveryConnectThread once the
      // refusal has been handled.
      return ReflectionHelpers.getField(client, "m_discoveryConnectThread") == null;
    });
    // Found a second time, the refused device is skipped without another log line.
    found(refusing);
    // A headset is no game server.
    found(device("AA:BB:CC:DD:EE:03", "Headset", BluetoothClass.Device.Major.AUDIO_VIDEO));
    // The audio/video headset is rejected by its class and, despite two broadcasts, logged once.
    found(device("AA:BB:CC:DD:EE:03", "Headset", BluetoothClass.Device.Major.AUDIO_VIDEO));
    List<String> unusable = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BluetoothClient")) {
      if (item.msg.startsWith("onReceive(): unusable device"))
        unusable.add(item.msg);
    }
    // The list holds exactly one entry per device, so repeated broadcasts for a known device are
    // not logged again.
    assertEquals(List.of("onReceive(): unusable device 'Busy Laptop'", "onReceive(): unusable device 'Headset'"), unusable);
    assertEquals(0, client.getNumServers());

    // A listed server is dropped once it has not been seen for 20 s.
    ShadowBluetoothDevice.reset();
    // The reset above clears the device shadows, so this host's socket is fresh.
    BluetoothDevice host = device("AA:BB:CC:DD:EE:04", "Host Phone", BluetoothClass.Device.Major.PHONE);
    discoverServer(client, host, "Harvest Host");
    // After 19.5 s the server is still listed; one more second, 20.5 s in all, drops it.
    client.update(19.5f);
    assertEquals(1, client.getNumServers());
    client.update(1.0f);
    assertEquals(0, client.getNumServers());
  }

  // --- base ---

  @Test
  public void baseReportsAdapterSocketsGamepadsAndDeviceIds() throws Exception {
    BluetoothBase base = m_activity.getBluetoothBase();
    grantPermissions();
    assertTrue(base.getBluetoothEnabled());
    m_adapter.setName("Farm Phone");
    assertEquals("Farm Phone", base.getBluetoothName());
    ShadowBuild.setManufacturer("Amazon");
    ShadowBuild.setModel("AFTMM");
    // With permissions the adapter reports enabled, but after ShadowBuild sets a particular
    // manufacturer and model getBluetoothEnabled returns false, so the build identity is checked
    // as well.
    assertFalse(base.getBluetoothEnabled());
    assertEquals("AFTMM", base.getModelName());

    assertFalse(base.closeSocket(null));
    BluetoothSocket socket = m_adapter.getRemoteDevice("AA:BB:CC:DD:EE:05").createRfcommSocketToServiceRecord(GAME_UUID);
    // closeSocket returns false for null and true after closing a real socket.
    assertTrue(base.closeSocket(socket));

    InputManager inputManager = (InputManager) m_activity.getSystemService(Context.INPUT_SERVICE);
    assertFalse(base.samsungGamepadConnected());
    shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(11).setName("Mad Catz Keyboard")
        .setSources(InputDevice.SOURCE_KEYBOARD).build());
    // A keyboard whose name matches does not count, but the device with a gamepad source does, so
    // both name and source are checked.
    assertFalse(base.madCatzGamepadConnected());
    shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(12).setName("Mad Catz C.T.R.L.R")
        .setSources(InputDevice.SOURCE_GAMEPAD).build());
    assertTrue(base.madCatzGamepadConnected());
    shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(13).setName("Samsung Game Pad EI-GP20 2")
        .setSources(InputDevice.SOURCE_JOYSTICK).build());
    // A joystick name with an added suffix is not matched while the exact name is, so a name that
    // only begins with the expected one is not enough.
    assertFalse(base.samsungGamepadConnected());
    shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(14).setName("Samsung Game Pad EI-GP20")
        .setSources(InputDevice.SOURCE_JOYSTICK).build());
    assertTrue(base.samsungGamepadConnected());

    assertEquals("'Host Phone', MAC: AA:BB:CC:DD:EE:06",
        BluetoothBase.getDevId(device("AA:BB:CC:DD:EE:06", "Host Phone", BluetoothClass.Device.Major.PHONE)));
    // getDevId puts the quoted name before the MAC and omits the name when the device has none.
    assertEquals("MAC: AA:BB:CC:DD:EE:07", BluetoothBase.getDevId(m_adapter.getRemoteDevice("AA:BB:CC:DD:EE:07")));
  }
}
