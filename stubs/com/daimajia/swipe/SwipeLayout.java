// Stand-in for the swipe library's SwipeLayout (not served here): its first child is the bottom
// view and its last the surface; a sideways swipe to the left slides the surface away and shows the
// bottom view at the right edge, close() slides it back, and a tap on the surface is an item click
// of the list that holds the row.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout
{
    public enum ShowMode
    {
        PullOut // the bottom view slides in beside the surface, the only mode here
    }

    private final int touchSlop;
    private float downX;
    private float downY;
    private float startOffset;
    private float offset;
    private boolean dragging;

    public SwipeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode)
    {
    }

    public void close()
    {
        setOffset(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getChildAt(0);
        int start = right - left;
        bottomView.layout(start, 0, start + bottomView.getMeasuredWidth(), bottomView.getMeasuredHeight());
        setOffset(offset);
    }

    private void setOffset(float value)
    {
        offset = Math.max(0, Math.min(value, getChildAt(0).getWidth()));
        getChildAt(getChildCount() - 1).setTranslationX(-offset);
        getChildAt(0).setTranslationX(-offset);
        getChildAt(0).setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            startTouch(ev);
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startsDrag(ev))
                {
                    setOffset(startOffset + downX - ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging && offset == 0 && getParent() instanceof AdapterView)
                {
                    AdapterView<?> list = (AdapterView<?>) getParent();
                    int position = list.getPositionForView(this);
                    list.performItemClick(this, position, list.getItemIdAtPosition(position));
                    break;
                }
                // fall through: a drag or a tap on an open row settles it
            case MotionEvent.ACTION_CANCEL:
                setOffset(dragging && offset > getChildAt(0).getWidth() / 2f ? getChildAt(0).getWidth() : 0);
                break;
        }
        return true;
    }

    private void startTouch(MotionEvent ev)
    {
        downX = ev.getX();
        downY = ev.getY();
        startOffset = offset;
        dragging = false;
    }

    private boolean startsDrag(MotionEvent ev)
    {
        float dx = Math.abs(ev.getX() - downX);
        dragging = dx > touchSlop && dx > Math.abs(ev.getY() - downY);
        if (dragging)
        {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }
}
