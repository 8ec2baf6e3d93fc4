/*
 * Checks the notices screen against the Parse Server. Each test builds a Usuario whose avisos
 * relation holds its notices and whose avisosNoLeidos relation holds the unread ones, saves it
 * through open, links it to the current installation and waits until the list shows every notice.
 * Rows are built fresh from the list's adapter, and a tap opens a dialog with the full text, an Ok
 * button and, when the notice has a url, a neutral button that opens it. Deletes and reads change
 * only the screen until back or pause, which save both relations; the tests then poll the server
 * for the result.
 */
package com.ixteno.nemesis.ble_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The notices screen against the Parse Server: the test puts the user's notices there.
 */
@RunWith(RobolectricTestRunner.class)
public class avisosTest
{
    private ParseObject user;
    private ActivityController<avisos> controller;
    private ListView list;

    @After
    public void tearDown()
    {
        ParseReset.reset();
    }

    private ParseObject notice(String text, String url, boolean unread) throws Exception
    {
        ParseObject notice = new ParseObject("Aviso");
        notice.put("text", text);
        if (url != null)
        {
            notice.put("url", url);
        }
        notice.save();
        // The list sorts by createdAt, so notices saved within the same instant could come out in
        // either order.
        Thread.sleep(5); // each notice its own createdAt
        // Relation changes stay on the user object until open saves it.
        user.getRelation("avisos").add(notice);
        if (unread)
        {
            user.getRelation("avisosNoLeidos").add(notice);
        }
        return notice;
    }

    /**
     * notices is the count to wait for; the list fills after the server answers.
     */
    private void open(int notices) throws Exception
    {
        user.save();
        ParseInstallation.getCurrentInstallation().put("user", user);
        // setup runs create, start and resume, which starts the query for the user's notices.
        controller = Robolectric.buildActivity(avisos.class).setup();
        list = (ListView) controller.get().findViewById(R.id.listViewAvisos);
        BluetoothLeServiceTest.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == notices);
    }

    private View row(int position)
    {
        // A null convertView makes the adapter build a new row, so each read reflects the current
        // state.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(int position)
    {
        return ((TextView) row(position).findViewById(R.id.textViewMensajeAviso)).getText().toString();
    }

    private int unreadMarker(int position)
    {
        return row(position).findViewById(R.id.imageViewNoLeido).getVisibility();
    }

    private AlertDialog tap(int position)
    {
        list.performItemClick(row(position), position, position);
        // The dialog from the last tap; the earlier ones stay in the shadow's record.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        // Idled so work posted by the button runs before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> saved(String relation) throws ParseException
    {
        List<String> texts = new ArrayList<>();
        // Reads the relation straight from the server, oldest first, e.g. Primero before Tercero.
        for (ParseObject notice : ParseQuery.getQuery("Usuario").get(user.getObjectId()).getRelation(relation).getQuery().orderByAscending("createdAt").find())
        {
            texts.add(notice.getString("text"));
        }
        return texts;
    }

    private void awaitSaved(String relation, List<String> texts) throws Exception
    {
        BluetoothLeServiceTest.await(() -> saved(relation).equals(texts));
    }

    // Job 10
    @Test
    public void listsReadsAndDeletesNoticesAndSavesOnBack() throws Exception
    {
        user = new ParseObject("Usuario");
        notice("Primero", "http://localhost/primero", true);
        notice("Segundo", null, false);
        ParseObject third = notice("Tercero", "http://localhost/tercero", true);
        open(3);

        assertEquals(View.GONE, controller.get().findViewById(R.id.progressAvisos).getVisibility());
        // Newest first: Tercero was saved last and takes row 0.
        assertEquals("Tercero", text(0));
        assertEquals("Segundo", text(1));
        assertEquals("Primero", text(2));
        // The date row uses the pattern EEEE, MMMM dd, hh:mm a on the notice's createdAt.
        assertEquals(new SimpleDateFormat("EEEE, MMMM dd, hh:mm a").format(third.getCreatedAt()),
                ((TextView) row(0).findViewById(R.id.textViewMensajeFecha)).getText().toString());
        assertEquals(View.VISIBLE, unreadMarker(0));
        // Segundo was saved read, so its marker is invisible but keeps its space.
        assertEquals(View.INVISIBLE, unreadMarker(1));
        assertEquals(View.VISIBLE, unreadMarker(2));

        AlertDialog dialog = tap(0);
        assertEquals("Mensaje:", shadowOf(dialog).getTitle().toString());
        assertEquals("Tercero", ((TextView) shadowOf(dialog).getView().findViewById(R.id.textViewMensajeCompleto)).getText().toString());
        assertEquals("Ok", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The neutral button opens the notice's url, and reading the notice removes its unread
        // marker.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        Intent visit = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals("http://localhost/tercero", visit.getDataString());
        assertEquals(View.INVISIBLE, unreadMarker(0));

        // bottom_wrapper deletes that row's notice, here Segundo, at once from the list.
        row(1).findViewById(R.id.bottom_wrapper).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Primero", text(1));

        controller.get().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        // BadgeAvisos si goes back to the caller with RESULT_OK.
        assertEquals("si", shadowOf(controller.get()).getResultIntent().getStringExtra("BadgeAvisos"));
        awaitSaved("avisos", Arrays.asList("Primero", "Tercero"));
        // Only Primero was never read, so it alone remains unread.
        awaitSaved("avisosNoLeidos", Arrays.asList("Primero"));
    }

    @Test
    public void noticeWithoutUrlHasNoLinkAndAnUnreadNoticeIsDeletedFromBothRelationsOnPause() throws Exception
    {
        user = new ParseObject("Usuario");
        notice("Con pagina", "http://localhost/pagina", false);
        notice("Sin pagina", null, true);
        notice("Nuevo", null, true);
        open(3);

        // Row 1 is Sin pagina, whose notice has no url, so the neutral button is gone.
        AlertDialog dialog = tap(1);
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // nothing here can open the page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Row 2 is Con pagina, which has a url; with no activity to view it, the screen shows a
        // toast instead.
        press(tap(2), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(ShadowToast.showedToast("No se encuentra un navegador valido."));

        // Row 0 is Nuevo, the newest, which is unread.
        row(0).findViewById(R.id.bottom_wrapper).performClick();
        controller.pause();
        // The test expects pause to leave the activity finishing, with both relations saved.
        assertTrue(controller.get().isFinishing());
        awaitSaved("avisos", Arrays.asList("Con pagina", "Sin pagina"));
        // Sin pagina was read through its dialog and Nuevo was deleted, so no unread notice is
        // left.
        awaitSaved("avisosNoLeidos", new ArrayList<String>());
    }
}
