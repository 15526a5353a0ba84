/*
 * Builds the 500 ms animations a banner uses to switch ads, chosen by type: fade, push left or
 * push up. The show animation moves the new ad in from one ad width or height away to its place.
 * The hide animation moves the old ad the same distance out the other side.
 */
package com.prilador.sdk.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.prilador.sdk.AdSize;

/** How a banner switches ads: the new ad's show animation and the old ad's hide animation. */
public class AnimeStyle {
	static final int FADE = 1, PUSH_LEFT = 2, PUSH_UP = 3;
	private static final long DURATION = 500;
	private final int type;

	AnimeStyle(int type) {
		this.type = type;
	}

	public Animation getShowAnimation(int adSize) {
		return create(adSize, true);
	}

	public Animation getHideAnimation(int adSize) {
		return create(adSize, false);
	}

	private Animation create(int adSize, boolean show) {
		// Show runs from offset 1 to 0 and hide from 0 to -1, in units of the ad's size. For
		// example, PUSH_LEFT with size 0 (width 320) shows from x 320 to 0 and hides from 0 to
		// -320.
		int from = show ? 1 : 0, to = show ? 0 : -1;
		Animation animation;
		switch (type) {
			case PUSH_LEFT:
				animation = new TranslateAnimation(from * AdSize.getWidth(adSize), to * AdSize.getWidth(adSize), 0, 0);
				break;
			case PUSH_UP:
				animation = new TranslateAnimation(0, 0, from * AdSize.getHeight(adSize), to * AdSize.getHeight(adSize));
				break;
			default:
				// Any type other than PUSH_LEFT or PUSH_UP, FADE included, fades.
				animation = show ? new AlphaAnimation(0, 1) : new AlphaAnimation(1, 0);
		}
		animation.setDuration(DURATION);
		return animation;
	}
}
