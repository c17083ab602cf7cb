/*
 * Replacement of the treasury platform library: bill numbers by code rule. A number is built from
 * the entity, the org id and a running sequence of the entity.
 */
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleHelper {

    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    public static synchronized String generateNumber(String entityName, DynamicObject bill, String orgId, String defaultNumber) {
        int sequence = SEQUENCES.merge(entityName, 1, Integer::sum);
        return String.format("%s-%s-%06d", entityName, orgId, sequence);
    }
}
