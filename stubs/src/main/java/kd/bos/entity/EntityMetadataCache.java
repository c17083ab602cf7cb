/*
 * Stand-in of the hosting business platform: entity metadata by name. The stand-in's objects are
 * schemaless, so a type carries only its name.
 */
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
