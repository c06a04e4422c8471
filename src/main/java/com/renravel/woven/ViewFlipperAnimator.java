package com.renravel.woven;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.renravel.corelib.R;

/**
 * Slides a new view into a ViewFlipper in place of the shown one, then drops the old view from the
 * flipper and tells the activity (when it is an OnFlipDoneListener) which view is now shown.
 */
public class ViewFlipperAnimator {

	public interface OnFlipDoneListener {
		public void onFlipDone(View newView);
	}

	private final Activity activity;

	public ViewFlipperAnimator(Activity activity) {
		this.activity = activity;
	}

	/**
	 * fromLeft true (a right swipe, the previous item) slides incoming in from the left and
	 * outgoing out to the right; false (a left swipe, the next item) slides the other way.
	 */
	public void flipView(final ViewFlipper flipper, final View incoming, final View outgoing, boolean fromLeft) {
		final Animation in = AnimationUtils.loadAnimation(activity, fromLeft ? R.anim.in_from_left : R.anim.in_from_right);
		final Animation out = AnimationUtils.loadAnimation(activity, fromLeft ? R.anim.out_to_right : R.anim.out_to_left);
		in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Views may not be removed while the flipper is drawing, so the clean-up runs
				// after this frame.
				flipper.post(new Runnable() {
					@Override
					public void run() {
						// Without animations, removing the old view does not replay the slide-in.
						flipper.setInAnimation(null);
						flipper.setOutAnimation(null);
						flipper.removeView(outgoing);
						if (activity instanceof OnFlipDoneListener) {
							((OnFlipDoneListener) activity).onFlipDone(incoming);
						}
					}
				});
			}
		});
		flipper.setInAnimation(in);
		flipper.setOutAnimation(out);
		flipper.addView(incoming);
		flipper.setDisplayedChild(flipper.indexOfChild(incoming));
	}
}
