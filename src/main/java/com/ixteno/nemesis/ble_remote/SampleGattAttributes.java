package com.ixteno.nemesis.ble_remote;

/**
 * GATT attributes the service uses.
 */
public class SampleGattAttributes
{
    // The standard Client Characteristic Configuration descriptor, written to enable notifications
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
