/*
 * Turns a list row holding a ViewFlipper into a swipeable row. A touch listener treats a
 * horizontal drag past a small pixel threshold as a flip between the flipper's faces, and a short
 * tap on the first face as an item click. A static weak reference to the last touched row lets
 * only one row show pressed feedback at a time. getRowTouchListener binds the open, share and save
 * buttons and returns the listener. Saving goes through a SaveContentItemInterface when one is
 * set, otherwise through SavedItemsDAO.
 */
package com.renravel.corelib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.renravel.saving.SavedItemsDAO;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

import java.lang.ref.WeakReference;

public class RowSwipeUtil {

    /**
     * Both the outer and inner log tags are built from the nested listener's simple name, so all
     * log lines from this class share that prefix.
     */
    private final static String TAG = OnRowTouchListener.class.getSimpleName();

    // minimum horizontal movement (in pixels) that counts as a swipe
    private static final int SWIPE_THRESHOLD = 7;

    private Activity activity;
    private Context context;
    private int position;
    private View swipeView;
    private BaseAdapter adapter;
    private AdapterView.OnItemClickListener clickListener;
    private String section;
    private ContentItem item;
    private ContentItemDetail detail;
    /**
     * Stays null unless setSavedInterface is called; while null, every save check and save action
     * falls back to SavedItemsDAO.
     */
    private SaveContentItemInterface savedInterface; 
    private PressedStateChangedListener pressedStateChangedListener;

    /**
     * Static, so it is shared by every instance and every row. The weak reference lets a discarded
     * row view be garbage-collected even while it is remembered as the last touched row.
     */
    private static WeakReference<View> sLastViewRef = null;

    /**
     * Lets a caller route save-state checks and saves away from SavedItemsDAO; saveItem reports
     * its outcome through a SaveListener.
     */
    public static interface SaveContentItemInterface {
        public boolean isItemSaved(ContentItem item);
        public void saveItem(ContentItem item, SaveListener listener);
        public void deleteItem(ContentItem item);
    }

    /**
     * On success the save button icon is recomputed; on failure the icon is left as it was.
     */
    public static interface SaveListener {
        public void onSaveSuccess();
        public void onSaveFailure();
    }

    /**
     * Receives every pressed and unpressed change; if it is null, rows get no pressed feedback.
     */
    public static interface PressedStateChangedListener {
        public void onPressedStateChanged(View view, boolean pressed);
    }

    /**
     * Only stores references; no view is looked up or changed until getRowTouchListener runs.
     */
    public RowSwipeUtil(Context c, Activity a, int pos, View rowView, BaseAdapter adapter, AdapterView.OnItemClickListener clickListener, String section, ContentItem item, ContentItemDetail detail, PressedStateChangedListener listener) {
        this.context = c;
        this.activity = a;
        this.position = pos;
        this.swipeView = rowView;
        this.adapter = adapter;
        this.clickListener = clickListener;
        this.section = section;
        this.item = item;
        this.detail = detail;
        this.pressedStateChangedListener = listener;
    }
    
    /**
     * Rebinds all three buttons on each call and returns a fresh listener, so each returned
     * listener keeps its own starting X.
     */
    public View.OnTouchListener getRowTouchListener(boolean showShare, boolean showSave) {
        initSwipeButtons(showShare, showSave);
        return new OnRowTouchListener();
    }
    
    enum TouchDirX {LEFT, RIGHT};

    protected class OnRowTouchListener implements View.OnTouchListener
    {
        /**
         * X of the finger at ACTION_DOWN, in the row view's coordinates; it is not updated during
         * moves and is compared against the X at ACTION_UP.
         */
        private float mLastX;

        private final String INNER_TAG = TAG + "::" + OnRowTouchListener.class.getSimpleName();

        private void selectView(View v, boolean selected) 
        {
            if (pressedStateChangedListener != null) {
                pressedStateChangedListener.onPressedStateChanged(v, selected);
            }
        }
        
        @Override
        public boolean onTouch(View pRowView, MotionEvent pEvent) 
        {
            Log.d(INNER_TAG, "Touch event on row: " + position);
            // Looked up from the row captured at construction on every event, not from the view
            // passed to onTouch.
            ViewFlipper flipper = (ViewFlipper) swipeView.findViewById(R.id.swipe_flipper);

            // Create a cancel event to send along to the view
            final MotionEvent cancelEvent = MotionEvent.obtain(pEvent);
            // The row receives this cancel copy so its own pressed handling resets without firing
            // a click. Each exit path below recycles it exactly once.
            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);

            // Null either before any row has been touched or after the remembered view was
            // collected.
            final View lastView = (sLastViewRef == null) ? null : sLastViewRef.get();

            switch(pEvent.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    // if a pressed view already exists, unpress it before pressing the newly
                    // tapped view
                    if (lastView != null && !lastView.equals(pRowView)) {
                        selectView(lastView, false);
                    }
                    sLastViewRef = new WeakReference<View>(pRowView);
                    
                    mLastX = pEvent.getX();
                    selectView(pRowView, true);
                    
                    // consume the touch event and send the cancel event to the view
                    pRowView.onTouchEvent(cancelEvent);
                    
                    cancelEvent.recycle();
                    // Returning true for DOWN keeps the MOVE and UP events of this gesture coming
                    // to this listener.
                    return true;
                }

                case MotionEvent.ACTION_MOVE:
                {
                    // un-press the last touched view while moving.
                    // Note: if lastView is null then it has been garbage-collected
                    if (lastView != null) {
                        // After DOWN the remembered view is usually this same row, so any drag
                        // clears its pressed state. MOVE then falls through and returns false.
                        selectView(lastView, false);
                    } 
                    
                    sLastViewRef = new WeakReference<View>(pRowView);                   
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    // if the view being touched is NOT the last view touched then un-press it
                    // (because we only want pressed feedback for the last view)
                    if (lastView != null && !lastView.equals(pRowView)) {
                        selectView(lastView, false);
                    }
                    
                    sLastViewRef = new WeakReference<View>(pRowView);
                    
                    // UP always clears the pressed state of the current row, whether the gesture
                    // was a swipe or a tap.
                    selectView(pRowView, false);
                    
                    float currentX = pEvent.getX();

                    Log.d(TAG, "mLastX: " + mLastX + " currentX: " + currentX);
                    // The difference is truncated to int before the threshold test. For example,
                    // going from 100.0 to 107.9 gives 7, which counts as a tap; going to 108.0
                    // gives 8, which counts as a swipe.
                    int delta = (int)Math.abs((currentX - mLastX));


                    if (delta > SWIPE_THRESHOLD) {
                        // A larger X at UP than at DOWN means the finger moved right. Equal X
                        // cannot reach this line, because then delta is 0.
                        TouchDirX dirX = mLastX < currentX ? TouchDirX.RIGHT : TouchDirX.LEFT;

                        if (dirX == TouchDirX.RIGHT) {
                            // swipe right
                            if (flipper.getDisplayedChild() == 0) {
                                // A right swipe does nothing on the first face.
                                Log.d(INNER_TAG, "Action up; displayed child is 0");
                            } else {
                                flipper.setInAnimation(context, R.anim.in_from_left);
                                flipper.setOutAnimation(context, R.anim.out_to_right);
                                // showNext wraps from the last child to child 0, so with two faces
                                // a right swipe from face 1 returns to face 0.
                                flipper.showNext();
                            }
                        } else if (dirX == TouchDirX.LEFT) {
                            // swipe left
                            if (flipper.getDisplayedChild() == 1) {
                                // A left swipe does nothing while face 1 is shown.
                                Log.d(INNER_TAG, "Action up; displayed child is 1");
                            } else {
                                flipper.setInAnimation(context, R.anim.in_from_right);
                                flipper.setOutAnimation(context, R.anim.out_to_left);
                                // showPrevious from child 0 wraps to the last child, so with two
                                // faces a left swipe from face 0 reveals face 1.
                                flipper.showPrevious();
                            }
                        }
                        
                        // send the cancel event to the row so that the 'pressed' state goes away
                        pRowView.onTouchEvent(cancelEvent);   
                        cancelEvent.recycle();
                        // The swipe is consumed so the row does not also treat the gesture as a
                        // click.
                        return true;
                    } else {
                        // a tap on the row while the first child is displayed
                        // triggers the row's click listener
                        if (flipper.getDisplayedChild() == 0) {
                            // A null parent is passed, and the row view stands in as the clicked
                            // view. The item id comes from the adapter for the stored position.
                            clickListener.onItemClick(null, swipeView, position, adapter.getItemId(position));
                            
                            pRowView.onTouchEvent(cancelEvent);   
                            cancelEvent.recycle();
                            return true;
                            
                        }
                    }

                    // A tap while a face other than 0 is shown is not handled here; it reaches the
                    // shared recycle and returns false.
                    break;
                }
            }

            cancelEvent.recycle();
            return false;
        }
    }

    /**
     * The row layout must contain the open, share and save buttons, since their lookups are used
     * without checks. Hidden buttons use GONE, so they take no space.
     */
    protected void initSwipeButtons(boolean showShare, boolean showSave) 
    {
        ImageButton btnOpen = (ImageButton)swipeView.findViewById(R.id.swipe_open);
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike a tap on the row, this passes the open button itself as the clicked view.
                clickListener.onItemClick(null, v, position, adapter.getItemId(position));
            }
        });

        ImageButton btnShare = (ImageButton)swipeView.findViewById(R.id.swipe_share);
        if (showShare) {
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new SharingUtil is created for each click, built with the stored activity
                    // and section.
                    SharingUtil sharingUtil = new SharingUtil(activity, section);
                    sharingUtil.onShare(item, detail);
                }
            });
        } else {
            // Hide the share button
            btnShare.setVisibility(View.GONE);
        }

        ImageButton btnSave = (ImageButton)swipeView.findViewById(R.id.swipe_save);
        if (showSave) {

            boolean isItemSaved = false;

            // The icon is chosen once at bind time, so setSavedInterface must be called before
            // getRowTouchListener for this check to use the interface.
            if (savedInterface == null) {
                isItemSaved = SavedItemsDAO.getInstance().isItemSaved(item);
            } else {
                isItemSaved = savedInterface.isItemSaved(item);
            }

            if (isItemSaved) {
                btnSave.setImageDrawable(context.getResources().getDrawable(R.drawable.swipeicon_saved_states));
            } else {
                btnSave.setImageDrawable(context.getResources().getDrawable(R.drawable.swipeicon_save_states));
            }

            btnSave.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    // savedInterface is read at click time, so it can differ from the one used to
                    // pick the initial icon. This branch does not refresh the icon after saving.
                    if (savedInterface == null) {
                        // When detail is present it is saved together with the item.
                        if (detail != null) {
                            SavedItemsDAO.getInstance().saveItem(item,detail);
                        } else {
                            SavedItemsDAO.getInstance().saveItem(item);
                        }

                    } else {
                        savedInterface.saveItem(item, 
                                new SaveListener() 
                                {
                                    @Override
                                    public void onSaveSuccess()
                                    {
                                        // Check save state again and update the button icon
                                        boolean isItemSaved = false;
                                        // The interface may have been cleared through the setter
                                        // before this callback runs, so the check falls back to
                                        // SavedItemsDAO in that case.
                                        if (savedInterface == null) {
                                            isItemSaved = SavedItemsDAO.getInstance().isItemSaved(item);
                                        } else {
                                            isItemSaved = savedInterface.isItemSaved(item);
                                        }

                                        // A null button lookup or null context in the callback is
                                        // caught and logged instead of propagating, and the icon
                                        // stays unchanged.
                                        try 
                                        {
                                            ImageButton btnSave = (ImageButton)swipeView.findViewById(R.id.swipe_save);

                                            if (isItemSaved) {
                                                btnSave.setImageDrawable(context.getResources().getDrawable(R.drawable.swipeicon_saved_states));
                                            } else {
                                                btnSave.setImageDrawable(context.getResources().getDrawable(R.drawable.swipeicon_save_states));
                                            }
                                        } 
                                        catch (NullPointerException ex) 
                                        {
                                            // log the failure to update the icon and move on
                                            Log.w(TAG, "Unable to update save button.", ex);
                                        }
                                    }

                                    @Override
                                    public void onSaveFailure() { }
                                }
                                );
                    }
                }
            });
        } else {
            // Hide the save button
            btnSave.setVisibility(View.GONE);
        }
    }

    public SaveContentItemInterface getSavedInterface() {
        return savedInterface;
    }

    /**
     * Affects later save clicks immediately; it affects the initial icon only for buttons bound
     * after this call.
     */
    public void setSavedInterface(SaveContentItemInterface savedInterface) {
        this.savedInterface = savedInterface;
    }

    public PressedStateChangedListener getPressedStateChangedListener() {
        return pressedStateChangedListener;
    }

    /**
     * selectView reads the field on every call, so a replacement takes effect on the next touch
     * event.
     */
    public void setPressedStateChangedListener(
            PressedStateChangedListener pressedStateChangedListener) {
        this.pressedStateChangedListener = pressedStateChangedListener;
    }
}
