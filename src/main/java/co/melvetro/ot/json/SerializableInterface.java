/*
 * Empty marker; InterfaceSerializationModule wraps its implementers with their class name.
 */
package co.melvetro.ot.json;

public interface SerializableInterface {}
