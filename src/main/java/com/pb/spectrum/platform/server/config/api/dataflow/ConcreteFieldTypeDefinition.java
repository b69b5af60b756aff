/*
 * A field type that can be instantiated and carries only the inherited name.
 */
package com.pb.spectrum.platform.server.config.api.dataflow;

public class ConcreteFieldTypeDefinition extends FieldTypeDefinition {
}
