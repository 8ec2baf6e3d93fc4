/*
 * Turns incoming Parse push messages into system notifications. onPushReceive parses the JSON in
 * the "com.parse.Data" extra and, on API 26 and later, makes sure a high-importance channel
 * exists. It posts a notification only when the stored preference tutoregistro is true and the
 * push field tipo is "Aviso". The notification shows the alert text, opens the avisos activity
 * when tapped, and adds a "Visitar Pagina" action when the push carries a non-empty url. Any
 * exception thrown along the way ends handling without posting anything.
 */
package com.ixteno.nemesis.ble_remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.parse.ParsePushBroadcastReceiver;

import java.util.Random;

import org.json.JSONObject;

public class Receiver extends ParsePushBroadcastReceiver
{

    private NotificationCompat.Builder builder;
    private SharedPreferences coleccion;
    private NotificationManager mNotificationManager;
    /**
     * Set on each push from the package name plus a "_02" suffix; the same id names the channel
     * and is passed to the builder, so the two must stay in step.
     */
    private String NOTIFICATION_CHANNEL_ID;
    @Override
    protected void onPushReceive(Context context, Intent intent)
    {
        try
        {
            coleccion = context.getSharedPreferences("data",Context.MODE_PRIVATE); // Getting the shared preferences
            // If the extra is missing or is not valid JSON this throws, and the outer catch ends
            // handling with no notification.
            JSONObject push = new JSONObject(intent.getExtras().getString("com.parse.Data")); // Creating a variable with the data coming from the push notification
            mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


            NOTIFICATION_CHANNEL_ID = context.getPackageName() + "_02";

            // the check below is for devices running Android O and above.
            // Notification Channels are new in API 26 (and not a part of the
            // support library). There is no need to create a Notification
            // Channel for older devices.

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel mChannel =
                        mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);

                // A channel's settings are fixed once it is created, so an existing channel with
                // this id is reused as it is, and the name, importance and vibration below apply
                // only the first time.
                if (mChannel == null) {
                    mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            "Notificaciones", importance);
                    mChannel.setDescription(context.getPackageName() + " Notificaciones");
                    mChannel.enableVibration(true);

                    // The array alternates off and on durations in milliseconds, starting with a
                    // wait: 100 off, 200 on, 300 off, 400 on, and so on through the nine values.
                    mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    mNotificationManager.createNotificationChannel(mChannel);

                }
            }



            // Nothing is shown until this preference is true; it reads as false when it was never
            // stored.
            if(coleccion.getBoolean("tutoregistro",false))
            {
                // optString returns an empty string for a missing field, so a push without tipo is
                // ignored.
                if(push.optString("tipo").equals("Aviso"))
                {
                    Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                    Intent avisosIntent = new Intent(context,avisos.class);
                    avisosIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // CLEAR_TASK takes effect only together with NEW_TASK, so opening the notice
                    // clears the existing task and starts avisos as its root.
                    avisosIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    avisosIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent
                    // that matches this intent before creating a new one.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(
                            context, 0, avisosIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT
                    );

                    builder = new NotificationCompat.Builder(context,NOTIFICATION_CHANNEL_ID);
                    NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
                    notiStyle.setBigContentTitle("Aviso");
                    notiStyle.bigText(push.optString("alert"));
                    builder.setStyle(notiStyle);
                    builder.setLargeIcon(bm);
                    // DEFAULT_ALL turns on sound, vibration and lights on versions
                    // before API 26, where channels do not apply.
                    builder.setDefaults(Notification.DEFAULT_ALL);
                    builder.setSmallIcon(R.drawable.ic_stat_brand_logo);
                    builder.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                    builder.setContentTitle("Aviso");
                    builder.setContentIntent(resultPendingIntent);

                    try
                    {
                        // The browser action is added only for a non-empty url; a missing url
                        // field also yields an empty string here.
                        if(!push.optString("url").equals(""))
                        {
                            try
                            {
                                Uri uri = Uri.parse(push.optString("url"));
                                Intent intenturl = new Intent(Intent.ACTION_VIEW, uri);
                                PendingIntent urlPendingIntent = PendingIntent.getActivity(
                                        context, 0, intenturl,
                                        PendingIntent.FLAG_CANCEL_CURRENT
                                );
                                builder.addAction(R.drawable.ic_web_asset,"Visitar Pagina",urlPendingIntent);
                            }
                            catch (Exception e)
                            {
                                Toast.makeText(context, "Tiene que tener un navegador valido", Toast.LENGTH_SHORT).show();
                            }
                        }


                    }
                    catch (Exception e)
                    {
                        Toast.makeText(context, "Tiene que tener un navegador valido", Toast.LENGTH_LONG).show();
                    }
                    builder.setContentText(push.optString("alert"));
                    builder.setAutoCancel(true);
                    Notification myNotification = builder.build();
                    // A random id makes each push a separate notification instead of replacing an
                    // earlier one.
                    mNotificationManager.notify(new Random().nextInt(), myNotification);
                }
            }
        }
        catch (Exception err)
        {
        }
    }
}
