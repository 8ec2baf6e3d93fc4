package com.ixteno.nemesis.ble_remote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * Runs at boot and starts BluetoothLeService again, but only when BLE exists and the "SetAlarm"
 * preference was left on.
 */
public class Receive_BootCompleted extends BroadcastReceiver
{
    private BluetoothAdapter mBluetoothAdapter;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Fabric.with(context, new Crashlytics()); // We start the use of fabric
        SharedPreferences coleccion = context.getSharedPreferences("data", Context.MODE_PRIVATE); // We get the shared preferences
        try
        {
            boolean isJellyBeanOrAbove = false; // True if the android is from JB or a above api
            boolean isDeviceSupportingBLE = false; // True if the device supports the use of BLE
            // BLE APIs need API 18, so both this check and the feature check must pass before
            // touching BluetoothManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                isJellyBeanOrAbove = true;
            }
            isDeviceSupportingBLE = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            /********************************************************************************************************************************
             * If the device is compatible with BLE(Bluetooth Low Energy)
             * We instantiate the BluetoothManager
             *******************************************************************************************************************************/
            if (isDeviceSupportingBLE && isJellyBeanOrAbove)
            {
                final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE); // BlueTooth Manager
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) // If the api is JB MR2 or above
                {
                    mBluetoothAdapter = bluetoothManager.getAdapter(); // We get the adapter
                }
            }


            // Every receive reaches this point, but the service starts only for BOOT_COMPLETED; a
            // null action throws here and ends up in the catch.
            if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) // If the phone is just booting
            {
                if (mBluetoothAdapter!=null)
                {
                    boolean alarmSet = coleccion.getBoolean("SetAlarm", false);
                    if (alarmSet)
                    {
                        // From API 26 a service started from the background must go through
                        // startForegroundService, and the service then has to call startForeground
                        // soon after.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            context.startForegroundService(new Intent(context, BluetoothLeService.class));
                        }else{
                            context.startService(new Intent(context, BluetoothLeService.class));
                        }

                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including a missing Bluetooth service, is only reported, so the
            // broadcast never crashes the app.
            Crashlytics.logException(e);
        }
    }
}
