/*
 * Declares one method, sizeOf, through which an implementer reports an int size.
 */
package co.melvetro.ot.utilities;

public interface SizeOf
{
	int sizeOf();
}
