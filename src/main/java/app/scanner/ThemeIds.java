/*
 * Light and dark theme ids that MatrixApplication.toggleTheme switches between.
 */
package app.scanner;

public final class ThemeIds {
	// theme ids
	public static final int THEME_LIGHT, THEME_DARK;

	static {
		THEME_LIGHT = 2131886362;
		THEME_DARK = 2131886370;
	}
}
