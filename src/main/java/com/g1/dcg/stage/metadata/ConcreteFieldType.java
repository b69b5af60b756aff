/*
 * A field type described by its name alone, without an element type.
 */
package com.g1.dcg.stage.metadata;

public class ConcreteFieldType extends FieldType {
    public ConcreteFieldType(String name) {
        super(name);
    }
}
