/*
 * Runs as a sticky foreground service that keeps a Bluetooth LE link to one saved device address
 * open while the "SetAlarm" flag in the "data" preferences is true, and stops itself when that
 * flag is false. A reconnect timer calls connect(), and the GATT callback carries the link
 * forward: connecting starts service discovery, discovery enables notifications by writing the
 * notify descriptor, and the first successful descriptor write sends a handshake and starts a
 * one-second keep-alive timer. Incoming notifications refresh LastRecTime, update the ongoing
 * notification and are rebroadcast as intents. A learn frame derives a four-byte code that is
 * stored locally and in the Parse user's "codes" list. Outgoing commands are seven-byte frames
 * built from a command byte, a data byte, the four key bytes stored for the address and a
 * checksum, and the timers, callback threads and receivers share the connection flags and the GATT
 * handle without locking.
 */
package com.ixteno.nemesis.ble_remote;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint("NewApi")
public class BluetoothLeService extends Service 
{
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	/**
	 * ACTION_GATT_CONNECTED is broadcast for every notification that carries a value, not once per
	 * connection, so listeners receive it repeatedly while data flows.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.ixteno.nemesis.ble_remote.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_CONNECTING = "com.ixteno.nemesis.ble_remote.ACTION_GATT_CONNECTING";
	
	public final static String ACTION_GATT_DISCONNECTED = "com.ixteno.nemesis.ble_remote.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.ixteno.nemesis.ble_remote.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.ixteno.nemesis.ble_remote.ACTION_DATA_AVAILABLE";
	public final static String ACTION_DATA_AVAILABLE_RSSI_HIDE = "com.ixteno.nemesis.ble_remote.ACTION_DATA_AVAILABLE_RSSI_HIDE";
	
	public final static String ACTION_DATA_AVAILABLE_RSSI = "com.ixteno.nemesis.ble_remote.ACTION_DATA_AVAILABLE_RSSI";
	public final static String ACTION_DATA_AVAILABLE_FOR_SEND = "com.ixteno.nemesis.ble_remote.ACTION_DATA_AVAILABLE_FOR_SEND";
	public final static String EXTRA_DATA = "com.ixteno.nemesis.ble_remote.EXTRA_DATA";
	/**
	 * Broadcast when the Parse fetch or save of a learned code fails.
	 */
	public final static String ERROR_SAVE_ALARM = "com.ixteno.nemesis.ble_remote.ERROR_SAVE_ALARM";
	/**
	 * Broadcast as soon as a learn frame has been handled, before the Parse work and the follow-up
	 * commands finish.
	 */
	public final static String CMD_LEARN = "com.ixteno.nemesis.ble_remote.CMD_LEARN";
	
	
	/**
	 * Parse installation read in onStartCommand; its "user" object receives learned codes.
	 */
	private ParseInstallation current;
	/**
	 * Values of mConnectionState; STATE_CONNECTED is only set when a notification with a value
	 * arrives, not when the GATT link comes up.
	 */
	public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /**
     * Time in milliseconds of the last connect or received notification; 0 means none, and the
     * keep-alive task only reports a timeout when it is non-zero. disconnect and onDestroy reset
     * it to 0.
     */
    private Long LastRecTime = 0L;
    private Stack<byte[]> sentDataStack = new Stack<byte[]>();
    /**
     * Last RSSI from onReadRemoteRssi plus 20, sent as the data byte of 0x78 frames; static, so it
     * keeps its value across service instances in the same process.
     */
    public static byte currentRSSI;
    /**
     * Keep-alive timer and task; null means not running. startSendStackTimer only creates a timer
     * when this is null, so every stop path cancels and nulls both fields.
     */
    private Timer sentDataTimer;
    private TimerTask sentDataTimerTask;
    /**
     * The single descriptor-writing thread; a new request is ignored while it is alive.
     */
    private Thread ThreadSetCharacteristicNotification;
    private Boolean timerWriteDescriptor = false;
    /**
     * Keep-alive period in milliseconds; it is read only when the timer is created.
     */
    private int sentDataDuring = 1000;
    /**
     * Counts non-empty frames passed to broadcastUpdate(action, characteristic, name).
     */
    int StartCondionCount = 0;
	/**
	 * The button receiver is replaced on each start, with the old one unregistered first, so at
	 * most one instance stays registered.
	 */
	private IntentFilter buttonNotiFilter;
	private NotificationManager notificationManager;
	/**
	 * Partial wake lock created once and acquired at start when the hands-free status is 1;
	 * released in onDestroy.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Package name plus "_01"; set in onStartCommand before runAsForeground or setNotificationTile
	 * use it.
	 */
	private String NOTIFICATION_CHANNEL_ID;
	
	private BroadcastReceiver buttonNotiReceiver;
    
    /**
     * Key bytes most recently read for an address; overwritten each time a frame is built.
     */
    private byte[] key = null;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    private BluetoothGattCharacteristic mNotifyCharacteristic = null;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String brand = "";
    

    private Boolean destroy = false;
    private Boolean sendOffHandFree = false;
    
    public int mConnectionState = STATE_DISCONNECTED;
    
    /**
     * True until the first successful descriptor write of a connection; gates the handshake and
     * the keep-alive sends, and every disconnect path sets it back to true.
     */
    private Boolean firstRun = true;
    /**
     * Set by a successful onDescriptorWrite; it ends both the reconnect timer's loop and the
     * descriptor retry loop, and is cleared on disconnect.
     */
    private Boolean descriptorwrite = false;
    private Boolean disconnect = false;
    private Boolean firstRunForHandFree = false;
    
    private String model = "";
    
    /**
     * Descriptor write attempts in the current retry loop, capped at 3 there; only a successful
     * descriptor write resets it to 0.
     */
    private int tryCharacWrite = 0;
    
    /**
     * Reacts to the adapter being switched on or off; registered in onStartCommand and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            SharedPreferences coleccion
            = getApplicationContext().getSharedPreferences("data", Context.MODE_PRIVATE);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch(state){
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
						// On power-up with the alarm set, the cached manager is dropped so
						// initialize fetches a fresh manager and adapter; firstTime false makes
						// each reconnect attempt disconnect with a cache refresh before
						// connecting.
						if(coleccion.getBoolean("SetAlarm", false))
						{
							mBluetoothManager = null;
							initialize();
	                        ThreadDisAndConnect(10000, true, false);
						}
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    	// The keep-alive timer is stopped first so it stops writing to a link that
                    	// is going away; failures here are ignored.
                    	try
                    	{
	    	        		if(sentDataTimer != null)
	    	            	 {
	    	            		sentDataTimer.cancel();
	    	            		sentDataTimer = null;
	    	            	 }
	    	            	 
	    	            	 if(sentDataTimerTask != null)
	    	            	 {
	    	            		sentDataTimerTask.cancel();
	    	            		sentDataTimerTask = null;
	    	            	 }
                    	}
                    	catch (Exception e) {
                    	}
    	            	
						// Reports the disconnection and closes the GATT with refresh, so the
						// reconnect after STATE_ON builds a new handle.
						if(coleccion.getBoolean("SetAlarm", false))
						{
	                        mConnectionState = STATE_DISCONNECTED;
	                        Log.i(TAG, "Disconnected from GATT server.");
	                        broadcastUpdate(ACTION_GATT_DISCONNECTED);
	                        disconnect(true);
						}
                        break;
                }
            }
        }
    };
    /**
     * Returned from onBind so clients in the same process can reach this service instance through
     * getService.
     */
    public class LocalBinder extends Binder 
    {
        BluetoothLeService getService() 
        {
            return BluetoothLeService.this;
        }
    }
    
    /**
     * On API 26 and later, creates a silent low-importance channel only if it does not exist yet.
     * The notification uses id 1337, the same id setNotificationTile posts under, so later status
     * updates replace this foreground notification.
     */
    private void runAsForeground(){
		String statusText = "Desconectado de la Alarma o Fuera de Alcance";
		notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
			if (mChannel == null) {
				mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Notificaciones", importance);
				mChannel.setDescription(getPackageName()+ " Notificaciones");
				mChannel.enableVibration(false);
				mChannel.setSound(null, null);
				mChannel.setShowBadge(false);
				mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notificationManager.createNotificationChannel(mChannel);
			}
		}
		Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_stat_brand_logo)
				.setContentTitle(getString(R.string.app_name))
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setSound(null)
				.setContentText(statusText)
				.build();
		startForeground(1337, notification);
    }
    
    /**
     * Runs on every start request; exceptions from receiver registration are ignored, and
     * START_STICKY asks the system to recreate the service if its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        Log.d("BLE Service Started", "BLE Service Started");
		NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName() + "_01";
    	Fabric.with(this, new Crashlytics());
        IntentFilter bluetoothStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        try {
            this.registerReceiver(mBluetoothStateReceiver, bluetoothStateFilter);
        }
        catch(Exception e){

        }
        
        current = ParseInstallation.getCurrentInstallation();
        
        destroy = false;
        initialize();
        // GetMac returns an empty string when no address has been saved, which skips connecting
        // below.
        addressDevice = GetMac();
        
        model = android.os.Build.MODEL;
        
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if(wakeLock == null)
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HandFreeNemesis");
        
        SharedPreferences coleccion 
        = getApplicationContext().getSharedPreferences("data", Context.MODE_PRIVATE);
		if(coleccion.getBoolean("SetAlarm", false))
		{
			if(!addressDevice.equals(""))
			{
		        // firstTime true makes every run of the reconnect task skip the disconnect step
		        // and go straight to connect, retrying every 8 s until notifications are enabled.
		        ThreadDisAndConnect(8000, true, true);
		        
				buttonNotiFilter = new IntentFilter();
				buttonNotiFilter.addAction("ButtonNoti" + getString(R.string.app_name));
				try
				{
					if(buttonNotiReceiver != null)
						unregisterReceiver(buttonNotiReceiver);
				}
				catch(Exception e){
				}
				// Turns the "armar" and "desarmar" extras sent by NotificationActionService into
				// command 0x01 or 0x02 with data 0x00 for the saved address.
				buttonNotiReceiver = new BroadcastReceiver() {
		        	@Override
		            public void onReceive(Context context, Intent intent) {
						if(intent.getExtras().getString("button").equals("armar"))
							SendData((byte) 0x01, (byte) 0x00, addressDevice);
			        				        		
		        		if(intent.getExtras().getString("button").equals("desarmar"))
		        			SendData((byte) 0x02, (byte) 0x00, addressDevice);
		        	}
		        };
		        
		        try
		        {
		        	registerReceiver(buttonNotiReceiver, buttonNotiFilter);
		        	
		        	// With hands-free status 1 the partial wake lock keeps the CPU running, so the
		        	// keep-alive and RSSI sends continue with the screen off.
		        	if(new WriteKeyToStorage(BluetoothLeService.this).readHandFreeStatus() == 1)
		            {
		        		if(!wakeLock.isHeld())
		        			wakeLock.acquire();
		            }
		        }
		        catch(Exception e){
		        	
		        }
			}
		}
		else
		{
            // Alarm not set: the service stops, and destroy true makes the keep-alive task skip
            // its work.
            stopForeground(true);
			stopSelf();
			destroy = true;
		}
        
        // The period is reset here but only takes effect when the next keep-alive timer is
        // created.
        sentDataDuring = 1000;
        runAsForeground();
        return START_STICKY;
    }
    
    @Override
    public void onCreate(){
        super.onCreate();
        SharedPreferences coleccion 
        = getApplicationContext().getSharedPreferences("data", Context.MODE_PRIVATE);
		if(!coleccion.getBoolean("SetAlarm", false))
		{
	        Log.e("set", ""+coleccion.getBoolean("SetAlarm", false));
            stopForeground(true);
			stopSelf();
		}
    }
    
    @Override
    public void onDestroy(){
        Log.d(" BLE Service Destroyed", "BLE Service Destroyed");
        try
        {
        	unregisterReceiver(mBluetoothStateReceiver);
        	unregisterReceiver(buttonNotiReceiver);
        }
        catch(Exception e){
        	
        }
        try
         {
        	if(wakeLock.isHeld())
    			wakeLock.release();
         }
        catch (Exception e) {
        	
        }
        
    	 if(sentDataTimer != null)
     	 {
     		sentDataTimer.cancel();
     		sentDataTimer = null;
     	 }
     	 
     	 if(sentDataTimerTask != null)
     	 {
     		sentDataTimerTask.cancel();
     		sentDataTimerTask = null;
     	 }
     	 
     	 if(ThreadDisAndConnectTimer != null)
     	 {
     		ThreadDisAndConnectTimer.cancel();
     		ThreadDisAndConnectTimer = null;
     	 }

  		 if(ThreadDisAndConnectTimerTask != null)
  		 {
  			 ThreadDisAndConnectTimerTask.cancel();
  			 ThreadDisAndConnectTimerTask = null;
  		 }
  		 
    	if(mBluetoothGatt != null)
    	{
    		// destroy true makes any keep-alive run that is still pending do nothing.
    		destroy = true;
    		LastRecTime = 0L;
    		// The handle is closed and nulled before disconnect(true), so disconnect takes its
    		// early branch, which only resets firstRun and descriptorwrite and reinitializes.
    		mBluetoothGatt.close();
	        mBluetoothGatt = null;
    		
	        try
	        {
	        	disconnect(true);
	        }
	        catch (Exception e) {
	        }

	        try
	        {
				if(mNotifyCharacteristic != null){
					ThreadSetCharacteristicNotification(mNotifyCharacteristic, false);
	                mNotifyCharacteristic = null;
	            }
	
	            if(mGattCharacteristics != null)
	            {
	            	mGattCharacteristics.clear();
	            	mGattCharacteristics = null;
	            }
	        }
	        catch (Exception e) {
	        	
			}
	        stopForeground(true);
	        try {
		        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		        // Removes every notification this app has posted, including id 1337.
		        nMgr.cancelAll();
			} catch (Exception e) {
			}
	        stopSelf();
    	}
    }
    
    /**
     * Called after service discovery. If the fff0 service is missing, getService returns null and
     * getCharacteristic throws, which the catch turns into an 8 s reconnect loop with refresh; a
     * missing fff1 characteristic just leaves notifications off.
     */
    private void SetNotification(){
    	if(mNotifyCharacteristic != null){
            ThreadSetCharacteristicNotification(mNotifyCharacteristic, false);
            mNotifyCharacteristic = null;
        }
    	BluetoothGattCharacteristic characteristic = null;
    	try
    	{
	    	BluetoothGattService mCustomService = mBluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
			characteristic = mCustomService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
    	}
    	catch (Exception e) {
    		ThreadDisAndConnect(8000, true, false);
    	}
        if(characteristic != null)
    		ThreadSetCharacteristicNotification(characteristic, true);
    }
    
    /**
     * Called on each successful descriptor write but creates only one timer per connection. It
     * runs at once and then every sentDataDuring ms, first checking for silence and then sending
     * an RSSI frame or a keep-alive byte.
     */
    private void startSendStackTimer(){
    	SharedPreferences coleccion 
        = getApplicationContext().getSharedPreferences("data", Context.MODE_PRIVATE);
    	if(sentDataTimer == null)
    	{
    		sentDataTimer = new Timer();
    		sentDataTimerTask = new TimerTask() {
                public void run() {
                	try {

						if(!destroy){
							Log.e("lala", "Enviado Comando");
							// Example: LastRecTime 10000 and now 14500 gives 4500 > 4000, so a
							// disconnection is broadcast and shown; the link itself is not closed,
							// and the report repeats on each tick until a notification arrives.
							if ((System.currentTimeMillis() - LastRecTime) > 4000) {
								if (LastRecTime != 0) {
									Log.i("BLE sendDatatTimer", String.valueOf(System.currentTimeMillis() - LastRecTime));
									try {
										broadcastUpdate(ACTION_GATT_DISCONNECTED);
										setNotificationTile(getString(R.string.app_name), "Desconectado de la Alarma o Fuera de Alcance.", false);

									} catch (Exception e) {

									}

								}
							}
							if (coleccion.getBoolean("SetAlarm", false) && mBluetoothManager.getAdapter().isEnabled()) {
								// Nothing is sent until the first-run handshake in
								// onDescriptorWrite has cleared firstRun.
								if (!firstRun) {
									if (new WriteKeyToStorage(BluetoothLeService.this).readHandFreeStatus() == 1) {
										// readRemoteRssi only starts an asynchronous read, so the
										// frame carries the currentRSSI stored by an earlier
										// callback.
										mBluetoothGatt.readRemoteRssi();
										byte[] stemp = GetSendData((byte) 0x78, currentRSSI, addressDevice);
										SendDataToBLE(stemp);
									} else {
										firstRunForHandFree = false;
										// A single raw byte rather than a seven-byte frame; 0xFE
										// is also the value broadcastUpdate logs as a life check
										// when it is received.
										SendDataToBLE(new byte[]{(byte) 0xFE});
									}
								}
							}
						}

                	}
                    catch (Exception ex) 
                    {
                    	// Any failure in a tick, such as a null handle or missing key, triggers
                    	// service rediscovery, which leads back through onServicesDiscovered.
                    	System.out.print("sentDataQueue exception : "+ex.toString()+"\r\n");
                    	if(mBluetoothGatt != null)
                    		mBluetoothGatt.discoverServices();
        	    	}
                }
        	};
        	sentDataTimer.schedule(sentDataTimerTask, 0, sentDataDuring);
    	}
    }
    
    private String addressDevice;

    private Timer ThreadDisAndConnectTimer;
    private TimerTask ThreadDisAndConnectTimerTask;
    /**
     * Cancels any running reconnect loop and starts a new one that runs at once. Time is both the
     * timer period and the wait inside each run, so attempts are spaced at least Time ms apart.
     * refresh is passed to disconnect, and firstTime is captured for every run, not only the
     * first.
     */
    private void ThreadDisAndConnect(int Time, Boolean refresh, Boolean firstTime){
    	if(ThreadDisAndConnectTimer != null)
   	 	{
   		 	ThreadDisAndConnectTimer.cancel();
   		 	ThreadDisAndConnectTimer = null;
   	 	}

		 if(ThreadDisAndConnectTimerTask != null)
		 {
			 ThreadDisAndConnectTimerTask.cancel();
			 ThreadDisAndConnectTimerTask = null;
		 }

    	if(ThreadDisAndConnectTimer == null)
    	{
			 ThreadDisAndConnectTimer = new Timer();
			 ThreadDisAndConnectTimerTask = new TimerTask() {
				 public void run() {
					 SharedPreferences coleccion 
					 = getApplicationContext().getSharedPreferences("data", Context.MODE_PRIVATE);
					 try
					 {
						 Log.e("lala", "timer");
						 if(!coleccion.getBoolean("SetAlarm", false))
						 {
							 // The alarm flag was cleared: the loop cancels itself, runs the
							 // onDestroy teardown and stops the service.
							 ThreadDisAndConnectTimer.cancel();
							 ThreadDisAndConnectTimerTask.cancel();
							 ThreadDisAndConnectTimer = null;
							 ThreadDisAndConnectTimerTask = null;
							 onDestroy();
							 stopForeground(true);
							 stopSelf();
						 }
						 else
						 {
							 if(!firstTime){
								 disconnect(refresh);
								 Thread.sleep(500);
							 }
							 if(mBluetoothAdapter.isEnabled()){
								 if(coleccion.getBoolean("SetAlarm", false))
									 connect(addressDevice);
							 }
							 try {
								 Thread.sleep(Time);
							 } catch (InterruptedException e) {
								 e.printStackTrace();
							 }
							 // Example with Time 8000: connect, wait 8 s, then stop the loop if
							 // the descriptor write has succeeded; otherwise the next run
							 // disconnects and connects again.
							 if (descriptorwrite) {
								 ThreadDisAndConnectTimer.cancel();
								 ThreadDisAndConnectTimerTask.cancel();
								 ThreadDisAndConnectTimer = null;
								 ThreadDisAndConnectTimerTask = null;
							 }
						 }
					 }
					 catch (Exception e) {
					 }
				 }
			 };

			 try
			 {
				 // If scheduling throws, the failure is logged to Crashlytics, both fields are
				 // cleared and the method calls itself again with the same arguments.
				 ThreadDisAndConnectTimer.schedule(ThreadDisAndConnectTimerTask, 0, Time);
			 }catch (Exception e){
				 Crashlytics.logException(e);
				 if(ThreadDisAndConnectTimer != null) {
					 ThreadDisAndConnectTimer.cancel();
					 ThreadDisAndConnectTimer = null;
				 }

				 if(ThreadDisAndConnectTimerTask != null) {
					 ThreadDisAndConnectTimerTask.cancel();
					 ThreadDisAndConnectTimerTask = null;
				 }

				 ThreadDisAndConnect(Time, refresh, firstTime);
			 }
    	}
    }

    /**
     * Sends the action alone, with no extras.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }
    
	/**
	 * Target of the two notification buttons: "boton1" becomes a "button" extra of "armar" and
	 * "boton2" one of "desarmar", broadcast under "ButtonNoti" plus the app name, which
	 * buttonNotiReceiver listens for. Any other action broadcasts nothing.
	 */
	public static class NotificationActionService extends IntentService {
		public NotificationActionService() {
			super(NotificationActionService.class.getSimpleName());
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			String action = intent.getAction();
		    Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("ButtonNoti" + getString(R.string.app_name));
			Log.e("lala", "Received notification action: " + action);
	    	if ("boton1".equals(action)) {
				broadcastIntent.putExtra("button", "armar");
		    	sendBroadcast(broadcastIntent);
	        } 
	    	if ("boton2".equals(action)) {
				broadcastIntent.putExtra("button", "desarmar");
		    	sendBroadcast(broadcastIntent);
	        } 
		}
	}
    
    /**
     * Replaces the ongoing notification with id 1337; setButtons true, used only when data
     * arrives, adds the two command actions.
     */
    private void setNotificationTile(String title, String textContent, Boolean setButtons){
		if(!setButtons)
		{
	        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
	                .setSmallIcon(R.drawable.ic_stat_brand_logo)
	                .setContentTitle(title)
	                .setSound(null)
	                .setOnlyAlertOnce(true)
	                .setOngoing(true)
	                .setContentText(textContent)
	                .build();
	        notificationManager.notify(1337, notification);
		}
		else
		{
	        Intent action1Intent = new Intent(this, NotificationActionService.class).setAction("boton1");
	        // Both PendingIntents use request code 0 but differ in action, so Android keeps them
	        // distinct; FLAG_CANCEL_CURRENT replaces the previous one on every call.
	        PendingIntent action1PendingIntent = PendingIntent.getService(this, 0, action1Intent, PendingIntent.FLAG_CANCEL_CURRENT);
	        
	        Intent action2Intent = new Intent(this, NotificationActionService.class).setAction("boton2");
	        PendingIntent action2PendingIntent = PendingIntent.getService(this, 0, action2Intent, PendingIntent.FLAG_CANCEL_CURRENT);
	
	        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
	                .setSmallIcon(R.drawable.ic_stat_brand_logo)
	                .setContentTitle(title)
	                .setContentText(textContent)
	                .setOnlyAlertOnce(true)
	                .setOngoing(true)
	                .setSound(null)
	                .addAction(new NotificationCompat.Action(R.drawable.ic_armar_icon, "Armar", action1PendingIntent))
	                .addAction(new NotificationCompat.Action(R.drawable.ic_desarmar_icon, "Desarmar", action2PendingIntent))
	                .build();
	        notificationManager.notify(1337, notification);
		}
    }
    
    /**
     * name is the sending device's address. Frames starting with 0x35 are neither parsed nor
     * rebroadcast, 0x34 frames are rebroadcast without parsing, and the other first bytes are
     * dispatched below.
     */
    private void broadcastUpdate(final String action,final BluetoothGattCharacteristic characteristic, final String name) {
        final Intent intent = new Intent(action);
        final byte[] data = characteristic.getValue();
    	Log.d("BLE Tx Data", byteArrayToHexString(data));
    	if(data != null && data.length > 0){
	        StartCondionCount ++;
	        if(data[0] != 0x35 && data[0] != 0x34){
	            if(data[0] == (byte)0xfe){
	            	Log.v("ACTION_DATA_AVAILABLE", " CMD_CHECK_LIFE");
	            }
	            else if(data[0] == (byte)0x91 && data.length >= 6)
	            {
	            	MyApp myapp = (MyApp) getApplicationContext();
	            	Log.v("ACTION_DATA_AVAILABLE", " CMD_LEARN");
	            	int k1 = (data[2] + myapp.KEY_DATA[0]); 
	            	int k2 = (data[3] + myapp.KEY_DATA[1]); 
	            	int k3 = (data[4] + myapp.KEY_DATA[2]); 
	            	int k4 = (data[5] + myapp.KEY_DATA[3]); 
	            	
	            	byte[] bytes1 = ByteBuffer.allocate(4).putInt(k1).array();
	            	byte[] bytes2 = ByteBuffer.allocate(4).putInt(k2).array();
	            	byte[] bytes3 = ByteBuffer.allocate(4).putInt(k3).array();
	            	byte[] bytes4 = ByteBuffer.allocate(4).putInt(k4).array();

	            	final byte[] res = new byte[] {
	            			bytes1[3], bytes2[3], bytes3[3], bytes4[3]
	            	};

					//crear nuevo objeto CodeAlarm en la lista del usuario
					final ParseObject user = current.getParseObject("user");
					// New CodeAlarm holding this device's address and the derived code.
					final ParseObject code = new ParseObject("CodeAlarm");
					code.put("mac", name);
					code.put("code", res);

					user.fetchInBackground(new GetCallback<ParseObject>() {
						@Override
						public void done(ParseObject object, ParseException e) {
							if(e == null){
								//si no hay ningun objeto guardado, asigno uno nuevo
								final List<ParseObject> list = object.getList("codes");
								// With no "codes" list yet, a new list holding the code is queued
								// with saveEventually.
								if(list == null){
									List<ParseObject> newList = new ArrayList<>();
									newList.add(newList.size(), code);
									user.put("codes", newList);
									user.saveEventually();
								}//si hay objetos guardados, busco el mac que quiero guardar, reemplazo el codigo o agrego uno nuevo
								else
								{
									// fetch and save block, so the existing list is searched on a
									// separate thread. The first entry whose "mac" equals name
									// gets the new code and ends the search. A fetch failure
									// broadcasts ERROR_SAVE_ALARM and moves on to the next entry;
									// if nothing matched, the new object is appended and the user
									// saved.
									new Thread(new Runnable() {
										@Override
										public void run() {
											Boolean esta = false;
											for (int i = 0; i < list.size(); i++) {
												try {
													final ParseObject object = list.get(i).fetch();
													String macParse = object.getString("mac");
													if(macParse.equals(name)){
														object.put("code", res);
														object.save();
														esta = true;
													}

												} catch (ParseException e1) {
													e1.printStackTrace();
													Intent intent = new Intent(ERROR_SAVE_ALARM);
													sendBroadcast(intent);
												}
												if(esta)
													break;
											}

											if(!esta){
												list.add(list.size(), code);
												user.put("codes", list);
												try {
													user.save();
												} catch (ParseException e1) {
													e1.printStackTrace();
													sendBroadcast(new Intent(ERROR_SAVE_ALARM));
												}
											}
										}
									}).start();
								}
							}else
							{
								Intent intent = new Intent(ERROR_SAVE_ALARM);
								sendBroadcast(intent);
							}
						}
					});

	            	// The code is written locally at once, whatever the Parse outcome.
	            	new WriteKeyToStorage(this).write(res, name);
	            	Intent learnIntent = new Intent(CMD_LEARN);


					// After 2 s, command 0x01 is sent four times 400 ms apart to the saved
					// address; it uses the key just written when that address equals name.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(2000);
								SendData((byte) 0x01,(byte) 0x00,addressDevice);
								Thread.sleep(400);
								SendData((byte) 0x01,(byte) 0x00,addressDevice);
								Thread.sleep(400);
								SendData((byte) 0x01,(byte) 0x00,addressDevice);
								Thread.sleep(400);
								SendData((byte) 0x01,(byte) 0x00,addressDevice);
							} catch (InterruptedException e) { }
						}
					}).start();



					sendBroadcast(learnIntent);
					Log.e("lala", "CMD_LEARN");
	            }
	            else if(data[0] == (byte)0xac)
	            {

	            }
	        }
				
			// Every frame except those starting with 0x35 is rebroadcast with its raw bytes in
			// EXTRA_DATA.
			if(data[0] != 0x35){
	            intent.putExtra(EXTRA_DATA, data);
	            sendBroadcast(intent);
	        }
    	}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();
    
    /**
     * Reuses mBluetoothManager when set; callers null it first to force a fresh lookup. The
     * adapter is fetched again on every call, and false means either step failed.
     */
    public boolean initialize(){
        if(mBluetoothManager == null){
			try
			{
				mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
				if(mBluetoothManager == null){
					Log.e(TAG, "Unable to initialize BluetoothManager.");
					return false;
				}
			}
			catch (Exception e) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
        }
        
        try{
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if(mBluetoothAdapter == null){
                Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
                return false;
            }
        }
        catch (Exception e) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
		}
        return true;
    }

    private BluetoothGatt mBluetoothGatt;
    /**
     * The address is saved before anything else, so it persists for the next start even if
     * connecting fails.
     */
    public boolean connect(final String address){
    	
    	SaveMac(address);
    	if (mBluetoothAdapter == null)
    	{
    		initialize();
    	}
        if(mBluetoothAdapter == null || address == null){
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // An existing handle, as left by disconnect(false), is reconnected in place. If that
        // throws, a fresh manager is fetched and a new GATT is created instead.
        if(mBluetoothGatt != null){
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            try
            {
	            if(mBluetoothGatt.connect()){
	                mConnectionState = STATE_CONNECTING;
	                return true;
	            }else{
	                return false;
	            }
            }
            catch (Exception e) {
            	mBluetoothManager = null;
            	initialize();
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
	            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
	            mConnectionState = STATE_CONNECTING;
	            return true;
			}
        }
        mBluetoothManager = null;
        
        initialize();
        
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if(device == null){
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }else{
            // autoConnect false makes this a direct connection attempt.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        }
        Log.d(TAG, "Trying to create a new connection.");
        mConnectionState = STATE_CONNECTING;
        return true;
    }
    
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback(){
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction = ACTION_GATT_CONNECTED;
			System.out.println("=======status:" + status);

			// Connected: service discovery starts, and LastRecTime is set so the keep-alive
			// silence check counts from the connection.
			if(newState == BluetoothProfile.STATE_CONNECTED)
            {
				setNotificationTile(getString(R.string.app_name), "Conectando a la Alarma", false);
            	disconnect = false;
                Log.i(TAG, "Attempting to start service discovery:" +
                        gatt.discoverServices());
                LastRecTime = System.currentTimeMillis();
                Log.i(TAG, "Connected to GATT server.");
            } 
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                setNotificationTile(getString(R.string.app_name), "Desconectado de la Alarma o Fuera de Alcance.", false);
            	descriptorwrite = false;
				firstRun = true;
            	try
            	{
    	        		if(sentDataTimer != null)
    	            	 {
    	            		sentDataTimer.cancel();
    	            		sentDataTimer = null;
    	            	 }
    	            	 
    	            	 if(sentDataTimerTask != null)
    	            	 {
    	            		sentDataTimerTask.cancel();
    	            		sentDataTimerTask = null;
    	            	 }
	            	}
	            	catch (Exception e) {
	            	}
            	intentAction = ACTION_GATT_DISCONNECTED;
                mConnectionState = STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server on callback.");
                broadcastUpdate(intentAction);
				firstRun = true;

        	    new Thread(new Runnable() {
        	        @Override
        	        public void run() 
        	        {
    					try {
    						Thread.sleep(100);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
    					if(mBluetoothAdapter.isEnabled())
    						ThreadDisAndConnect(10000, false, false); 
        	        }
        	      }).start();
            	
				if (new WriteKeyToStorage(BluetoothLeService.this).readHandFreeStatus() == 1) {
					firstRunForHandFree = true;
				}
            }
            else if(newState == BluetoothProfile.STATE_CONNECTING)
            {
            	intentAction = ACTION_GATT_CONNECTING;
            	mConnectionState = STATE_CONNECTING;
            	broadcastUpdate(intentAction);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status){
            // On success notifications are enabled; on failure the 8 s reconnect loop with refresh
            // starts.
            if(status == BluetoothGatt.GATT_SUCCESS){
            	SharedPreferences coleccion 
                = getApplicationContext().getSharedPreferences("data", Context.MODE_PRIVATE);
                SetNotification();
				if(coleccion.getBoolean("SetAlarm", false))
					broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }else{
            	ThreadDisAndConnect(8000, true, false);
            	mConnectionState = STATE_DISCONNECTED;
            }
            Log.w(TAG, "onServicesDiscovered received: " + status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) {
        	System.out.println("onCharacteristicRead");
        	if(status == BluetoothGatt.GATT_SUCCESS)
            Log.v("ACTION_DATA_AVAILABLE", " onCharacteristicRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,int status) {
            // Success sets descriptorwrite, ending both retry loops, and clears the attempt
            // counter.
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	descriptorwrite = true;
            	tryCharacWrite = 0;

              	// Once per connection: an 0xA1 frame, a 300 ms pause on the callback thread, then
              	// 0x33 when the hands-free status is 1 or 0x32 otherwise.
              	if(firstRun)
            	{
              		firstRun = false;

					final byte[] stemp = GetSendData((byte) 0xA1, (byte) 0x00, addressDevice);
					SendDataToBLE(stemp);
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (new WriteKeyToStorage(BluetoothLeService.this).readHandFreeStatus() == 1) {
						SendData((byte) 0x33, (byte) 0x00, addressDevice);

					}
					else {
						SendData((byte) 0x32, (byte) 0x00, addressDevice);

					}
				}
              	
              	// Safe to reach on every success because startSendStackTimer creates only one
              	// timer.
              	startSendStackTimer();
            	Log.e("lala", "onDescriptorWriteonDescriptorWrite = " + status
                        + ", descriptor =" + descriptor.getUuid().toString());

            } else {
				descriptorwrite = false;
                Log.e("lala", "onDescriptorWriteFailed = " + status
                        + ", descriptor =" + descriptor.getUuid().toString());
            }
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic){
        	
        	SharedPreferences coleccion 
            = getApplicationContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        	// Any notification resets the silence timer, even while the alarm flag is off.
        	LastRecTime = System.currentTimeMillis();

        	if(coleccion.getBoolean("SetAlarm", false))
        		broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt.getDevice().getAddress());
        	
            // Each non-null value marks the link connected, broadcasts it and shows the
            // notification with the command buttons.
            if(characteristic.getValue() != null){
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                setNotificationTile(getString(R.string.app_name), "Conectado a la Alarma.", true);
                Log.v("ACTION_DATA_AVAILABLE", " onCharacteristicChanged");
                System.out.println(characteristic.getStringValue(0));
            }
        }
        
        @Override
        public void onReadRemoteRssi (BluetoothGatt gatt, final int rssi, int status)
        {
        	if(status == BluetoothGatt.GATT_SUCCESS)
        	{
        		Log.v("ACTION_DATA_AVAILABLE", " onReadRemoteRssi");
        		// Example: rssi -70 gives val -50, which is stored; the log subtracts the 20
        		// again. Byte.valueOf parses the decimal string and accepts only -128 to 127, so
        		// rssi must lie between -148 and 107.
        		int val = rssi + 20;
        		System.out.println("rssi = "+(val-20));
        		currentRSSI = Byte.valueOf(String.valueOf(val));
        	}
        }

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

			System.out.println("--------write success----- status:"+status);
			if(characteristic.getValue() != null){
			}
		}
    };
    
    /**
     * Calls a no-argument method named "refresh" on the GATT object through reflection. getMethod
     * throws rather than returning null when it is absent, so absence, a failed call or a false
     * result all give false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){

        boolean success = false;
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if(refresh != null) {
                success = (Boolean) refresh.invoke(gatt);
            }
        }
        catch(Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return success;
    }
    
    /**
     * Without a handle or adapter, only resets the handshake flags and reinitializes. Otherwise it
     * stops the keep-alive, disconnects, and blocks the calling thread for one second. With
     * refresh the cache is cleared and the handle closed and nulled, so the next connect creates a
     * new GATT; without it the handle is kept for connect to reuse.
     */
    public void disconnect(Boolean refresh){
        if(mBluetoothAdapter == null || mBluetoothGatt == null){
            Log.w(TAG, "BluetoothAdapter not initialized");
            descriptorwrite = false;
			firstRun = true;
            initialize();
            return;
        }
    	Log.e("lala", "Disconnect Manual");

		try
		{
		    broadcastUpdate(ACTION_GATT_DISCONNECTED);
		    try{
		    	 if(sentDataTimer != null)
		     	 {
		     		sentDataTimer.cancel();
		     		sentDataTimer = null;
		     	 }
		     	 
		     	 if(sentDataTimerTask != null)
		     	 {
		     		sentDataTimerTask.cancel();
		     		sentDataTimerTask = null;
		     	 }
		    	 descriptorwrite = false;
				 firstRun = true;
		    	 mBluetoothGatt.disconnect();
		    	 Thread.sleep(1000);
			    if(refresh){		    	    
			        if(mBluetoothGatt != null)
				    {
				        refreshDeviceCache(mBluetoothGatt);
				    	mBluetoothGatt.close();
				    }
			        mBluetoothGatt = null;
			        mBluetoothManager = null;
                    initialize();
			    }
		    }
			catch (Exception e) {}
		    LastRecTime = 0L;
		} catch (Exception e) {
			e.printStackTrace();
		}
        mConnectionState = STATE_DISCONNECTED;
    }
    
	/**
	 * Address store in the "Preference" file under "mac"; commit writes synchronously.
	 */
	public void SaveMac(String mac)
	{
		SharedPreferences settings = getSharedPreferences("Preference", Context.MODE_PRIVATE);
	     settings.edit().putString("mac", mac).commit();
	}
	public String GetMac()
	{
		SharedPreferences settings = getSharedPreferences("Preference", Context.MODE_PRIVATE);
		return settings.getString("mac", "");
	}
	
    /**
     * Writes whatever value the characteristic already holds; without a handle or adapter the
     * write is dropped, and an exception starts the reconnect loop.
     */
    public void wirteCharacteristic(BluetoothGattCharacteristic characteristic) {
        if(mBluetoothAdapter == null || mBluetoothGatt == null){
            Log.w(TAG, "BluetoothAdapter not initialized");
            initialize();
            return;
        }
        try
        {
	         mBluetoothGatt.writeCharacteristic(characteristic);
        }
        catch(Exception e)
        {
			ThreadDisAndConnect(8000, true, false);
        }
    }

    /**
     * Requests are ignored while a previous writer thread is still running. The worker enables
     * local notification and writes the client configuration descriptor, retrying every 2 s until
     * onDescriptorWrite sets descriptorwrite or tryCharacWrite reaches 3. Starting from 0, that is
     * at most three writes over about 6 s.
     */
    private void ThreadSetCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled) 
    {
     	if(ThreadSetCharacteristicNotification != null && ThreadSetCharacteristicNotification.isAlive()){
    		return;
    	}
        if(mBluetoothAdapter == null || mBluetoothGatt == null)
        {
            Log.w(TAG, "BluetoothAdapter not initialized");
            initialize();
            return;
        }
    	
        ThreadSetCharacteristicNotification = new Thread(new Runnable() 
        {
            @Override
            public void run() 
            {
            	BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
    	        if(descriptor != null){
    	            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					System.out.println("write descriptor");
            	  if(mBluetoothGatt != null)
        		  	{
                	  mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
                	  while(!descriptorwrite && tryCharacWrite < 3)
                	  {
                		  try
   	    	  			{
                			  mBluetoothGatt.writeDescriptor(descriptor);
   	    	  			}
   	    	  			catch(Exception e)
   	    	  			{
					  		ThreadDisAndConnect(8000, true, false);
   	    	  			}
                		 tryCharacWrite++;
                		 try {
    						Thread.sleep(2000);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
                	  }
        		  	}
    	        }
            }
        });
        ThreadSetCharacteristicNotification.start();
    }
 
    /**
     * Writes to the fff2 characteristic of the fff0 service; a null handle or missing service
     * throws, and the catch starts the reconnect loop with refresh.
     */
    private void SendDataToBLE(byte[] stemp){
    	try{
    		BluetoothGattService mCustomService = mBluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
            BluetoothGattCharacteristic characteristic = mCustomService.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
            if(characteristic != null){
                characteristic.setValue(stemp);
                wirteCharacteristic(characteristic);
            }
		}
		catch (Exception e) {
			ThreadDisAndConnect(8000, true, false);
		}
    }
    /**
     * Frame layout is command, data, four key bytes and a checksum; the key stored for the address
     * must have at least four bytes. The checksum is the negated low byte of the signed sum, so
     * all seven bytes sum to 0 modulo 256. Example: 0x01, 0x00 and key 10 20 30 40 hex sum to
     * 0xA1, giving 0x5F.
     */
    private byte[] GetSendData(byte d,byte data_send, String mAddress){
    	key = new WriteKeyToStorage(BluetoothLeService.this).readByteArray(mAddress);
    	byte[] alldata = new byte[7];
		int crcTemp = 0;
		byte key1 = key[0]; 
		byte key2 = key[1]; byte key3 = key[2]; byte key4 = key[3];
        crcTemp = d+data_send+key1+key2+key3+key4;
        byte crc = (byte) (0xff - ByteBuffer.allocate(4).putInt(crcTemp).array()[3] + 1);
        alldata[0] = d;
        alldata[1] = data_send;
        alldata[2] = key1;
        alldata[3] = key2;
        alldata[4] = key3;
        alldata[5] = key4;
        alldata[6] = crc;
        return alldata;
    }
    /**
     * Two characters per byte, high nibble then low, looked up in hexArray. Example: 0xA1 gives v
     * = 161, so indices 10 and 1.
     */
    public String byteArrayToHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
		MyApp myapp = (MyApp) getApplicationContext();
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = myapp.hexArray[v >>> 4];
            hexChars[j * 2 + 1] = myapp.hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * True only after a notification with a value has arrived since the last disconnect.
     */
    public Boolean isConnected()
    {
    	return mConnectionState == STATE_CONNECTED;
    }
    
    /**
     * Builds the same frame as GetSendData and writes it. Any failure, such as a missing key,
     * triggers service rediscovery, and the reconnect loop starts if that also throws.
     */
    public void SendData(byte d,byte data_send, String mac){
		try
		{
			key = new WriteKeyToStorage(BluetoothLeService.this).readByteArray(mac);
	    	int crcTemp = 0;
			byte key1 = key[0]; 
			byte key2 = key[1]; byte key3 = key[2]; byte key4 = key[3];
	        crcTemp = d+data_send+key1+key2+key3+key4;
	        byte crc = (byte) (0xff - ByteBuffer.allocate(4).putInt(crcTemp).array()[3] + 1);
	    	byte[] alldata = new byte[] {
				d, data_send, key1, key2, key3, key4, crc
			};
	    	SendDataToBLE(alldata);
		}
    	catch (Exception e) {
    		Log.d("SendData", e.getMessage());
    		try
    		{
	    		if(mBluetoothGatt != null)
		    		mBluetoothGatt.discoverServices();
    		}
	    	catch (Exception e1) {
	    		ThreadDisAndConnect(8000, true, false);
			}
		}
    }
}
