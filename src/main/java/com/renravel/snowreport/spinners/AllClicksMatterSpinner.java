package com.renravel.snowreport.spinners;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * @Brief Spinner with more clicking power 
 * 
 * @How-to-use 
 *       This class extends Spinner, so you can use them exactly the same way
 *       as Spinner. It has more power to allow clicking on current selected
 *       item twice to trigger an onSelected event.
 */
public class AllClicksMatterSpinner extends Spinner
{    
    /**
     * Holds the last position passed to setSelection, so a repeat pick of the current item can be
     * told from a change.
     */
    private int selectedPosition = 0;
    private SelectionNotifier notifier = new SelectionNotifier();
    
    /**
     * Posted to the handler rather than called inline, so the listener runs after super.onClick
     * has finished; a negative position reports onNothingSelected.
     */
    private class SelectionNotifier extends Handler implements Runnable
    {
        @Override
        public void run()
        {
            AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();
            if (listener != null) 
            {
                int posn = getSelectedItemPosition();

                if (posn >= 0) 
                {
                    listener.onItemSelected(AllClicksMatterSpinner.this, getSelectedView(), posn, getAdapter().getItemId(posn));
                } 
                else 
                {
                    listener.onNothingSelected(AllClicksMatterSpinner.this);
                }
            }
        }
    }
    
    public AllClicksMatterSpinner(Context context)
    {
        super(context);
    }

    public AllClicksMatterSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AllClicksMatterSpinner(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position)
    {
        int oldPosition = selectedPosition;
        super.setSelection(position);
        selectedPosition = position;
        // The spinner's popup hands the user's pick to setSelection(int) (it does not call
        // onClick below), and Spinner does not notify when the selection is unchanged.
        if (position == oldPosition)
        {
            notifier.post(notifier);
        }
    }
    
    @Override
    public void setSelection(int position, boolean animate)
    {
        super.setSelection(position, animate);
        selectedPosition = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        int newPosition = which;
        // Read before super.onClick, which calls setSelection and would overwrite selectedPosition
        // with the new value.
        int oldPosition = selectedPosition;

        super.onClick(dialog, newPosition);
        
        // Spinner does not notify when the selection is unchanged, so a repeat pick is reported
        // here.
        if (newPosition == oldPosition)
        {
            notifier.removeCallbacks(notifier);
            notifier.post(notifier);
        }
    }
}
