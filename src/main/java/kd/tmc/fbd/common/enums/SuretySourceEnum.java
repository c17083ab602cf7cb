/*
 * How a link between a business bill and a deposit came about.
 */
package kd.tmc.fbd.common.enums;

public enum SuretySourceEnum {

    LINKGEN("linkgen");

    private final String value;

    SuretySourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
