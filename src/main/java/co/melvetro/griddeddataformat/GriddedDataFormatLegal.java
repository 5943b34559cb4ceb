/*
 * Reports that this package uses no open-source libraries by returning an empty set.
 */
package co.melvetro.griddeddataformat;

import co.melvetro.ot.legal.OpenSourceLibrary;

import java.util.Collections;
import java.util.Set;

public class GriddedDataFormatLegal {
    public static Set<OpenSourceLibrary> getUsedOpenSourceLibraries() { return Collections.emptySet(); }
}
