/*
 * Creates AnimeStyle instances and picks a random switch type.
 */
package com.prilador.sdk.animation;

import java.util.Random;

public class SwitchAnimeFactory {
	private static final Random random = new Random();

	public static int randomAnimeType() {
		// nextInt(3) gives 0 to 2, so the result is 1 to 3: FADE, PUSH_LEFT or PUSH_UP, with equal
		// odds.
		return AnimeStyle.FADE + random.nextInt(AnimeStyle.PUSH_UP);
	}

	public static AnimeStyle createAnime(int type) {
		return new AnimeStyle(type);
	}
}
