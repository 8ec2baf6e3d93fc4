/*
 * Checks how the app's push receiver turns a Parse push into a notification. push stores the
 * tutoregistro preference, sends the com.parse.push.intent.RECEIVE broadcast with the JSON in
 * com.parse.Data, runs the main looper so the receiver handles it, and returns every notification
 * then posted. Only a push whose tipo is Aviso, arriving once tutoregistro is true, posts one: the
 * alert as big text, a tap opening avisos and, when the url is not empty, a Visitar Pagina button
 * that views it.
 */
package com.ixteno.nemesis.ble_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @After
    public void tearDown()
    {
        ParseReset.reset();
    }

    // The host's part: a push delivered as Parse's RECEIVE broadcast
    private List<Notification> push(boolean tutoregistro, String data)
    {
        app.getSharedPreferences("data", 0).edit().putBoolean("tutoregistro", tutoregistro).commit();
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data));
        // The receiver runs on the main looper, so it must be idled before reading the
        // notifications.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).getAllNotifications();
    }

    // Job 9
    @Test
    public void aNoticePushShowsTheAvisoNotification()
    {
        List<Notification> posted = push(true, "{\"tipo\":\"Aviso\",\"alert\":\"Revise su alarma\",\"url\":\"http://localhost/aviso\"}");
        assertEquals(1, posted.size());
        Notification notice = posted.get(0);
        assertEquals("Aviso", notice.extras.getString(Notification.EXTRA_TITLE));
        // The alert is shown as big text, so a long message is not cut off.
        assertEquals("Revise su alarma", notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotNull(notice.extras.getParcelable(Notification.EXTRA_LARGE_ICON));
        // Tapping the notification opens the notices screen.
        assertEquals(avisos.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Visitar Pagina", notice.actions[0].title);
        Intent visit = shadowOf(notice.actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals("http://localhost/aviso", visit.getDataString());

        NotificationChannel channel = manager.getNotificationChannel(notice.getChannelId());
        // Notices use channel _02 with high importance and vibration, apart from the service's _01
        // channel.
        assertEquals(app.getPackageName() + "_02", channel.getId());
        assertEquals("Notificaciones", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldVibrate());
    }

    @Test
    public void aNoticeWithoutUrlHasNoAction()
    {
        Notification notice = push(true, "{\"tipo\":\"Aviso\",\"alert\":\"Sin pagina\",\"url\":\"\"}").get(0);
        // An empty url gives no Visitar Pagina button at all.
        assertNull(notice.actions);
    }

    @Test
    public void otherPushesOrPushesBeforeTheTutorialPostNothing()
    {
        // With tutoregistro false nothing is posted, even for an Aviso.
        assertTrue(push(false, "{\"tipo\":\"Aviso\",\"alert\":\"Antes\",\"url\":\"\"}").isEmpty());
        // A tipo other than Aviso posts nothing either.
        assertTrue(push(true, "{\"tipo\":\"Otro\",\"alert\":\"Otro\",\"url\":\"\"}").isEmpty());
    }
}
