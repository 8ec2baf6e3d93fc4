/*
 * Lists the current user's notices stored in Parse and lets the user read or delete them. onCreate
 * chains nested callbacks: it fetches the installation, then its "user" object, then queries the
 * "avisos" relation and, inside that callback, the "avisosNoLeidos" relation, newest first, up to
 * 1000 each. Each notice from the first query becomes an Aviso that is marked unread when it
 * appears in the second. Tapping a row opens a dialog with the full text and an optional link, and
 * swiping reveals a delete button. Relation edits stay on usuario and are sent by saveInBackground
 * in onPause or onBackPressed.
 */
package com.ixteno.nemesis.ble_remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.daimajia.swipe.SwipeLayout;
import com.gc.materialdesign.views.ProgressBarIndeterminate;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;

import io.fabric.sdk.android.Fabric;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class avisos extends Activity {

    /**
     * The installation whose "user" pointer is read once the fetch completes.
     */
    private ParseInstallation current;

    /**
     * Every notice of the user; removals made by the delete button reach the server only when
     * usuario is saved.
     */
    private ParseRelation<ParseObject> Avisos;
    /**
     * Notices not yet read; the click and delete handlers remove entries here, and they are saved
     * along with usuario.
     */
    private ParseRelation<ParseObject> avisosnoleidos;
    /**
     * Stays null until the user object is fetched; the try blocks around saveInBackground cover a
     * pause that comes before that.
     */
    private ParseObject usuario;

    /**
     * The same list instance is handed to the adapter, so clearing and rebuilding it here changes
     * what the adapter shows.
     */
    private List<Aviso> avisosList = new ArrayList<Aviso>();
    private ListView listaAvisos;

    private SharedPreferences coleccion;
    private Date ultimo = new Date();
    private adapterAvisos avisosAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The no-title feature has to be requested before setContentView adds content, so this
        // order is needed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppBaseTheme);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_avisos);

        current = ParseInstallation.getCurrentInstallation();
        coleccion = getApplicationContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        try
        {
            // fetchIfNeededInBackground goes to the server only when the installation's data is
            // not yet available, then runs the callback below.
            current.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    coleccion.edit();
                    listaAvisos = findViewById(R.id.listViewAvisos);
                    try
                    {
                        // If the installation has no user pointer this call throws, and the catch
                        // below leaves the screen without a list.
                        current.getParseObject("user").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject object, ParseException e) {
                                try
                                    {
                                        usuario = object;
                                        avisosnoleidos = usuario.getRelation("avisosNoLeidos");
                                        Avisos = usuario.getRelation("avisos");

                                        final ProgressBarIndeterminate progress = findViewById(R.id.progressAvisos);

                                        // The same relation held in Avisos, sorted by creation
                                        // time, newest first, with the limit raised to 1000 rows.
                                        ParseQuery<ParseObject> queryUpdate = usuario.getRelation("avisos").getQuery();
                                        queryUpdate.setLimit(1000);
                                        queryUpdate.orderByDescending("createdAt");
                                        queryUpdate.findInBackground(new FindCallback<ParseObject>() {
                                            @Override
                                            public void done(final List<ParseObject> objects, ParseException e)
                                            {
                                                // Started from inside the first query's callback, so
                                                // both result lists are available when this callback
                                                // runs.
                                                ParseQuery<ParseObject> query = usuario.getRelation("avisosNoLeidos").getQuery();
                                                query.setLimit(1000);
                                                query.orderByDescending("createdAt");
                                                query.findInBackground(new FindCallback<ParseObject>() {
                                                    @Override
                                                    public void done(final List<ParseObject> noLeidos, ParseException e)
                                                    {
                                                        // Only the error from the second query is checked;
                                                        // noLeidos is assumed not null whenever e is null.
                                                        if (e == null && objects != null)
                                                        {
                                                            // We stop the progress bar
                                                            progress.setVisibility(View.GONE);
                                                            // The old list is cleared
                                                            avisosList.clear();

                                                            Log.e("lala", objects.size() + " mas en background"); // We log how many notices were read in the background
                                                            for (int i = 0; i < objects.size(); i++)
                                                            {
                                                                // Every notice starts marked as read and is then set
                                                                // to unread if its objectId appears in the unread
                                                                // list. This is a nested scan costing objects ×
                                                                // noLeidos comparisons.
                                                                avisosList.add(new Aviso(objects.get(i).getString("text"),objects.get(i).getCreatedAt(),true,objects.get(i).getString("url"),objects.get(i).getObjectId(),objects.get(i)));
                                                                // Example: if objects holds notices A, B and C and
                                                                // noLeidos holds B, avisosList ends up as A read, B
                                                                // unread and C read.
                                                                for (int j = 0; j < noLeidos.size(); j++)
                                                                {
                                                                    if (objects.get(i).getObjectId().equals(noLeidos.get(j).getObjectId())) {
                                                                        // Index i of avisosList matches objects here only
                                                                        // because the list was cleared just before the loop.
                                                                        avisosList.get(i).setLeido(false);
                                                                    }
                                                                }
                                                            }
                                                            // A fresh adapter is built on every load and wraps
                                                            // avisosList rather than a copy of it.
                                                            avisosAdapter = new adapterAvisos(avisos.this, avisosList);
                                                            listaAvisos.setAdapter(avisosAdapter);
                                                        }

                                                    }
                                                });
                                            }
                                        });
                                    }
                                    catch (Exception e1)
                                    {
                                        Log.e("E", e1.toString());
                                    }
                                // The listener is set before the queries finish; a tap before the
                                // adapter exists would dereference avisosAdapter while it is
                                // null.
                                listaAvisos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                        // Marking the row read and notifying the adapter makes
                                        // getView hide its unread icon.
                                        avisosAdapter.avisosList.get(position).setLeido(true);
                                        avisosAdapter.notifyDataSetChanged();
                                        AlertDialog.Builder alert = new AlertDialog.Builder(avisos.this);
                                        View dialogView = LayoutInflater.from(avisos.this).inflate(R.layout.mensajeavisos, null);
                                        TextView mensajeCompleto = dialogView.findViewById(R.id.textViewMensajeCompleto);
                                        mensajeCompleto.setText(avisosList.get(position).getText());
                                        alert.setTitle("Mensaje:");
                                        alert.setView(dialogView);
                                        // With cancel disabled, only the buttons below close the
                                        // dialog.
                                        alert.setCancelable(false);
                                        if(avisosList.get(position).getLeido())
                                        {
                                            Log.e("lala","no esta leido");
                                            // The notice was marked read just above, so every tap
                                            // removes it from the unread relation, pending the
                                            // save of usuario.
                                            avisosnoleidos.remove(avisosList.get(position).getObject());
                                        }

                                        // getString returns null when the notice has no url field,
                                        // and then no link button is offered.
                                        if(avisosList.get(position).getURL()!=null)
                                        {
                                            alert.setNeutralButton("Visitar Pagina", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    try {
                                                        // If no app can handle the ACTION_VIEW intent,
                                                        // startActivity throws and the toast is shown
                                                        // instead.
                                                        Uri uri = Uri.parse(avisosList.get(position).getURL());
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                        startActivity(intent);
                                                    } catch (Exception e) {
                                                        Toast.makeText(getApplicationContext(), "No se encuentra un navegador valido.", Toast.LENGTH_SHORT).show();
                                                    }
                                                    dialog.dismiss();
                                                }
                                            });
                                        }
                                        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        });
                                        alert.show();
                                    }
                                });
                            }
                        });
                    }
                    catch (Exception e1)
                    {

                    }

                }
            });
        }
        catch (Exception e)
        {

        }
    }

    @Override
    protected  void onPause()
    {

        try
        {
            // Leaving the screen sends the pending relation changes; a null usuario throws here
            // and the catch skips the save.
            usuario.saveInBackground();
        }
        catch (Exception e)
        {

        }
        // Calling finish here means that coming back to notices starts a new activity, which
        // reloads the list from the server.
        finish();
        super.onPause();
    }



    @Override
    protected  void onDestroy()
    {
        super.onDestroy();

    }

    @Override
    public void onBackPressed ()
    {
        try
        {
            usuario.saveInBackground();
        }
        catch (Exception e)
        {

        }
        // The intent that started this activity is sent back with BadgeAvisos set to "si" and
        // RESULT_OK.
        Intent i = getIntent(); // We send a value back to the caller about the badge
        i.putExtra("BadgeAvisos","si");
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Wraps the same list instance as the activity's avisosList, so removals in either place show up
     * in both.
     */
    private class adapterAvisos extends ArrayAdapter<Aviso>
    {

        private Context context;
        private DateFormat format;
        /**
         * The empty list set here is replaced in the constructor by the caller's list; the
         * activity's click listener reads rows through this field.
         */
        public List<Aviso> avisosList = new ArrayList<Aviso>();

        public adapterAvisos(Context context, List<Aviso> objects)
        {
            // Resource id 0 is passed because getView inflates its own row layout and never relies
            // on the default one.
            super(context, 0, objects);
            this.context = context;
            this.avisosList = objects;
            // Formats as full weekday, full month name, two-digit day, then 12-hour time with an
            // AM/PM marker, in the default locale.
            format = new SimpleDateFormat("EEEE, MMMM dd, hh:mm a");
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(this.context); // We get the inflater(utility)
            ViewHolder holder = null; // A view holder for the different components of the row
            // A recycled row already carries its ViewHolder in the tag, so the lookups are
            // skipped.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.itemavisos, parent,false); // We create the view if it wasnt already created
                holder = new ViewHolder(convertView); // we create a view holder for the different components of the view
                convertView.setTag(holder); // we save a tag for the viewholder
            }
            else
            {
                holder = (ViewHolder) convertView.getTag(); // We recover the holder from the tag
            }

            Aviso aviso = this.avisosList.get(position);

            if( aviso.getLeido())
            {
                holder.leido.setVisibility(View.INVISIBLE);
            } else {
                holder.leido.setVisibility(View.VISIBLE);
            }
            holder.mensaje.setText(aviso.getText());
            holder.fecha.setText(format.format(aviso.getCreateAt()));

            // The listener is set again on every bind so that a recycled row deletes the notice at
            // its current position, not the one it first showed.
            holder.btnDelete.setOnClickListener(onDeleteListener(position,holder));


            return convertView;
        }

        private View.OnClickListener onDeleteListener(final int position, final ViewHolder holder)
        {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the notice from the user's full relation; the server copy changes
                    // only when usuario is saved.
                    Avisos.remove(avisosList.get(position).getObject());
                    // The notice is removed from the unread relation only when it is not read.
                    if(!avisosList.get(position).getLeido())
                    {
                        avisosnoleidos.remove(avisosList.get(position).getObject());
                    }

                    // Removing from the shared list shifts later positions down by one, and
                    // notifyDataSetChanged rebinds the rows so their listeners capture the new
                    // positions.
                    avisosList.remove(position);
                    holder.swipeLayout.close();
                    avisosAdapter.notifyDataSetChanged();
                }
            };
        }

        /**
         * Caches the row's child views once per inflated row so getView does not look them up on
         * each bind.
         */
        private class ViewHolder
        {
            private SwipeLayout swipeLayout;
            private View btnDelete;
            private TextView mensaje;
            private TextView fecha;
            private ImageView leido;

            public ViewHolder(View v)
            {
                swipeLayout = v.findViewById(R.id.swipe_layout);
                btnDelete = v.findViewById(R.id.bottom_wrapper);
                mensaje = v.findViewById(R.id.textViewMensajeAviso);
                fecha = v.findViewById(R.id.textViewMensajeFecha);
                leido = v.findViewById(R.id.imageViewNoLeido);
                // PullOut makes the delete panel slide in beside the row content as it is swiped.
                swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            }

        }



    }

}
