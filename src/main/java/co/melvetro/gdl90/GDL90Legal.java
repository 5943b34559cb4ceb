package co.melvetro.gdl90;

import co.melvetro.ot.legal.OpenSourceLibrary;

import java.util.Collections;
import java.util.Set;

/**
 * Class containing information about legal aspects of third part code used in this API.
 */
public class GDL90Legal {
	public static Set<OpenSourceLibrary> getUsedOpenSourceLibraries(){
		// No third-party open source libraries are listed.
		return Collections.EMPTY_SET;
	}
}
