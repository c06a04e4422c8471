package com.renravel.zbim;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebView that permits other observers to watch for scroll events.
 */
public class ObservableWebView extends WebView {
	private static final Logger logger = LoggerFactory.getLogger(ObservableWebView.class);
	
	/**
	 * The current scroll position, set by onScrollChanged and by restoreState. Scroll callbacks
	 * report these values.
	 */
	private int horizontalOrigin = 0;
	private int verticalOrigin = 0;
	
	private static final String EXTRA_SCROLL_HORIZONTAL_ORIGIN = "horizontal_origin";
	private static final String EXTRA_SCROLL_VERTICAL_ORIGIN = "vertical_origin";
	
	/**
	 * A scroll series ends after 250 ms without a further scroll change.
	 */
	private static long TIMEOUT_PERIOD = 250;
	
	private boolean isScrollStart;
	private boolean isScrollEnding;
	
	private ArrayList<OnScrollChangedCallback> scrollChangedListeners;
	
	private ScrollTimeout scrollTimeout = null;
	
	/**
	 * Interface definition for a callback to be invoked when the scrollChanged event occurs.
	 */
	public interface OnScrollChangedCallback 
	{
		/**
		 * Called when the scrolling of the webview has been initiated
		 * @param horizontalOrigin
		 * @param verticalOrigin
		 */
		public void onScrollStarting(int horizontalOrigin, int verticalOrigin);
		
		/**
		 * Called when the scrolling of the webview has ended.
		 * @param horizontalOrigin
		 * @param verticalOrigin
		 */
		public void onScrollEnding(int horizontalOrigin, int verticalOrigin);
		
		/**
		 * Called whenever the webview scrolls.
		 * @param horizontalOrigin - scrolled X
		 * @param verticalOrigin - scrolled Y
		 */
		public void onScroll(int horizontalOrigin, int verticalOrigin);
	}
	
	/**
	 * Ctor
	 * @param context
	 */
	public ObservableWebView(Context context) 
	{
		super(context);
		this.initialize();
	}

	/**
	 * Ctor
	 * @param context
	 * @param attrs
	 */
	public ObservableWebView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.initialize();
	}

	/**
	 * Ctor
	 * @param context
	 * @param attrs
	 */
	public ObservableWebView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		this.initialize();
	}
	
	/**
	 * Initialize members.
	 */
	private void initialize()
	{
		this.scrollChangedListeners =  new ArrayList<OnScrollChangedCallback>(5);
		
		// Long-click is disabled for this view.
		this.setLongClickable(false);
	}
	
	/**
	 * Register to receive callbacks when the web view scrolls.
	 * 
	 * @param callback	the callback.
	 * @return			true if callback was registered successfully, false otherwise.
	 */
	public boolean registerScrollChangedListener(OnScrollChangedCallback callback)
	{
		// Duplicates are allowed. A callback registered twice is called twice per event, and one
		// unregister removes only one occurrence.
		return this.scrollChangedListeners.add(callback);
	}
	
	/**
	 * Unregister to receive callbacks when the web view scrolls.
	 * 
	 * @param callback	the callback.
	 * @return			true if callback was unregistered successfully, false otherwise.
	 */
	public boolean unregisterScrollChangedListener(OnScrollChangedCallback callback)
	{
		return this.scrollChangedListeners.remove(callback);
	}
	
	@Override
	public WebBackForwardList saveState (Bundle outState)
	{
		// Save our origin.
		if (null != outState)
		{
			// Stored in the same bundle, alongside the state saved by super.
			outState.putInt(ObservableWebView.EXTRA_SCROLL_HORIZONTAL_ORIGIN, this.horizontalOrigin);
			outState.putInt(ObservableWebView.EXTRA_SCROLL_VERTICAL_ORIGIN, this.verticalOrigin);
		}
		
		return super.saveState(outState);
	}
	
	@Override
	public WebBackForwardList restoreState (Bundle inState)
	{
		// Restore our origin.
		if (null != inState)
		{
			this.horizontalOrigin = inState.getInt(ObservableWebView.EXTRA_SCROLL_HORIZONTAL_ORIGIN, 0);
			this.verticalOrigin = inState.getInt(ObservableWebView.EXTRA_SCROLL_VERTICAL_ORIGIN, 0);
			
			// Scroll position is applied before super restores the page state.
			this.setScrollX(this.horizontalOrigin);
			this.setScrollY(this.verticalOrigin);
		}
				
		return super.restoreState(inState);
	}
	
	/*
	 * @see android.webkit.WebView#onScrollChanged(int, int, int, int)
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) 
	{
		// scrollTimeout being null means idle. The first change fires onScrollStarting and posts
		// the timeout. Each later change cancels and reposts it and fires onScroll. For example,
		// changes at 0, 100 and 200 ms give start, scroll, scroll, then end at about 450 ms.
		// Listeners must not register or unregister during a callback, or the ArrayList iterator
		// throws ConcurrentModificationException.
		super.onScrollChanged(l, t, oldl, oldt);
		this.horizontalOrigin = l;
		this.verticalOrigin = t;
		
		//
		// We emulate onScrollStarting(), onScroll(), and onScrollEnding()
		// using a combination of onScrollChanged() and ScrollTimeout.
		//
		
		if (null == this.scrollTimeout)
		{
			// Inform clients that scrolling is starting.
			logger.debug("onScrollChanged()...  onScrollStarting() firing...l:{} oldl:{} t:{} oldt:{}", l, oldl, t, oldt);
			
			Iterator<OnScrollChangedCallback> itor = this.scrollChangedListeners.iterator();
			
			while(itor.hasNext())
			{
				ObservableWebView.OnScrollChangedCallback 
								listener = itor.next();
				
				listener.onScrollStarting(horizontalOrigin, verticalOrigin);
			}
			
			// First in a series of scroll events has occured.
			this.scrollTimeout = new ScrollTimeout(this);
			this.postDelayed(this.scrollTimeout, TIMEOUT_PERIOD);
		}
		else
		{
			logger.debug("onScrollChanged()...  onScroll() firing...");
			
			// A scroll event has occured in trailing series of scroll events.
			this.removeCallbacks(this.scrollTimeout);
			
			// Inform clients that scrolling is in progress.
			Iterator<OnScrollChangedCallback> itor = this.scrollChangedListeners.iterator();
			
			while(itor.hasNext())
			{
				ObservableWebView.OnScrollChangedCallback 
								listener = itor.next();
				
				listener.onScroll(horizontalOrigin, verticalOrigin);
			}
			
			this.scrollTimeout = new ScrollTimeout(this);
			this.postDelayed(this.scrollTimeout, TIMEOUT_PERIOD);
		}	
	}

	/**
	 * Private to the parent.
	 */
	private static class ScrollTimeout implements Runnable
	{

		/**
		 * Weak reference to the parent ObservableWebView.
		 */
		private WeakReference<ObservableWebView> viewRef = null;
		
		/**
		 * Ctor
		 * @param p
		 */
		public ScrollTimeout(ObservableWebView p)
		{
			this.viewRef = new WeakReference < ObservableWebView > (p);
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() 
		{
			ObservableWebView v = this.viewRef.get();
			if (null != v)
			{
				// Scroll event has expired and scrolling has ended.
				logger.debug("onScrollChanged()...  onScrollEnding() firing...");
				
				// Remove the reference now.
				v.scrollTimeout = null;
				
				// Inform clients that scrolling has ended.
				Iterator<OnScrollChangedCallback> itor = v.scrollChangedListeners.iterator();
				
				while(itor.hasNext())
				{
					OnScrollChangedCallback l = itor.next();
					
					l.onScrollEnding(v.horizontalOrigin, v.verticalOrigin);
				}
				
			}
		}
		
	}

}
