/*
 * Runs BluetoothLeService against a simulated alarm and checks the packets it writes, the
 * broadcasts and the foreground notification it posts, and its reconnects. Before each test a fff0
 * service is built whose fff2 characteristic records every value the service sets on it, and each
 * new connection to the device offers that service. startAndConnect starts the service as Android
 * would and waits for the first two packets, and alarmSends then plays data arriving from the
 * alarm. The service works on its own threads, so checks that depend on it poll through await,
 * which also idles the main looper. In every expected seven-byte packet, the seven bytes add up to
 * a multiple of 256.
 */
package com.ixteno.nemesis.ble_remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The alarm link as Android runs it: the test plays the alarm through Robolectric's Bluetooth
 * shadows (service fff0: fff1 notifies, fff2 takes the app's packets).
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest
{
    /**
     * A counter shared by every instance; JUnit makes a new instance for each test, so each test
     * gets the next number.
     */
    private static int tests;
    /**
     * Sent first on each new link: 0xA1, 0x00, the four default key bytes 41 42 43 44 and 0x55.
     */
    private static final byte[] HELLO = {(byte) 0xA1, 0x00, 0x41, 0x42, 0x43, 0x44, 0x55};
    /**
     * Arm packet with the default key; the byte sum 0x01+0x41+0x42+0x43+0x44 = 0x10B, and adding
     * 0xF5 makes it 0x200.
     */
    private static final byte[] ARM = {0x01, 0x00, 0x41, 0x42, 0x43, 0x44, (byte) 0xF5};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * With mac the device is fixed per test, e.g. 00:11:22:33:AA:01 for the first instance and :02
     * for the second.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // each test its own alarm, away from the threads that an earlier test's service left running
    private final String mac = String.format("00:11:22:33:AA:%02X", ++tests);
    private final BluetoothDevice device = adapter.getRemoteDevice(mac);
    /**
     * Synchronized because the service adds to it from its own threads while the test reads it.
     */
    private final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
    private BluetoothGattCharacteristic fff1;
    private ServiceController<BluetoothLeService> controller;
    private BluetoothGatt gatt;

    @Before
    public void playTheAlarm()
    {
        BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // fff1 carries the alarm's notifications; it needs the configuration descriptor, which the
        // service writes to turn notifications on.
        fff1 = new BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        fff1.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        // fff2 is where the service writes its packets; the override below records each of them.
        BluetoothGattCharacteristic fff2 = new BluetoothGattCharacteristic(uuid("fff2"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        {
            @Override
            public boolean setValue(byte[] value)
            {
                // Copied so that a later change to the service's array cannot alter what the test
                // recorded.
                written.add(value.clone()); // what reaches the alarm
                return super.setValue(value);
            }
        };
        service.addCharacteristic(fff1);
        service.addCharacteristic(fff2);
        // Runs for each gatt the service opens on this device, including ones opened on reconnect,
        // so each link discovers fff0 and can notify on fff1.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(fff1);
        });
        // The service's own checks see Bluetooth as on unless a test turns it off.
        shadowOf(adapter).setEnabled(true);
        // With SetAlarm true the service keeps running; stopsItselfWhenTheAlarmIsOff turns it to
        // false.
        app.getSharedPreferences("data", 0).edit().putBoolean("SetAlarm", true).commit();
    }

    @After
    public void tearDown()
    {
        // Tests that destroy the service themselves set controller to null, so it is not destroyed
        // twice.
        if (controller != null)
        {
            controller.destroy();
        }
        // Leaves no Parse state for the next test.
        ParseReset.reset();
    }

    private static UUID uuid(String shortId)
    {
        // Expands a 16-bit id into the Bluetooth base UUID, e.g. "fff0" gives
        // 0000fff0-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    // Idles the main looper, where Parse and broadcasts deliver, until the condition holds
    static void await(Callable<Boolean> condition) throws Exception
    {
        // Waits at most 15 seconds; fail then throws and ends the test.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out");
            }
            // Runs posted main-thread work such as broadcasts and Parse callbacks, then sleeps 20
            // ms so the service's threads can move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private List<byte[]> packets(int command)
    {
        List<byte[]> found = new ArrayList<>();
        // Iterating a synchronized list needs its lock held, or a write from the service during
        // the loop could throw.
        synchronized (written)
        {
            for (byte[] packet : written)
            {
                // Picks packets by their first byte, e.g. packets(0x01) gives the arm packets in
                // the order they were written.
                if (packet[0] == (byte) command)
                {
                    found.add(packet);
                }
            }
        }
        return found;
    }

    private int broadcasts(String action)
    {
        // Counts every broadcast since the application started, so a count grows over the test and
        // never drops.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        int count = 0;
        for (int i = 0; i < sent.size(); i++)
        {
            count += action.equals(sent.get(i).getAction()) ? 1 : 0;
        }
        return count;
    }

    private Intent lastBroadcast(String action)
    {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the newest; returns null if none had this action.
        for (int i = sent.size() - 1; i >= 0; i--)
        {
            if (action.equals(sent.get(i).getAction()))
            {
                return sent.get(i);
            }
        }
        return null;
    }

    private Notification tile()
    {
        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        // The service posts its notification with id 1337, the same id it uses for the foreground
        // notification.
        return shadowOf(manager).getNotification(1337);
    }

    // Started as Android starts it, with the alarm's mac saved; returns once the hello is through
    private void startAndConnect() throws Exception
    {
        // The service reads the alarm's address from this preference on start.
        app.getSharedPreferences("Preference", 0).edit().putString("mac", mac).commit();
        // create and then startCommand with flags 0 and start id 1, as the system would start it.
        controller = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
        // The service opens the gatt on its own thread, so the test polls until it appears.
        await(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(mac);
        // The two packets are the hello and the one after it (0x32, or 0x33 with hand-free on).
        await(() -> written.size() >= 2);
    }

    private void alarmSends(int... packet)
    {
        // Each int is cut to its low byte, so 0xF0 becomes the byte -16.
        byte[] bytes = new byte[packet.length];
        for (int i = 0; i < packet.length; i++)
        {
            bytes[i] = (byte) packet[i];
        }
        fff1.setValue(bytes);
        // Calls the callback directly, as a notification on fff1 would arrive.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff1);
    }

    // Job 1
    @Test
    public void linksToTheAlarmRelaysItsDataAndReconnects() throws Exception
    {
        startAndConnect();
        Notification foreground = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(1337, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals(app.getPackageName() + "_01", foreground.getChannelId());
        // The hello comes first, then 0x32 with the default key; 0x32+0x41+0x42+0x43+0x44 = 0x13C
        // and 0xC4 brings it to 0x200.
        assertArrayEquals(HELLO, written.get(0));
        assertArrayEquals(new byte[]{0x32, 0x00, 0x41, 0x42, 0x43, 0x44, (byte) 0xC4}, written.get(1));
        // Single-byte 0xFE packets follow; the test waits for at least three of them.
        await(() -> packets(0xFE).size() >= 3);
        assertArrayEquals(new byte[]{(byte) 0xFE}, packets(0xFE).get(0));

        alarmSends(0x10, 0x01);
        // The alarm's data is relayed unchanged in the EXTRA_DATA of a broadcast.
        assertArrayEquals(new byte[]{0x10, 0x01}, lastBroadcast(BluetoothLeService.ACTION_DATA_AVAILABLE).getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
        assertEquals(1, broadcasts(BluetoothLeService.ACTION_GATT_CONNECTED));
        // isConnected turns true only once data has come from the alarm, as
        // boundCallerConnectsSendsAndDisconnects shows.
        assertTrue(controller.get().isConnected());
        assertEquals("Conectado a la Alarma.", tile().extras.getString(Notification.EXTRA_TEXT));
        // The notification's first button is Armar, its second Desarmar;
        // notificationButtonsArmAndDisarm presses them.
        assertEquals("Armar", tile().actions[0].title);
        assertEquals("Desarmar", tile().actions[1].title);

        // a 0x35 packet is not relayed
        alarmSends(0x35, 0x01);
        assertEquals(1, broadcasts(BluetoothLeService.ACTION_DATA_AVAILABLE));
        // The 0x35 packet brings a second connected broadcast instead.
        assertEquals(2, broadcasts(BluetoothLeService.ACTION_GATT_CONNECTED));

        shadowOf(gatt).notifyDisconnection(mac);
        assertEquals("Desconectado de la Alarma o Fuera de Alcance.", tile().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(broadcasts(BluetoothLeService.ACTION_GATT_DISCONNECTED) >= 1);
        // A second hello shows the service linked again on its own after the loss.
        await(() -> packets(0xA1).size() == 2);
        assertTrue(shadowOf(gatt).isConnected());
    }

    // Job 2
    @Test
    public void notificationButtonsArmAndDisarm() throws Exception
    {
        startAndConnect();
        // The tile gets its buttons once the alarm has sent data, as
        // linksToTheAlarmRelaysItsDataAndReconnects shows.
        alarmSends(0x10, 0x01);
        for (int button = 0; button < 2; button++)
        {
            // Each button's pending intent starts NotificationActionService; the test runs each
            // started intent by hand, Armar first, then Desarmar.
            tile().actions[button].actionIntent.send();
            Intent started = shadowOf(app).getNextStartedService();
            Robolectric.buildIntentService(BluetoothLeService.NotificationActionService.class, started).create().handleIntent();
        }
        // The disarm packet is awaited, since the arm and disarm packets are written from the
        // service's threads.
        await(() -> packets(0x02).size() == 1);
        assertArrayEquals(ARM, packets(0x01).get(0));
        // Disarm with the default key: 0x02+0x41+0x42+0x43+0x44 = 0x10C, and 0xF4 brings it to
        // 0x200.
        assertArrayEquals(new byte[]{0x02, 0x00, 0x41, 0x42, 0x43, 0x44, (byte) 0xF4}, packets(0x02).get(0));
    }

    private ParseObject learningUser(List<ParseObject> codes) throws Exception
    {
        // saveEventually needs the permission that Android grants at install, before Parse starts
        shadowOf(app).grantPermissions(permission.ACCESS_NETWORK_STATE);
        // Parse is reset and started again through the application's onCreate, so that it starts
        // after the permission is granted.
        ParseReset.reset();
        app.onCreate();
        ParseObject user = new ParseObject("Usuario");
        if (codes != null)
        {
            user.put("codes", codes);
        }
        // Saved at once so the user has an objectId the service can look up.
        user.save();
        // The service finds the user to save codes for through the current installation.
        ParseInstallation.getCurrentInstallation().put("user", user);
        return user;
    }

    private static ParseObject codeAlarm(String mac, byte[] code)
    {
        ParseObject entry = new ParseObject("CodeAlarm");
        entry.put("mac", mac);
        entry.put("code", code);
        return entry;
    }

    private static List<ParseObject> savedCodes(ParseObject user, int size) throws Exception
    {
        List<ParseObject> codes = new ArrayList<>();
        // Polls the server: each round reads the user again, fetches each code entry and retries
        // until there are exactly size entries.
        await(() -> {
            List<ParseObject> list = ParseQuery.getQuery("Usuario").get(user.getObjectId()).getList("codes");
            codes.clear();
            if (list != null)
            {
                for (ParseObject entry : list)
                {
                    // Entries in the list are only pointers; fetch loads their mac and code.
                    codes.add(entry.fetch());
                }
            }
            return codes.size() == size;
        });
        return codes;
    }

    // Job 3: low byte of each code byte plus KEY_DATA 41 42 43 44
    @Test
    public void learnsACodeStoresAndSavesItThenArmsWithIt() throws Exception
    {
        ParseObject user = learningUser(null);
        startAndConnect();
        // A learn packet: 0x91, 0x00, code bytes 10 20 F0 01, then 0x00.
        alarmSends(0x91, 0x00, 0x10, 0x20, 0xF0, 0x01, 0x00);
        // Code plus KEY_DATA byte by byte: 0x10+0x41=0x51, 0x20+0x42=0x62, 0xF0+0x43=0x133 keeps
        // 0x33, 0x01+0x44=0x45.
        byte[] key = {0x51, 0x62, 0x33, 0x45};
        assertArrayEquals(key, new WriteKeyToStorage(app).readByteArray(mac));
        // The learn is also broadcast once, as CMD_LEARN.
        assertEquals(1, broadcasts(BluetoothLeService.CMD_LEARN));

        List<ParseObject> codes = savedCodes(user, 1);
        assertEquals(mac, codes.get(0).getString("mac"));
        assertArrayEquals(key, codes.get(0).getBytes("code"));
        // The fourth arm packet is the first to carry the learned key.
        await(() -> packets(0x01).size() == 4);
        // 0x01+0x51+0x62+0x33+0x45 = 0x12C, and 0xD4 brings the sum to 0x200.
        assertArrayEquals(new byte[]{0x01, 0x00, 0x51, 0x62, 0x33, 0x45, (byte) 0xD4}, packets(0x01).get(3));
    }

    @Test
    public void learnedCodeIsAppendedOrReplacesThatMacsEntry() throws Exception
    {
        // The user already holds a code for another alarm, which must survive both learns.
        ParseObject user = learningUser(new ArrayList<>(Arrays.asList(codeAlarm("66:55:44:33:22:11", new byte[]{1, 2, 3, 4}))));
        startAndConnect();
        // A zero code gives the default key 41 42 43 44 and adds this mac's entry after the
        // existing one.
        alarmSends(0x91, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00);
        List<ParseObject> codes = savedCodes(user, 2);
        assertEquals("66:55:44:33:22:11", codes.get(0).getString("mac"));
        assertEquals(mac, codes.get(1).getString("mac"));

        // A second learn for the same mac: 01 01 01 01 plus 41 42 43 44 gives 42 43 44 45, which
        // replaces index 1 and leaves the list at two.
        alarmSends(0x91, 0x00, 0x01, 0x01, 0x01, 0x01, 0x00);
        byte[] key = {0x42, 0x43, 0x44, 0x45};
        await(() -> Arrays.equals(key, savedCodes(user, 2).get(1).getBytes("code")));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, savedCodes(user, 2).get(0).getBytes("code"));
    }

    @Test
    public void learnWithoutTheUserOnTheServerReportsTheError() throws Exception
    {
        // The installation points at a user that was never saved on the server, so saving the
        // learned code fails.
        ParseInstallation.getCurrentInstallation().put("user", ParseObject.createWithoutData("Usuario", "gone000001"));
        startAndConnect();
        alarmSends(0x91, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00);
        await(() -> broadcasts(BluetoothLeService.ERROR_SAVE_ALARM) == 1);
    }

    // Job 4
    @Test
    public void handFreeHoldsAWakeLockAndSendsTheSignalStrength() throws Exception
    {
        // Hand-free status 1 must be stored before the service starts, since it is read on start.
        new WriteKeyToStorage(app).writeHandFreeStatus((byte) 1);
        startAndConnect();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // With hand-free on, the second packet is 0x33 rather than 0x32.
        assertEquals(0x33, written.get(1)[0]);
        shadowOf(gatt).setRssi(-60);
        // Packets starting 0x78 carry the signal strength; the test waits for a second one so it
        // sees the rssi of -60.
        await(() -> packets(0x78).size() >= 2);
        byte[] keepAlive = packets(0x78).get(packets(0x78).size() - 1);
        // Its second byte is -40 for an rssi of -60; the last byte brings the sum
        // 0x78+0xD8+0x41+0x42+0x43+0x44 to 0x300.
        assertArrayEquals(new byte[]{0x78, -40, 0x41, 0x42, 0x43, 0x44, (byte) 0xA6}, keepAlive);
        // With hand-free on, no 0xFE packets are sent.
        assertTrue(packets(0xFE).isEmpty());
    }

    // A second start of the running service keeps one wake lock and one button receiver
    @Test
    public void secondStartLeavesOneWakeLockAndOneArmPerButton() throws Exception
    {
        new WriteKeyToStorage(app).writeHandFreeStatus((byte) 1);
        startAndConnect();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // A second start of the same running service, with start id 2.
        controller.startCommand(0, 2);
        app.sendBroadcast(new Intent("ButtonNoti" + app.getString(R.string.app_name)).putExtra("button", "armar"));
        shadowOf(Looper.getMainLooper()).idle();
        // One arm packet for one button press shows that the second start left a single receiver.
        assertEquals(1, packets(0x01).size());

        controller.destroy();
        // Destroyed here so the check below sees the lock released; null keeps tearDown from
        // destroying it again.
        controller = null;
        assertFalse(first.isHeld());
    }

    private void bluetoothTurns(int state)
    {
        // The adapter reads as on only for STATE_ON, so the service sees it off while it is
        // turning off.
        shadowOf(adapter).setEnabled(state == BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // The main looper runs the registered receivers for the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 5
    @Test
    public void bluetoothOffDisconnectsAndOnConnectsAgain() throws Exception
    {
        startAndConnect();
        await(() -> packets(0xFE).size() >= 3); // the first link's set-up is over
        bluetoothTurns(BluetoothAdapter.STATE_TURNING_OFF);
        bluetoothTurns(BluetoothAdapter.STATE_OFF);
        assertTrue(broadcasts(BluetoothLeService.ACTION_GATT_DISCONNECTED) >= 1);
        // Turning Bluetooth off closes the link's gatt.
        assertTrue(shadowOf(gatt).isClosed());

        bluetoothTurns(BluetoothAdapter.STATE_ON);
        // Turning it on again opens a new gatt rather than reusing the closed one.
        await(() -> shadowOf(device).getBluetoothGatts().size() == 2);
        gatt = shadowOf(device).getBluetoothGatts().get(1);
        shadowOf(gatt).notifyConnection(mac);
        // The hello on the new link is the second one overall.
        await(() -> packets(0xA1).size() == 2);
    }

    // Job 6: on start, and from the reconnect timer once the link is lost
    @Test
    public void stopsItselfWhenTheAlarmIsOff() throws Exception
    {
        app.getSharedPreferences("data", 0).edit().putBoolean("SetAlarm", false).commit();
        ServiceController<BluetoothLeService> off = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
        // With SetAlarm false the service stops itself as soon as it starts.
        assertTrue(shadowOf(off.get()).isStoppedBySelf());
        off.destroy();

        app.getSharedPreferences("data", 0).edit().putBoolean("SetAlarm", true).commit();
        startAndConnect();
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        app.getSharedPreferences("data", 0).edit().putBoolean("SetAlarm", false).commit();
        shadowOf(gatt).notifyDisconnection(mac);
        // After the link is lost, the reconnect timer reads SetAlarm again and stops the service.
        await(() -> shadowOf(controller.get()).isStoppedBySelf());

        // with Bluetooth off there is no link; the reconnect timer stops the service all the same
        shadowOf(adapter).setEnabled(false);
        app.getSharedPreferences("data", 0).edit().putBoolean("SetAlarm", true).commit();
        // Started with Bluetooth off, so no gatt is opened.
        ServiceController<BluetoothLeService> unlinked = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
        app.getSharedPreferences("data", 0).edit().putBoolean("SetAlarm", false).commit();
        await(() -> shadowOf(unlinked.get()).isStoppedBySelf());
        // It also leaves the foreground when it stops.
        assertTrue(shadowOf(unlinked.get()).isForegroundStopped());
        unlinked.destroy();
    }

    // Job 7: a screen binds to the running service and connects to the alarm it picked
    @Test
    public void boundCallerConnectsSendsAndDisconnects() throws Exception
    {
        // Started without a stored mac, so it connects only when the bound caller asks.
        controller = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
        BluetoothLeService service = ((BluetoothLeService.LocalBinder) controller.get().onBind(new Intent())).getService();
        // connect opens the link to the given alarm and returns true.
        assertTrue(service.connect(mac));
        assertEquals(mac, service.GetMac());
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(mac);
        // The link is up but no data has come, so isConnected is still false.
        assertFalse(service.isConnected());
        alarmSends(0x10, 0x01);
        assertTrue(service.isConnected());

        // SendData(0x01, 0x00, mac) writes the arm packet with the key for that mac, here the
        // default.
        service.SendData((byte) 0x01, (byte) 0x00, mac);
        assertArrayEquals(ARM, packets(0x01).get(0));

        // disconnect(true) closes the gatt and sends a disconnected broadcast.
        service.disconnect(true);
        assertFalse(service.isConnected());
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(broadcasts(BluetoothLeService.ACTION_GATT_DISCONNECTED) >= 1);
    }
}
