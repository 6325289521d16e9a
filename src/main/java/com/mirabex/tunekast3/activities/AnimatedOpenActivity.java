package com.mirabex.tunekast3.activities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.google.inject.Inject;

/**
 * A screen that slides in from the right when it opens and out to the right when it closes.
 */
public abstract class AnimatedOpenActivity extends BaseActivity {
	public static final int SLIDE_DURATION = 400;

	@Inject
	protected AudioUiController audioUiController;

	@Override
	protected void onSave() {
	}

	@Override
	protected void onLoad() {
	}

	@Override
	protected void onRestore() {
	}

	protected AnimationsChain getSlidingOpenAnimationChain(View view, AnimationEndAdapter adapter) {
		return new AnimationsChain(view, adapter).add(slide(1, 0));
	}

	protected AnimationsChain getSlidingCloseAnimationChain(View view, AnimationEndAdapter adapter) {
		return new AnimationsChain(view, adapter).add(slide(0, 1));
	}

	/** A horizontal move between two offsets given in widths of the view. */
	private Animation slide(float fromX, float toX) {
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		slide.setDuration(SLIDE_DURATION);
		slide.setFillAfter(true);
		return slide;
	}
}
