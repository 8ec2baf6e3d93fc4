// Stand-in for the material design library's ProgressBarIndeterminate (not served here): a plain
// horizontal progress bar that runs without end.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarIndeterminate extends ProgressBar
{
    public ProgressBarIndeterminate(Context context, AttributeSet attrs)
    {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
    }
}
