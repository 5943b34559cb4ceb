/*
 * Holds the Android XML namespace that ClearableEditText passes to AttributeSet lookups.
 */
package co.melvetro.views;

public class Data{
	public static class Namespaces{
		public static final String Android="http://schemas.android.com/apk/res/android";
	}
}
