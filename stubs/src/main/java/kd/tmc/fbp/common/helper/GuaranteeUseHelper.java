/*
 * Replacement of the treasury platform library: the property of a business bill that holds a
 * logical field of a guarantee use.
 */
package kd.tmc.fbp.common.helper;

public class GuaranteeUseHelper {

    public static String getBizPropName(String entityName, String key) {
        if ("bizcurrency".equals(key)) {
            return "currency";
        }
        return "debtor".equals(key) ? "org" : key;
    }
}
