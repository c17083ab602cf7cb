/*
 * Stand-in of the hosting business platform: the base of its data entities, reduced to what this
 * module calls.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();

    public abstract DynamicObjectType getDataEntityType();
}
