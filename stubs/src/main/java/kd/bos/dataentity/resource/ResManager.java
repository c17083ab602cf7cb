/*
 * Stand-in of the hosting business platform: resource strings. It has no translations, so a
 * string is the text the code gives.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
