/*
 * Returns a fixed, immutable set of three open-source library constants for this views package.
 */
package co.melvetro.views;

import co.melvetro.ot.legal.OpenSourceLibrary;

import java.util.Set;

public class ViewsLegal
{
	public static Set<OpenSourceLibrary> getUsedOpenSourceLibraries()
	{
		return Set.of(OpenSourceLibrary.DRAG_SORT_LIST_VIEW, OpenSourceLibrary.MATERIAL_SYMBOLS, OpenSourceLibrary.PAGER_SLIDING_TAB_STRIP);
	}
}
