package com.ixteno.nemesis.ble_remote;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Each value is kept in its own private file in internal storage, and every write replaces the
 * whole file.
 */
public class WriteKeyToStorage
{
    // This class saves to the internal storage the key of the user

    private static final String BLE_FILE_NAME = "blefilename";
    private static final String BLE_NAME_HANDFREE = "blefilenameHnadFree";
    private static final String BLE_ADD_FILE_NAME = "blefilenameAddress";
    private static final String BLE_NAME_FILE_NAME = "blefilenameName";
    private Context m_context;

    public WriteKeyToStorage(Context c)
    {
        m_context = c;
    }

    // Method for writting the status handFree to memory
    public void writeHandFreeStatus(byte key)
    {
        try {
            FileOutputStream fout = m_context.openFileOutput(BLE_NAME_HANDFREE, Context.MODE_PRIVATE);
            try {
                fout.write(key);
            } finally {
                fout.close();
            }
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    // Method for reading the status handFree from memory
    public byte readHandFreeStatus()
    {
        try {
            FileInputStream fin = m_context.openFileInput(BLE_NAME_HANDFREE);
            // available() is taken as the whole file length, so the buffer is sized for one read
            // of the entire file.
            byte[] data = new byte[fin.available()];
            while (fin.read(data) > 0) {
            }
            fin.close();
            if (data.length == 0)
                return 0x00;
            return data[0];
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return 0x00;
    }

    /**
     * Generic method for writing byte array to memory
     * @param key byte array of the data
     * @param name name of the file
     */
    public void write(byte[] key, String name)
    {
        try {
            FileOutputStream fout = m_context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                fout.write(key);
            } finally {
                fout.close();
            }
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Generic method for readting data from memory into byte array
     * @param name name of the file to read
     * @return byte array with the data read
     */
    public byte[] readByteArray(String name)
    {
        try {
            FileInputStream fin = m_context.openFileInput(name);
            byte[] data = new byte[fin.available()];
            while (fin.read(data) > 0) {
            }
            fin.close();
            // Content shorter than 4 bytes, or a missing file, gives back the fixed 4-byte default
            // {0x41,0x42,0x43,0x44}, so callers always get at least 4 bytes.
            if(data.length<4)
            {
                data = new byte[4];
                data[0]=0x41;
                data[1]=0x42;
                data[2]=0x43;
                data[3]=0x44;
            }
            return data;
        } catch (FileNotFoundException e) {
            return new byte[]{0x41,0x42,0x43,0x44};
        } catch (IOException e) {
            return new byte[]{0x41,0x42,0x43,0x44};
        }
    }

    /**
     * Method for writting the mac of the BT device
     * @param key string with the address of the bt device
     */
    public void writeMac(String key)
    {
        try {
            FileOutputStream fout = m_context.openFileOutput(BLE_ADD_FILE_NAME, Context.MODE_PRIVATE);
            try {
                fout.write(key.getBytes("UTF-8"));
            } finally {
                fout.close();
            }
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Method for writting the name of the BT decice
     * @param key String with the name of the BT device
     */
    public void writeName(String key)
    {
        try {
            FileOutputStream fout = m_context.openFileOutput(BLE_NAME_FILE_NAME, Context.MODE_PRIVATE);
            try {
                fout.write(key.getBytes("UTF-8"));
            } finally {
                fout.close();
            }
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Method for reading the adress of the BT device
     * @return String with the adress of the BT device
     */
    public String readAdd()
    {
        String keyString = "";
        try {
            FileInputStream fin = m_context.openFileInput(BLE_ADD_FILE_NAME);
            byte[] data = new byte[fin.available()];
            while (fin.read(data) > 0) {
                keyString = new String(data,"UTF-8");
            }
            fin.close();
        } catch (Exception e) {
        }
        return keyString;
    }

    /**
     * Method for reading the name of the BT device
     * @return String with the name of the BT device
     */
    public String readName()
    {
        String keyString = "";
        try {
            FileInputStream fin = m_context.openFileInput(BLE_NAME_FILE_NAME);
            byte[] data = new byte[fin.available()];
            while (fin.read(data) > 0) {
                keyString = new String(data,"UTF-8");
            }
            fin.close();
        } catch (Exception e) {
        }
        return keyString;
    }

}
