/*
 * Turns horizontal flings into onSwipeLeft or onSwipeRight, which subclasses override. onTouch
 * feeds every event to the GestureDetector and then to the view itself.
 */
package com.example.clientapp;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports horizontal flings as onSwipeLeft and onSwipeRight. The view still
 * gets every event, so a list keeps its clicks and scrolling.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	/**
	 * Minimum horizontal travel, in pixels.
	 */
	private static final int SWIPE_DISTANCE = 100;
	/**
	 * Minimum horizontal speed, in pixels per second.
	 */
	private static final int SWIPE_VELOCITY = 100;

	private final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context ctx) {
		gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the detector track the gesture through to a fling.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null)
					return false;
				float dx = e2.getX() - e1.getX();
				// The gesture must be mostly horizontal, long enough and fast enough. For example,
				// dx 150, dy 40 and velocityX 300 gives a right swipe, while dx -80 is too short
				// and is ignored.
				if (Math.abs(dx) < Math.abs(e2.getY() - e1.getY()) || Math.abs(dx) < SWIPE_DISTANCE
						|| Math.abs(velocityX) < SWIPE_VELOCITY)
					return false;
				if (dx > 0)
					onSwipeRight();
				else
					onSwipeLeft();
				return true;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		v.onTouchEvent(event);
		return true;
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}
}
