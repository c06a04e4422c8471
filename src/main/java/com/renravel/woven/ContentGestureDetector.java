/*
 * Turns raw touch events into scroll, swipe and tap callbacks on a ContentGestureListener. Callers
 * feed every event to onTouch. It records the down point and the first move of at least 9 pixels
 * from it, then forwards the event to an internal GestureDetector, which calls back the methods
 * here. A fling counts as a swipe only when its x velocity outweighs its y velocity and both that
 * first move and the velocity lie within MAX_SWIPE_ANGLE of the horizontal axis.
 */
package com.renravel.woven;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class ContentGestureDetector implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	
	/**
	 * In radians, compared with the acos results in wasFirstMoveHorizontal and onFling.
	 */
	private static final double MAX_SWIPE_ANGLE = 0.408407029986392;
	private static final float SWIPE_FIRST_MOVE_MIN_LENGTH = 9.0f; // 9 pixels
	
	private ContentGestureListener listener;
	private GestureDetector gestureDetector = new GestureDetector(this);
	
	private PointF firstDown;
	private PointF firstMove;
	
	public interface ContentGestureListener {
		void onContentViewScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
		void onSwipeLeft();
		void onSwipeRight();
		void onDoubleTap(MotionEvent e);
		void onSingleTapConfirmed(MotionEvent e);
	}
	
	public ContentGestureDetector(ContentGestureListener listener) {
		gestureDetector.setOnDoubleTapListener(this);
		this.listener = listener;
	}
	
	public void onTouch(MotionEvent event) {
		// Keep only the low bits of the action code
		switch (event.getAction() & 7) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// A new down clears the first move, so each gesture is judged by its own start.
			firstDown = new PointF(event.getX(), event.getY());
			firstMove = null;
			break;
		case MotionEvent.ACTION_MOVE:
			if(firstMove == null) {
				firstMove = new PointF(event.getX() - firstDown.x, event.getY() - firstDown.y);
				// A move that is too short is dropped so the next MOVE tries again; for example,
				// an offset of (5, 5) has a length of about 7.07 and is discarded.
				if(firstMove.length() < SWIPE_FIRST_MOVE_MIN_LENGTH) {
					firstMove = null;
				}
			}
			break;
		default:
		}
		gestureDetector.onTouchEvent(event);
	}
	
	private boolean wasFirstMoveHorizontal() {
		if(firstMove == null) return false;
		float length = firstMove.length();
		// acos(|x| / length) is the angle to the horizontal axis: (10, 1) gives about 0.10 and (3,
		// 4) gives about 0.93.
		double angleTanX = Math.acos( Math.abs( firstMove.x ) / length);
		return angleTanX <= MAX_SWIPE_ANGLE;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		listener.onContentViewScroll(e1, e2, distanceX, distanceY);
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			if (Math.abs(velocityX) > Math.abs(velocityY)) {
				if(wasFirstMoveHorizontal()) {
					PointF distance = new PointF(velocityX, velocityY);
					float length = distance.length();
					double angleTanX = Math.acos( Math.abs( distance.x ) / length);
				
					if (angleTanX <= MAX_SWIPE_ANGLE) {
						// A positive x velocity calls onSwipeRight; a negative or zero one calls
						// onSwipeLeft.
						if (velocityX > 0) {
							listener.onSwipeRight();
						} else {
							listener.onSwipeLeft();
						}
					}
				}
			}
		}
		return true;
	}

	public boolean onSingleTapConfirmed(MotionEvent e) {
		listener.onSingleTapConfirmed(e);
		return true;
	}

	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap(e);
		return true;
	}

	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}

}
