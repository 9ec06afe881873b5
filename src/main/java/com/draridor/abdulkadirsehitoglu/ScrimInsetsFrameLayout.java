/*
 * Frame layout that paints a drawable from the insetForeground attribute over the system-window
 * insets it receives, as four border strips on top of its own content. fitSystemWindows stores the
 * insets, turns drawing on only when a drawable exists, and asks for a redraw; draw then fills the
 * strips. Attach and detach link and unlink the drawable's callback to this view.
 */
package com.draridor.abdulkadirsehitoglu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout
        extends FrameLayout
{

    public interface OnInsetsCallback
    {
    }

    /**
     * Drawable used to fill every inset strip; null when the attribute is not set, in which case
     * nothing is painted.
     */
    private Drawable statusBarBackground;

    /**
     * Copy of the last insets from fitSystemWindows; null until the first call, so draw paints
     * nothing until then.
     */
    private Rect lastInsets;

    // Rect used in draw
    private Rect scratchRect = new Rect();

    @SuppressWarnings("unused")
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle,
                0);
        if (a == null)
        {
            return;
        }

        statusBarBackground = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        a.recycle();

        // Drawing stays off until fitSystemWindows supplies insets and re-enables it.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas c)
    {
        // Children are drawn first, so the strips cover any content that reaches into the insets.
        super.draw(c);

        int width = getWidth();
        int height = getHeight();

        if ((lastInsets != null) && (statusBarBackground != null))
        {
            final int count = c.save();

            // Draw all borders
            c.translate(getScrollX(), getScrollY());

            // fill top inset
            scratchRect.set(0, 0, width, lastInsets.top);
            statusBarBackground.setBounds(scratchRect);
            statusBarBackground.draw(c);

            // fill bottom inset
            scratchRect.set(0, height - lastInsets.bottom, width, height);
            statusBarBackground.setBounds(scratchRect);
            statusBarBackground.draw(c);

            // fill left inset
            scratchRect.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            statusBarBackground.setBounds(scratchRect);
            statusBarBackground.draw(c);

            // fill right inset
            scratchRect.set(width - lastInsets.right, lastInsets.top, width,
                    height - lastInsets.bottom);
            statusBarBackground.setBounds(scratchRect);
            statusBarBackground.draw(c);

            c.restoreToCount(count);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // Keep the insets for drawing and consume them
        lastInsets = new Rect(insets);
        // Turns drawing on only when there is a drawable to paint.
        setWillNotDraw(statusBarBackground == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so they are not passed on to the child views.
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (statusBarBackground != null)
        {
            // Lets the drawable invalidate this view, for example when it animates; the link is
            // removed on detach so the drawable no longer refers to a view that is off screen.
            statusBarBackground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (statusBarBackground != null)
        {
            statusBarBackground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback)
    {
        insetsCallback = onInsetsCallback;
    }
}
