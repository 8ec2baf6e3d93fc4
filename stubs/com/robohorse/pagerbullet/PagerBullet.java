// Stand-in for the PagerBullet library (not served here): a ViewPager with a row of round bullets
// at its bottom, one for each page; the current page's bullet has the selected colour.
package com.robohorse.pagerbullet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class PagerBullet extends ViewPager
{
    private final LinearLayout bullets;
    private int selectedColor = Color.DKGRAY;
    private int unselectedColor = Color.LTGRAY;

    public PagerBullet(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        bullets = new Bullets(context);
        bullets.setGravity(Gravity.CENTER);
        LayoutParams params = new LayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        addView(bullets, params);
        addOnPageChangeListener(new SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                tintBullets();
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter)
    {
        super.setAdapter(adapter);
        bullets.removeAllViews();
        int size = (int) (10 * getResources().getDisplayMetrics().density);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
        {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            View bullet = new View(getContext());
            bullet.setBackground(dot);
            LinearLayout.LayoutParams bulletParams = new LinearLayout.LayoutParams(size, size);
            bulletParams.setMargins(size / 2, size, size / 2, size);
            bullets.addView(bullet, bulletParams);
        }
        tintBullets();
    }

    public void setIndicatorTintColorScheme(int selected, int unselected)
    {
        selectedColor = selected;
        unselectedColor = unselected;
        tintBullets();
    }

    private void tintBullets()
    {
        for (int i = 0; i < bullets.getChildCount(); i++)
        {
            GradientDrawable dot = (GradientDrawable) bullets.getChildAt(i).getBackground();
            dot.setColor(i == getCurrentItem() ? selectedColor : unselectedColor);
        }
    }

    // A decor view stays in place while the pages scroll under it
    @DecorView
    private static class Bullets extends LinearLayout
    {
        Bullets(Context context)
        {
            super(context);
        }
    }
}
