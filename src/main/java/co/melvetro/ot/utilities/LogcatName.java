/*
 * Declares one method, logcatName, returning a String name for its implementer.
 */
package co.melvetro.ot.utilities;

public interface LogcatName
{
	String logcatName();
}
