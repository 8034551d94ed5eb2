package com.taltaro.cityss.util;

import android.graphics.Color;

// Reads the "#RRGGBB" colours the server gives to lines
public class ColorParser {
	private static final String DEFAULT_COLOR = "#018997";

	public int parseColor(String color) {
		try {
			return Color.parseColor(color);
		} catch (RuntimeException e) {
			return Color.parseColor(DEFAULT_COLOR);
		}
	}

	// True when the colour is a valid one dark enough to carry white text
	public boolean isValid(String color) {
		try {
			int c = Color.parseColor(color);
			return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 < 160;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
