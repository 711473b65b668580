/*
 * Holds four int id constants, assigned once in a static initializer.
 */
package app.scanner;

public final class ResourceIds {
	public static final int ID_7F060256, ID_7F060264, ID_7F060279, ID_7F06027A;

	static {
		ID_7F060256 = 2131100246;
		ID_7F060264 = 2131100260;
		ID_7F060279 = 2131100281;
		ID_7F06027A = 2131100282;
	}
}
