/*
 * Replacement of the treasury platform library: the business status of a deposit: being deposited, deposited, partly or wholly released.
 */
package kd.tmc.fbp.common.enums;

public enum SuretyBizStatusEnum {

    SURETY_ING("surety_ing"), SURETY_DONE("surety_done"), SURETY_PART("surety_part"), SURETY_END("surety_end");

    private final String value;

    SuretyBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
