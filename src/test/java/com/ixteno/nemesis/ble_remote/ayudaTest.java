/*
 * Checks under Robolectric that the ayuda activity opens in portrait, fullscreen and without a
 * title, shows the first tutorial page in its PagerBullet, moves to the second page with matching
 * bullet colours, and keeps that page when the activity is recreated. The helpers read the visible
 * page's text from the fragment manager and the bullet colours from the pager's LinearLayout
 * child, and tearDown clears Parse's static state between tests.
 */
package com.ixteno.nemesis.ble_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseReset;
import com.robohorse.pagerbullet.PagerBullet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ayudaTest
{
    /**
     * Colours the test expects on the current page's bullet and on every other bullet.
     */
    private static final int SELECTED = Color.parseColor("#838483");
    private static final int UNSELECTED = Color.parseColor("#BFC0BF");

    @After
    public void tearDown()
    {
        // This runs after every test, including a failing one, so the next test's app can set up
        // Parse again.
        ParseReset.reset();
    }

    /**
     * Relies on only the current page's fragment having its user-visible hint set. It returns null
     * when no fragment has it, and the cast throws if a page's root view is not a TextView.
     */
    private static String shownPage(ayuda activity)
    {
        for (Fragment page : activity.getSupportFragmentManager().getFragments())
        {
            if (page.getUserVisibleHint())
            {
                return ((TextView) page.getView()).getText().toString();
            }
        }
        return null;
    }

    private static void assertBullets(PagerBullet pager, int current)
    {
        LinearLayout bullets = null;
        // This keeps the last LinearLayout child, which is the stub pager's bullet row because the
        // pages here are TextViews. If no child matches, bullets stays null and the next line
        // throws.
        for (int i = 0; i < pager.getChildCount(); i++)
        {
            View child = pager.getChildAt(i);
            if (child instanceof LinearLayout)
            {
                bullets = (LinearLayout) child;
            }
        }
        // One bullet for each of the three tutorial pages.
        assertEquals(3, bullets.getChildCount());
        for (int i = 0; i < 3; i++)
        {
            // The pager tints each bullet's GradientDrawable background, and the default colour of
            // its colour state list is the last colour that was set.
            int color = ((GradientDrawable) bullets.getChildAt(i).getBackground()).getColor().getDefaultColor();
            assertEquals(i == current ? SELECTED : UNSELECTED, color);
        }
    }

    // Job 11
    @Test
    public void pagesThroughTheTutorialAndKeepsThePageOnRecreation()
    {
        ActivityController<ayuda> controller = Robolectric.buildActivity(ayuda.class).setup();
        ayuda activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        PagerBullet pager = (PagerBullet) activity.findViewById(R.id.viewPagerAyuda);
        assertEquals(activity.getString(R.string.tuto_conectar), shownPage(activity));
        assertBullets(pager, 0);

        // Passing false skips the scroll animation. Idling the main looper then runs the posted
        // work, so page 1's fragment is attached and marked visible before shownPage reads it.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.tuto_botones), shownPage(activity));
        assertBullets(pager, 1);

        // This destroys the activity and rebuilds it from its saved state. The new instance must
        // restore page 1 rather than start again at page 0.
        controller.recreate();
        activity = controller.get();
        assertEquals(activity.getString(R.string.tuto_botones), shownPage(activity));
        assertBullets((PagerBullet) activity.findViewById(R.id.viewPagerAyuda), 1);
    }
}
