/*
 * The kinds of party a deposit is placed with, by the form that holds the party.
 */
package kd.tmc.fbd.common.enums;

public enum PartyTypeEnum {

    bd_finorginfo("bd_finorginfo");

    private final String value;

    PartyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
