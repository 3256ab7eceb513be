/*
 * Lets fragment subclasses react when their transition animation finishes: the transaction's
 * animation resource is loaded and onAnimationEnded is called from its end listener.
 */
package com.aldezo.main.fragments;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

public class AnimatedFragment extends Fragment {

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// A zero nextAnim means the transaction set no animation, so the default applies and
		// onAnimationEnded is not called.
		if (nextAnim == 0) {
			return super.onCreateAnimation(transit, enter, nextAnim);
		}

		Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				onAnimationEnded();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		return animation;
	}

	protected void onAnimationEnded() {
	}

}
