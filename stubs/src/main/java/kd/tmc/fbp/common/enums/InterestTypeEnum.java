/*
 * Replacement of the treasury platform library: the kind of interest rate.
 */
package kd.tmc.fbp.common.enums;

public enum InterestTypeEnum {

    FIXED("fixed");

    private final String value;

    InterestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
