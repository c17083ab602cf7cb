/*
 * Stand-in of the hosting business platform: the type of a main entity (a bill), known by name.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }
}
