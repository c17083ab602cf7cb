/*
 * The kinds of debt bill a deposit's debt entry names, by the form or entity it stores as debttype.
 */
package kd.tmc.fbd.common.enums;

public enum DebtBillTypeEnum {

    LC_LETTERCREDIT("lc_lettercredit"), CDM_PAYABLEBILL("cdm_payablebill"), GM_LETTEROFGUARANTEE("gm_letterofguarantee"),
    CFM_LOANCONTRACT_BL_L("cfm_loancontract_bl_l"), FL_LEASECONTRACTBILL("fl_leasecontractbill");

    private final String value;

    DebtBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
