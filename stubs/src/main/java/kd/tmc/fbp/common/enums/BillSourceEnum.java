/*
 * Replacement of the treasury platform library: how a bill or link came about.
 */
package kd.tmc.fbp.common.enums;

public enum BillSourceEnum {

    HAND("hand");

    private final String value;

    BillSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
