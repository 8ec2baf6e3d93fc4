/*
 * Shows help pages in portrait, full screen and without a title bar. A PagerBullet pager takes its
 * pages from FragmentAdapterAyuda through the support fragment manager, with two grey tints set
 * for its indicator.
 */
package com.ixteno.nemesis.ble_remote;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.robohorse.pagerbullet.PagerBullet;

import io.fabric.sdk.android.Fabric;

public class ayuda extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppBaseTheme);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ayuda);
        PagerBullet viewPager = findViewById(R.id.viewPagerAyuda);
        viewPager.setAdapter(new FragmentAdapterAyuda(getSupportFragmentManager()));
        // Both colors are parsed from hex strings, and parseColor throws on a malformed string.
        viewPager.setIndicatorTintColorScheme(Color.parseColor("#838483"), Color.parseColor("#BFC0BF"));
    }
}
