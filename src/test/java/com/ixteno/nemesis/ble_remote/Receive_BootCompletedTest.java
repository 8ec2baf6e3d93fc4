/*
 * Checks that the boot broadcast starts BluetoothLeService only when the device has Bluetooth LE,
 * a Bluetooth service is present and the alarm is on. Each case sets these conditions, sends
 * ACTION_BOOT_COMPLETED, runs the main looper and reads the service start that followed, if any.
 */
package com.ixteno.nemesis.ble_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Receive_BootCompletedTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        ParseReset.reset();
    }

    private Intent bootStarts(boolean ble, boolean setAlarm)
    {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        app.getSharedPreferences("data", 0).edit().putBoolean("SetAlarm", setAlarm).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes the start off the queue, so each call sees only its own
        // boot; null means nothing was started.
        return shadowOf(app).getNextStartedService();
    }

    // Job 8
    @Test
    public void bootStartsTheServiceWhenTheAlarmIsOn()
    {
        Intent started = bootStarts(true, true);
        assertEquals(BluetoothLeService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bootStartsNothingWithoutBleAnAdapterOrTheAlarm()
    {
        // Each call changes one condition: no BLE feature, then the alarm off.
        assertNull(bootStarts(false, true));
        assertNull(bootStarts(true, false));
        // Removing the Bluetooth system service gives no adapter, even with BLE and the alarm on.
        shadowOf(app).removeSystemService(Context.BLUETOOTH_SERVICE);
        assertNull(bootStarts(true, true));
    }
}
