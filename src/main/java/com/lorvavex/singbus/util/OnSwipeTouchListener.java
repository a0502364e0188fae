/*
 * Turns touches on a view into gesture callbacks: onTouch feeds each MotionEvent to a
 * GestureDetector, whose listener classifies taps, long presses and flings and calls the matching
 * overridable method. Subclasses override only the gestures they handle and return true to mark
 * the event consumed; the defaults return false, so the base SimpleOnGestureListener result is
 * used.
 */
package com.lorvavex.singbus.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The return value is whatever the gesture listener reports for this event, which decides
        // whether the view treats it as handled.
        return gestureDetector.onTouchEvent(event);
    }

    public boolean onClick() { return false; }
    public boolean onDoubleClick() { return false; }
    public boolean onLongClick() { return false; }
    public boolean onSwipeRight() { return false; }
    public boolean onSwipeLeft() { return false; }
    public boolean onSwipeUp() { return false; }
    public boolean onSwipeDown() { return false; }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum distance in pixels along the swipe axis; the velocity threshold below is in
         * pixels per second.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // single tap
            return onClick() || super.onSingleTapUp(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // double tap
            return onDoubleClick() || super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (!onLongClick()) {
                super.onLongPress(e);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The larger of the horizontal and vertical distance decides the axis, with a tie
            // counted as vertical; a swipe fires only when both distance and velocity on that axis
            // exceed 100, e.g. deltaX 150, deltaY 40, velocityX 500 calls onSwipeRight, while
            // deltaX 80 calls nothing.
            boolean result = false;
            // The starting event can be null when the detector did not see the down event, so no
            // swipe is reported.
            if (e1 == null || e2 == null) return false;

            float deltaY = e2.getY() - e1.getY();
            float deltaX = e2.getX() - e1.getX();
            if (Math.abs(deltaX) > Math.abs(deltaY)) { // horizontal swipe vs. vertical
                if (Math.abs(deltaX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) { // long and speedy swipe
                    result = (deltaX > 0) ? onSwipeRight() : onSwipeLeft();
                }
            }
            else {
                if (Math.abs(deltaY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    result = (deltaY > 0) ? onSwipeDown() : onSwipeUp();
                }
            }
            return result || super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
