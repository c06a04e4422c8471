package com.renravel.utilityviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView replacement which ignores scroll gestures
 * unless scrolling has been enabled
 *
 */
public class NonScrollableListView extends ListView {
	
	private final static String TAG = "NonScrollableListView";
		
	/**
	 * Default for displayRows when the XML attribute is absent.
	 */
	public static final int INFINITE = 0;
	private final static String DISPLAY_ROWS_KEY = "displayRows";
	
	boolean mIsScrollEnabled = false;
	View.OnClickListener mOnClickListener = null;
	
	int mDisplayRows;

	/**
	 * Constructor
	 * @param context
	 */
	public NonScrollableListView(Context context) {
		super(context);
		mDisplayRows = INFINITE;
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public NonScrollableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDisplayRows = attrs.getAttributeIntValue("http://" + context.getPackageName(), DISPLAY_ROWS_KEY, INFINITE);
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public NonScrollableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDisplayRows = attrs.getAttributeIntValue("http://" + context.getPackageName(), DISPLAY_ROWS_KEY, INFINITE);
	}
		
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();	
		boolean retval = false;
		// While scrolling is disabled, DOWN, MOVE and CANCEL are refused and left to the parent.
		if(!mIsScrollEnabled && ( action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_DOWN)) {
			return false;
		}
		// Fires on every UP, before the list handles the event and wherever the touch ends.
		if(action == MotionEvent.ACTION_UP) {
			if(mOnClickListener != null) {
				mOnClickListener.onClick(this);
			}
		}
		retval = true;
		try {
			// retval stays true if the list throws, so the event still counts as handled.
			retval = super.dispatchTouchEvent(ev);
		}catch(ArrayIndexOutOfBoundsException e) {
			;//the list occasionally throws this while dispatching; ignore it
		}
		return retval;
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		mOnClickListener = l;
	}
	
	/**
	 * Get row count of view
	 * @return int
	 */
	public int getDisplayRows() {
		return mDisplayRows;
	}
	
	/**
	 * Set row count of view
	 * @param displayRows
	 */
	public void setDisplayRows(int displayRows) {
		this.mDisplayRows = displayRows;
	}
	
}
