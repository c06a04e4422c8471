/*
 * Delegates measuring, layout and drawing to a swappable DrawingState object. At construction,
 * setup installs a normalState that forwards each call to the overridable onNormal hooks and makes
 * it the current state. A subclass changes behaviour by assigning another DrawingState to
 * currentState. Custom XML attributes are read through setAttrs before setup runs.
 */
package com.renravel.utilityviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class StateViewGroup extends ViewGroup {
	
private final static String TAG = "StateViewGroup";
	
	protected DrawingState normalState;
	protected DrawingState currentState;
	protected int assumedWidth = 320;
	/**
	 * Starts at 1.0 and is replaced by the display density on each normal measure pass, for
	 * example 2.0 on a density-2 screen.
	 */
	protected float scaleFactor = 1.0f;
	
	public StateViewGroup(Context context) {
		super(context);
		// currentState must be non-null before the framework calls onMeasure, or the delegating
		// methods throw NullPointerException.
		setup();
	}
	
	public StateViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This runs inside the base constructor, so a subclass override sees its own fields unset,
		// and their initializers run afterwards.
		setAttrs(attrs);
		setup();
	}
	
	public StateViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttrs(attrs);
		setup();
	}
	
	protected void setup() {
		normalState = new DrawingState() {
			public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				onNormalMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			public void onLayout(boolean changed, int l, int t, int r, int b) {
				onNormalLayout(changed, l, t, r, b);
			}
			public void onDraw(Canvas canvas) {
				onNormalDraw(canvas);
			}
		};
		
		currentState = normalState;
	}
	/*
	 * override to allow for custom xml attrs
	 */
	protected void setAttrs(AttributeSet attrs) {}
	
	protected int getAssumedWidth() {
		return assumedWidth;
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		currentState.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		currentState.onLayout(changed, l, t, r, b);
	}
	
	protected void onDraw(Canvas canvas) {
		currentState.onDraw(canvas);
	}
	
	protected void onNormalMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			// Both the try branch and the catch branch set the density, so the result is the same
			// whether or not the layout params are MarginLayoutParams.
			MarginLayoutParams lparams = (MarginLayoutParams) getLayoutParams();
			scaleFactor = getContext().getResources().getDisplayMetrics().density;
		}catch(ClassCastException e) {
			scaleFactor = getContext().getResources().getDisplayMetrics().density;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Empty by default, so children are never positioned unless a subclass overrides this.
	 */
	protected void onNormalLayout(boolean changed, int l, int t, int r, int b) {}
	
	protected void onNormalDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	public interface DrawingState {
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec);
		public void onLayout(boolean changed, int l, int t, int r, int b);
		public void onDraw(Canvas canvas);
	}
}
