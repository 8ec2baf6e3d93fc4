package com.ixteno.nemesis.ble_remote;

import android.app.Application;

import com.parse.Parse;

/**
 * The application: holds the shared key bytes and starts Parse with the server named in the
 * settings (meta-data com.parse.APPLICATION_ID, com.parse.CLIENT_KEY and @string/parse_server_url).
 */
public class MyApp extends Application
{
    // Added to the four code bytes of a learn packet to make the new key
    public final byte[] KEY_DATA = new byte[]{0x41, 0x42, 0x43, 0x44};
    // Hex digits for byteArrayToHexString
    public final char[] hexArray = "0123456789ABCDEF".toCharArray();

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The builder reads the application id and client key from the manifest's meta-data
        Parse.initialize(new Parse.Configuration.Builder(this)
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
