/*
 * Lets text spans report a click to a listener that takes no arguments; the clicked View is
 * dropped.
 */
package com.at.ewalk.ui;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * ClickableSpan that hands its clicks to an {@link OnClickListener}.
 */
public class CustomClickableSpan extends ClickableSpan
{
    public interface OnClickListener
    {
        void onClick();
    }

    private final OnClickListener _listener;

    public CustomClickableSpan(OnClickListener listener)
    {
        _listener = listener;
    }

    @Override
    public void onClick(View widget)
    {
        // A null listener turns the click into a no-op.
        if (_listener != null)
            _listener.onClick();
    }
}
