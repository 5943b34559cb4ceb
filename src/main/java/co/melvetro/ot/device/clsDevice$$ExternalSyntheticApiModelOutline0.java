/*
 * Declares an empty final class with no fields or methods.
 */
package co.melvetro.ot.device;

public final /* synthetic */ class clsDevice$$ExternalSyntheticApiModelOutline0 {
}
