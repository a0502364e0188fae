/*
 * Lets a link tap go through the framework's usual touch handling, but catches the
 * ActivityNotFoundException it throws when no app can open the link, logs it and reports the touch
 * as handled; callers share one lazily created instance.
 */
package com.lorvavex.singbus.util;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that ignores a tapped link nothing on the device can open, instead of
 * crashing.
 */
public class SafeLinkMovementMethod extends LinkMovementMethod {

    private static SafeLinkMovementMethod instance;

    public static SafeLinkMovementMethod getInstance() {
        if (instance == null) {
            instance = new SafeLinkMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
            // Returning true marks the touch as consumed, just as a successful link tap would.
            return true;
        }
    }
}
