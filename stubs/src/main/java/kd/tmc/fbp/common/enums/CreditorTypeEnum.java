/*
 * Replacement of the treasury platform library: the kind of a creditor, by the form that holds it.
 */
package kd.tmc.fbp.common.enums;

public enum CreditorTypeEnum {

    FINORG("bd_finorginfo"), OTHER("other");

    private final String formId;

    CreditorTypeEnum(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }
}
