/*
 * The constructor builds the rows once. Each row holds a type, a layout resource and an
 * ItemEventListener: onFormat draws the cell and onItemClick handles a tap. getView and
 * onItemClick look up the row by position and delegate to its listener, so taps work only when
 * this adapter is also the list's item-click listener. Row types serve as view types, so a
 * recycled cell is handed back only to a row of the same type. Taps open the about, email-to-me,
 * Facebook or Twitter screens, or build a feedback email from config.
 */
package com.renravel.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.TwitterHelper;
import com.renravel.saving.EmailToMeActivity;
import com.renravel.saving.EmailToMeHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the settings list. Each built-in row appears only when config names a layout for it.
 * The order is fixed: email-to-me, Facebook, Twitter, about partner, about Renravel, send feedback.
 * App-specific rows may be added later.
 */
public class SettingsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{    
	private static final String TAG = "SettingsAdapter";
	
	/**
	 * Row types, also reported as view types; getViewTypeCount returns TYPE_MAX_VIEW_COUNT, so
	 * each type must stay below 7.
	 */
	private static final int TYPE_EMAIL_TO_ME = 0;
	private static final int TYPE_FACEBOOK_LOGIN = 1;
	private static final int TYPE_TWITTER_LOGIN = 2;
	private static final int TYPE_ABOUT_PARTNER = 3;
	private static final int TYPE_ABOUT_RENRAVEL = 4;
	private static final int TYPE_SEND_FEEDBACK = 5;
	private static final int TYPE_APP_SPECIFIC = 6;
	private static final int TYPE_MAX_VIEW_COUNT = 7;
	
	/**
	 * Config entry for the feedback row and the keys in it that onSendFeedbackClick reads; the
	 * entry's Layout also decides whether the row exists.
	 */
	public static final String SEND_FEEDBACK_KEY = "SendFeedback";
	public static final String SEND_FEEDBACK_TO_KEY = "To";
	public static final String SEND_FEEDBACK_SUBJECT_KEY = "Subject";
	public static final String SEND_FEEDBACK_BODY_KEY = "Body";
	
	/**
	 * Rows in display order; list positions index straight into this.
	 */
	protected ArrayList<SettingsItem> items;
	protected Activity context;
	protected Class<?> aboutClass;
	
	/**
	 * Button view ids, resolved only when the matching row is added; they stay 0 otherwise.
	 */
	protected int emailToMeButtonId;
	protected int facebookButtonId;
	protected int twitterButtonId;
	
	/**
	 * Adds each built-in row whose config entry yields a layout id. context is assigned first
	 * because getLayoutId reads its package name.
	 */
	public SettingsAdapter(Activity settingsActivity, Class<?> aboutActivityClass)
	{
		Resources res = settingsActivity.getResources();
		
	    this.context = settingsActivity;
	    this.aboutClass = aboutActivityClass;
	    
		items = new ArrayList<SettingsItem>();

    	int layout;
    	
		//Add the Email to Me item
    	layout = getLayoutId("EmailToMe", res);
		
    	if (layout != 0)
    	{
    		// formatEmailToMeCell finds the button by this id to mark its selected state.
    		emailToMeButtonId = EmailToMeHelper.getSettingsButtonID(settingsActivity); 
    		SettingsItem item = new SettingsItem();
    		
			item.type = TYPE_EMAIL_TO_ME;
			item.layoutId = layout;
			
    		// Each built-in listener forwards to a protected method, which a subclass can override
    		// to change how that row is drawn or handles a tap.
    		item.listener = new SettingsItem.ItemEventListener() 
    		{					
    			@Override
    			public void onItemClick(SettingsItem item, View cell, ViewGroup parent)
    			{
    				onEmailToMeClick();
    			}
    			
    			@Override
    			public View onFormat(SettingsItem item, View cell, ViewGroup parent)
    			{
    				return(formatEmailToMeCell(item, cell));
    			}
    		};
    		
    		items.add(item);
    	}
    	
    	//Add the Facebook item
    	layout = getLayoutId("Facebook", res);
		
    	if (layout != 0)
    	{
    		facebookButtonId = SettingsHelper.getFacebookButtonID(settingsActivity);
    		SettingsItem item = new SettingsItem();
    		
			item.type = TYPE_FACEBOOK_LOGIN;
			item.layoutId = layout;
			
    		item.listener = new SettingsItem.ItemEventListener() 
    		{					
    			@Override
    			public void onItemClick(SettingsItem item, View cell, ViewGroup parent)
    			{
    				onFacebookLoginClick();
    			}
    			
    			@Override
    			public View onFormat(SettingsItem item, View cell, ViewGroup parent)
    			{
    				return(formatFacebookLoginCell(item, cell));
    			}
    		};
    		
    		items.add(item);
    	}
    	
    	//Add the Twitter item
    	layout = getLayoutId("Twitter", res);
		
    	if (layout != 0)
    	{
    		twitterButtonId = SettingsHelper.getTwitterButtonID(settingsActivity);
    		SettingsItem item = new SettingsItem();
    		
			item.type = TYPE_TWITTER_LOGIN;
			item.layoutId = layout;
			
    		item.listener = new SettingsItem.ItemEventListener() 
    		{					
    			@Override
    			public void onItemClick(SettingsItem item, View cell, ViewGroup parent)
    			{
    				onTwitterLoginClick();
    			}
    			
    			@Override
    			public View onFormat(SettingsItem item, View cell, ViewGroup parent)
    			{
    				return(formatTwitterLoginCell(item, cell));
    			}
    		};
    		
    		items.add(item);
    	}
    	
    	//Add the About partner item
    	layout = getLayoutId(AboutActivityBase.ABOUT_PARTNER_CONFIG_KEY, res);
		
    	if (layout != 0)
    	{
    		SettingsItem item = new SettingsItem();
    		
			item.type = TYPE_ABOUT_PARTNER;
			item.layoutId = layout;
			
    		item.listener = new SettingsItem.ItemEventListener() 
    		{					
    			@Override
    			public void onItemClick(SettingsItem item, View cell, ViewGroup parent)
    			{
    				onAboutPartnerClick();
    			}
    			
    			@Override
    			public View onFormat(SettingsItem item, View cell, ViewGroup parent)
    			{
    				return(formatAboutCell(item, cell));
    			}
    		};
    		
    		items.add(item);
    	}
    	
    	//Add the About Renravel item
    	layout = getLayoutId(AboutActivityBase.ABOUT_RENRAVEL_CONFIG_KEY, res);
		
    	if (layout != 0)
    	{
    		SettingsItem item = new SettingsItem();
    		
			item.type = TYPE_ABOUT_RENRAVEL;
			item.layoutId = layout;
			
    		item.listener = new SettingsItem.ItemEventListener() 
    		{					
    			@Override
    			public void onItemClick(SettingsItem item, View cell, ViewGroup parent)
    			{
    				onAboutRenravelClick();
    			}
    			
    			@Override
    			public View onFormat(SettingsItem item, View cell, ViewGroup parent)
    			{
    				return(formatAboutCell(item, cell));
    			}
    		};
    		
    		items.add(item);
    	}
    	
    	//Add the Send feedback item
    	layout = getLayoutId(SEND_FEEDBACK_KEY, res);
		
    	if (layout != 0)
    	{
    		SettingsItem item = new SettingsItem();
    		
			item.type = TYPE_SEND_FEEDBACK;
			item.layoutId = layout;
			
    		item.listener = new SettingsItem.ItemEventListener() 
    		{					
    			@Override
    			public void onItemClick(SettingsItem item, View cell, ViewGroup parent)
    			{
    				onSendFeedbackClick();
    			}
    			
    			@Override
    			public View onFormat(SettingsItem item, View cell, ViewGroup parent)
    			{
    				// The feedback row reuses formatAboutCell, which only inflates the layout.
    				return(formatAboutCell(item, cell));
    			}
    		};
    		
    		items.add(item);
    	}
	}
	
	protected Activity getContext()
	{
		return(context);
	}
	
	protected void setContext(Activity context)
	{
		this.context = context; 
	}
		
	/**
	 * Returns the layout resource named by the entry's Layout value. It returns 0 when the entry
	 * is absent, and 0 is what makes the constructor skip the row. If an entry has no Layout key,
	 * toString throws and the exception leaves the constructor.
	 */
	private int getLayoutId(String configKey, Resources res)
	{
		int ret = 0;
		ConfigManager configMan = ConfigManager.getInstance();
    	HashMap<?,?> map = configMan.hashmapForKey(configKey);
    	
    	if (map != null)
    	{    	
    		String layoutName = map.get("Layout").toString();
    		
        	if (layoutName != null)
        	{
        		//Get the layout id
            	ret = res.getIdentifier(layoutName, "layout", context.getPackageName());
        	}
    	}
    	
    	return(ret);
	}
	
	//BaseAdapter methods
	@Override
	public int getCount()
	{
		return(items.size());
	}
	
	@Override
	public Object getItem(int position)
	{
		return(items.get(position));
	}
	
	@Override
	public long getItemId(int position)
	{
		// Rows have no stable ids; clicks are resolved by position.
		return(0);
	}
	
	/**
	 * Passes the recycled cell, which may be null, to the row's listener so it can inflate or
	 * reuse it. A row whose listener is null gets the recycled cell back unchanged.
	 */
	@Override
	public View getView(int position, View cell, ViewGroup parent)
	{
		SettingsItem item = items.get(position);
		View ret = cell;
		
		if (item.listener != null)
		{
			ret = item.listener.onFormat(item, ret, parent);
		}
		
		return(ret);
	}
	
	@Override
	public int getViewTypeCount()
	{
		// The platform expects every item view type in 0..count-1, so this count must exceed the
		// largest type.
		return(TYPE_MAX_VIEW_COUNT);
	}
	
	@Override
	public int getItemViewType(int position)
	{
		SettingsItem item = items.get(position);
		return(item.type);
	}
	
	
	/**
	 * Appends an app-specific row after the built-in ones.
	 */
	public void addSettingsItem(int cellViewLayoutResId, SettingsItem.ItemEventListener listener)
	{
		items.add(createSettingsItem(cellViewLayoutResId, listener));
	}
	
	public void addSettingsItem(int cellViewLayoutResId, SettingsItem.ItemEventListener listener, int position)
	{
		// Inserts at position and shifts later rows down. position must lie in 0..getCount(), or
		// ArrayList throws IndexOutOfBoundsException.
		items.add(position, createSettingsItem(cellViewLayoutResId, listener));
	}
	
	/**
	 * All app-specific rows share TYPE_APP_SPECIFIC, so only their listener decides how they are
	 * drawn and how taps are handled.
	 */
	private SettingsItem createSettingsItem(int cellViewLayoutResId, SettingsItem.ItemEventListener listener)
	{
		SettingsItem item = new SettingsItem();
		
		item.type = TYPE_APP_SPECIFIC;
		item.layoutId = cellViewLayoutResId;
		item.listener = listener;
		
		return(item);
	}
	
	
	/// Subclass overrides
	//View LAYOUT Configuration.
	protected View formatAboutCell(SettingsItem item, View cell)
	{
		// Inflates only when there is no recycled cell; for built-in rows a recycled cell of the
		// same type already holds this layout.
		if (cell == null)
		{
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			// Inflated without a parent, so the layout params on the XML root are not applied.
			cell = li.inflate(item.layoutId, null);
		}
		
		return(cell);
	}
	
	protected View formatEmailToMeCell(SettingsItem item, View cell)
	{
		if (cell == null)
		{
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			cell = li.inflate(item.layoutId, null);
		}
		
		// The selected state marks whether EmailToMeHelper has an address stored.
		View button = cell.findViewById(emailToMeButtonId);
		boolean emailSet = (EmailToMeHelper.getEmailAddress(context) != null);
		button.setSelected(emailSet);
		
		return(cell);
	}
	
	protected View formatFacebookLoginCell(SettingsItem item, View cell)
	{
		if (cell == null)
		{
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			cell = li.inflate(item.layoutId, null);
		}
		
		View button = cell.findViewById(facebookButtonId);		
		boolean emailSet = (EmailToMeHelper.getEmailAddress(context) != null);
		button.setSelected(emailSet);
		
		return(cell);
	}
	
	protected View formatTwitterLoginCell(SettingsItem item, View cell)
	{
		if (cell == null)
		{
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			cell = li.inflate(item.layoutId, null);
		}
		
		// Declared final so the callback below can set its selected state from TwitterHelper's
		// authorization result.
		final View button = cell.findViewById(twitterButtonId);
		
		TwitterHelper twitter = new TwitterHelper(context);
		twitter.isAuthorized(new TwitterHelper.SuccessFailureListener()
		{	
			@Override
			public void onSuccess(Object context) 
			{
				button.setSelected(true);
			}
			
			@Override
			public void onFailure(String error, Object context) 
			{
				button.setSelected(false);
			}
		});
		
		return(cell);
	}
	
	//
	// Selection based handlers
	//	
	@Override
	public void onItemClick(AdapterView<?> parent, View cell, int position, long id)
	{
		// Every built-in row sets a listener. An app-specific row keeps the listener it was given,
		// and a null one throws NullPointerException here on tap.
		SettingsItem item = items.get(position);
		item.listener.onItemClick(item, cell, parent);
	}
	
	
	/**
	 * Both about rows start the about activity class given to the constructor, with the extra
	 * naming which config entry it should read.
	 */
	protected void onAboutPartnerClick()
	{
		Intent intent = new Intent(context, aboutClass);
		intent.putExtra(AboutActivityBase.EXTRA_CONFIG_KEY, AboutActivityBase.ABOUT_PARTNER_CONFIG_KEY);
		
		context.startActivity(intent);
	}
	
	protected void onAboutRenravelClick()
	{
		Intent intent = new Intent(context, aboutClass);
		intent.putExtra(AboutActivityBase.EXTRA_CONFIG_KEY, AboutActivityBase.ABOUT_RENRAVEL_CONFIG_KEY);
		
		context.startActivity(intent);
	}
	
	protected void onSendFeedbackClick()
	{
		// Recipient, subject and body come from config.
		ConfigManager configMan = ConfigManager.getInstance();
		HashMap<?,?> map = configMan.hashmapForKey(SEND_FEEDBACK_KEY);
    	
    	try
    	{
    		// A missing entry, a missing key or a failed package lookup ends in the catch below;
    		// it only logs, and no chooser appears.
    		String to = map.get(SEND_FEEDBACK_TO_KEY).toString();
    		String subject = map.get(SEND_FEEDBACK_SUBJECT_KEY).toString();
    		// __APPVERSION__ becomes this package's versionName; for example, "Feedback
    		// v__APPVERSION__" with version 2.1 becomes "Feedback v2.1".
    		subject = subject.replace("__APPVERSION__", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
    		String message = map.get(SEND_FEEDBACK_BODY_KEY).toString();
    		// Each placeholder in the body is replaced wherever it occurs with the device maker,
    		// the model or the Android release.
    		message = message.replace("__MAKE__", Build.MANUFACTURER);
    		message = message.replace("__MODEL__", Build.MODEL);
    		message = message.replace("__ANDROIDVERSION__", Build.VERSION.RELEASE);
    		
            final Intent emailIntent = new android.content.Intent(
                    android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                            new String[] { to});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            emailIntent.setType("plain/text");
            context.startActivity(Intent.createChooser(emailIntent, "Send feedback"));
    	}
    	catch (Exception ex)
    	{
    		Log.d(TAG, "Problem sending feedback", ex);
    	}
	}
	
	protected void onEmailToMeClick()
	{
		Intent intent = new Intent(context, EmailToMeActivity.class);		
		context.startActivity(intent);
	}
	
	/**
	 * Only opens the Facebook status screen; the sign-in state is shown there and not changed
	 * here.
	 */
	protected void onFacebookLoginClick()
	{
		Intent intent = new Intent(context, FacebookSigninStatusActivity.class);		
		context.startActivity(intent);
	}
	
	protected void onTwitterLoginClick()
	{
		Intent intent = new Intent(context, TwitterSigninStatusActivity.class);		
		context.startActivity(intent);
	}
}
