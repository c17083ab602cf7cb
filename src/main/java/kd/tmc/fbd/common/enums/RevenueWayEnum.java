/*
 * How a deposit's interest is received.
 */
package kd.tmc.fbd.common.enums;

public enum RevenueWayEnum {

    NOREVENUE("norevenue");

    private final String value;

    RevenueWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
