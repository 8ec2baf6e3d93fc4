package com.ixteno.nemesis.ble_remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WriteKeyToStorageTest
{
    private static final byte[] DEFAULT_KEY = {0x41, 0x42, 0x43, 0x44};

    private final Context context = RuntimeEnvironment.getApplication();
    private final WriteKeyToStorage storage = new WriteKeyToStorage(context);

    @After
    public void tearDown()
    {
        ParseReset.reset();
    }

    // Job 12: a key, the MAC, the name and the hand-free status are kept and read back
    @Test
    public void keepsKeyMacNameAndHandFreeStatus()
    {
        storage.write(new byte[]{1, 2, 3, 4}, "AA:BB:CC:DD:EE:FF");
        storage.writeMac("AA:BB:CC:DD:EE:FF");
        storage.writeName("Alarma");
        storage.writeHandFreeStatus((byte) 1);

        assertArrayEquals(new byte[]{1, 2, 3, 4}, storage.readByteArray("AA:BB:CC:DD:EE:FF"));
        assertEquals("AA:BB:CC:DD:EE:FF", storage.readAdd());
        assertEquals("Alarma", storage.readName());
        assertEquals(1, storage.readHandFreeStatus());
    }

    @Test
    public void missingOrShortKeyGivesTheDefaultAndNoHandFree()
    {
        assertArrayEquals(DEFAULT_KEY, storage.readByteArray("11:22:33:44:55:66"));
        storage.write(new byte[]{9, 9}, "11:22:33:44:55:66");
        assertArrayEquals(DEFAULT_KEY, storage.readByteArray("11:22:33:44:55:66"));
        assertEquals(0, storage.readHandFreeStatus());
    }

    // Files left empty (an empty value, or a write that failed after the file was opened) read as
    // missing ones; the reads run on a thread of their own, so that a hang fails the test
    @Test
    public void emptyFilesGiveTheDefaults() throws Exception
    {
        storage.write(new byte[0], "11:22:33:44:55:66");
        storage.writeMac("");
        storage.writeName("");
        storage.write(new byte[0], "blefilenameHnadFree");

        FutureTask<Object[]> reads = new FutureTask<>(() -> new Object[]{storage.readByteArray("11:22:33:44:55:66"), storage.readAdd(), storage.readName(), storage.readHandFreeStatus()});
        Thread reader = new Thread(reads);
        reader.setDaemon(true);
        reader.start();
        assertArrayEquals(new Object[]{DEFAULT_KEY, "", "", (byte) 0}, reads.get(10, TimeUnit.SECONDS));
    }
}
