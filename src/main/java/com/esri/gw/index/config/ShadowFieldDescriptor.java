package com.esri.gw.index.config;

/**
 * A second indexing of a field under a name of its own, for a purpose.
 */
public class ShadowFieldDescriptor extends FieldDescriptor {

    private final FieldDescriptor parent;
    private ShadowType type;

    public ShadowFieldDescriptor(FieldDescriptor parent, String fieldName) {
        super(fieldName);
        this.parent = parent;
    }

    public void setType(ShadowType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type + " of " + parent.getFieldName() + ": " + super.toString();
    }
}
