/*
 * Replacement of the treasury platform library: the day-count basis of interest.
 */
package kd.tmc.fbp.common.enums;

public enum BasisEnum {

    Actual_360("actual_360");

    private final String value;

    BasisEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
