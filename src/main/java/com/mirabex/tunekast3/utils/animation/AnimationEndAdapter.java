package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;

/**
 * An AnimationListener with empty methods; override the ones needed.
 */
public class AnimationEndAdapter implements Animation.AnimationListener {
	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
