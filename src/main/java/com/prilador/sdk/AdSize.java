/*
 * Maps a size number to the width and height at that index of SIZES. Any number outside 0 to 10
 * falls back to the default, index 0.
 */
package com.prilador.sdk;

/** Ad sizes by number, in dp; 7 to 10 are the large formats. An unknown number is the default size. */
public class AdSize {
	private static final int[][] SIZES = {{320, 50}, {468, 60}, {728, 90}, {300, 50}, {480, 75}, {640, 100},
			{960, 150}, {300, 250}, {600, 500}, {320, 480}, {480, 320}};

	public static int getDefaultSize() {
		return 0;
	}

	public static int getWidth(int size) {
		return SIZES[valid(size)][0];
	}

	public static int getHeight(int size) {
		return SIZES[valid(size)][1];
	}

	private static int valid(int size) {
		// For example, size 11 or -1 becomes 0, so getWidth returns 320 and getHeight returns 50.
		return size >= 0 && size < SIZES.length ? size : getDefaultSize();
	}
}
