/*
 * Two filter modes, plus Ignore and Expose classes, Ignore extending Expose.
 */
package co.melvetro.ot.json;

public enum JsonFilter {
	Default,
	IncludeIgnored;

	public static class Ignore extends Expose {
	}

	public static class Expose {
	}
}
