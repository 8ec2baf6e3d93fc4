package com.ixteno.nemesis.ble_remote;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentTuto extends Fragment
{
    private int firstLayout; // First layout variable
    private Boolean isRegistro;


    /**
     * Builds the fragment with its layout id and flag in the arguments bundle, so both survive the
     * system recreating the fragment through the empty constructor.
     */
    public static FragmentTuto newInstance(int layout, Boolean isRegistro)
    {
        FragmentTuto fragment = new FragmentTuto(); // We create an instance of the class(this class)
        Bundle args = new Bundle(); // We send some data from the activity thru a bundle
        args.putInt("firstLayout", layout);
        args.putBoolean("isRegistro", isRegistro);
        fragment.setArguments(args); // We set the arguments of the fragment with this bundle
        return fragment; // We return the fragment
    }

    /**
     * Must stay public and without arguments, because the framework calls it to recreate the
     * fragment; all input comes through newInstance.
     */
    public FragmentTuto()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Each key is read only if present, so a fragment created without newInstance keeps
        // firstLayout at 0 and isRegistro at null.
        if (getArguments() != null && getArguments().containsKey("firstLayout")) // We recover the first layout data from the bundle
        {
            firstLayout = getArguments().getInt("firstLayout");
        }
        if (getArguments() != null && getArguments().containsKey("isRegistro")) // We recover the isRegistro flag from the bundle
        {
            isRegistro = getArguments().getBoolean("isRegistro");
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) // If we have a saved state we restore the first layout and the flag
        {
            firstLayout = savedInstanceState.getInt("firstLayout");
            isRegistro = savedInstanceState.getBoolean("isRegistro");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("firstLayout", firstLayout);
        // Unboxing isRegistro throws a NullPointerException if it was never set, which happens
        // when the arguments lacked "isRegistro".
        outState.putBoolean("isRegistro", isRegistro);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // firstLayout must be a valid layout resource id by now; the default 0 makes inflate fail.
        return inflater.inflate(firstLayout, container, false); // We inflate the layout
    }
}
