/*
 * The status of the debt that a deposit's debt entry names.
 */
package kd.tmc.fbd.common.enums;

public enum SuretyStatusEnum {

    GUARANTING("guaranting"), SETTLED("settled");

    private final String value;

    SuretyStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
