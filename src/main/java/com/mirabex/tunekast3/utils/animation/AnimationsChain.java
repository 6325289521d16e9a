package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays animations on one view one after another. The adapter hears the start of the first and the
 * end of the last.
 */
public class AnimationsChain {
	private final View view;
	private final AnimationEndAdapter adapter;
	private final List<Animation> animations = new ArrayList<Animation>();

	public AnimationsChain(View view, AnimationEndAdapter adapter) {
		this.view = view;
		this.adapter = adapter;
	}

	public AnimationsChain add(Animation animation) {
		animations.add(animation);
		return this;
	}

	public void startAnimation() {
		play(0);
	}

	private void play(final int index) {
		if (index >= animations.size()) return;

		final boolean last = index == animations.size() - 1;
		Animation animation = animations.get(index);
		animation.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (index == 0) adapter.onAnimationStart(animation);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (last) {
					adapter.onAnimationEnd(animation);
				} else {
					// posted, so the next animation does not start inside this one's callback
					view.post(new Runnable() {
						@Override
						public void run() {
							play(index + 1);
						}
					});
				}
			}
		});
		view.startAnimation(animation);
	}
}
