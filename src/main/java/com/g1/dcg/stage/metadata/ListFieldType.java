/*
 * Field type for a list, naming the type of each element it holds.
 */
package com.g1.dcg.stage.metadata;

public class ListFieldType extends FieldType {
    private final FieldType elementType;

    public ListFieldType(String name, FieldType elementType) {
        super(name);
        this.elementType = elementType;
    }

    public FieldType getElementType() {
        return elementType;
    }
}
