/*
 * Replacement of the treasury platform library: the guarantee ways of a letter of credit, by the
 * code its guarantee field lists.
 */
package kd.tmc.fbp.common.enums;

public enum GuaranteeWayEnum {

    ENSUAMT("4");

    private final String numberValue;

    GuaranteeWayEnum(String numberValue) {
        this.numberValue = numberValue;
    }

    public String getNumberValue() {
        return numberValue;
    }
}
