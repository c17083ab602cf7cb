/*
 * Stand-in of the hosting business platform: the type of a dynamic object, known by its name only.
 */
package kd.bos.dataentity.entity;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
