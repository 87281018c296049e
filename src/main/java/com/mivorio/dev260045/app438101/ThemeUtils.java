package com.mivorio.dev260045.app438101;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the screens' colours from themes (e.g. the toolbar theme a screen's theme names).
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id that a theme attribute of the context's theme points at, or 0. */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With true, references are followed to the final resource. An attribute the theme doesn't
		// set gives 0.
		if(context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The context with the given theme laid over its own. */
	public static Context getThemedContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/** The theme's primary text colour: what it draws on its background. */
	public static int getForegroundColor(Context themedContext) {
		return getColor(themedContext, android.R.attr.textColorPrimary);
	}

	/**
	 * Of the theme's primary and inverse text colours, the one that stands out more against the
	 * given colour.
	 */
	public static int getContrastColor(Context themedContext, int color) {
		int primary = getColor(themedContext, android.R.attr.textColorPrimary);
		int inverse = getColor(themedContext, android.R.attr.textColorPrimaryInverse);
		double background = luminance(color);
		// Luminance runs from 0 to 255, and a tie goes to primary. E.g. against white (255), a
		// black primary (0) wins over a white inverse.
		return Math.abs(luminance(primary) - background) >= Math.abs(luminance(inverse) - background) ? primary : inverse;
	}

	private static int getColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		try {
			// Black when the theme doesn't set the attribute.
			return array.getColor(0, Color.BLACK);
		}
		finally {
			// A recycled array goes back to the pool and must not be read again.
			array.recycle();
		}
	}

	private static double luminance(int color) {
		// Weighted luma of the RGB channels, from 0 (black) to 255 (white); alpha is ignored.
		return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
	}
}
