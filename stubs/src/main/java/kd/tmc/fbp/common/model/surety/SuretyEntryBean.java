/*
 * Replacement of the treasury platform library: one debt entry of a deposit, built from a detail row of a business bill.
 */
package kd.tmc.fbp.common.model.surety;

import java.math.BigDecimal;
import java.util.Date;

public class SuretyEntryBean {

    private Long srcBillId;
    private String srcBillType;
    private String srcBillNo;
    private String bizNo;
    private Long applyBillId;
    private String applyBillNo;
    private Long debtFinOrgId;
    private Long debtCurrencyId;
    private BigDecimal debtAmount;
    private BigDecimal suretyAmount;
    private Date debtStartDate;
    private Date debtEndDate;
    private String suretySource;
    private String bizStatus;
    private Long creditId;
    private Long creditCurrencyId;
    private BigDecimal creditAmt;

    public Long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getSrcBillNo() {
        return srcBillNo;
    }

    public void setSrcBillNo(String srcBillNo) {
        this.srcBillNo = srcBillNo;
    }

    public String getBizNo() {
        return bizNo;
    }

    public Long getApplyBillId() {
        return applyBillId;
    }

    public void setApplyBillId(Long applyBillId) {
        this.applyBillId = applyBillId;
    }

    public String getApplyBillNo() {
        return applyBillNo;
    }

    public void setApplyBillNo(String applyBillNo) {
        this.applyBillNo = applyBillNo;
    }

    public Long getDebtFinOrgId() {
        return debtFinOrgId;
    }

    public void setDebtFinOrgId(Long debtFinOrgId) {
        this.debtFinOrgId = debtFinOrgId;
    }

    public Long getDebtCurrencyId() {
        return debtCurrencyId;
    }

    public void setDebtCurrencyId(Long debtCurrencyId) {
        this.debtCurrencyId = debtCurrencyId;
    }

    public BigDecimal getDebtAmount() {
        return debtAmount;
    }

    public void setDebtAmount(BigDecimal debtAmount) {
        this.debtAmount = debtAmount;
    }

    public BigDecimal getSuretyAmount() {
        return suretyAmount;
    }

    public void setSuretyAmount(BigDecimal suretyAmount) {
        this.suretyAmount = suretyAmount;
    }

    public Date getDebtStartDate() {
        return debtStartDate;
    }

    public void setDebtStartDate(Date debtStartDate) {
        this.debtStartDate = debtStartDate;
    }

    public Date getDebtEndDate() {
        return debtEndDate;
    }

    public void setDebtEndDate(Date debtEndDate) {
        this.debtEndDate = debtEndDate;
    }

    public String getSuretySource() {
        return suretySource;
    }

    public void setSuretySource(String suretySource) {
        this.suretySource = suretySource;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public Long getCreditId() {
        return creditId;
    }

    public void setCreditId(Long creditId) {
        this.creditId = creditId;
    }

    public Long getCreditCurrencyId() {
        return creditCurrencyId;
    }

    public void setCreditCurrencyId(Long creditCurrencyId) {
        this.creditCurrencyId = creditCurrencyId;
    }

    public BigDecimal getCreditAmt() {
        return creditAmt;
    }

    public void setCreditAmt(BigDecimal creditAmt) {
        this.creditAmt = creditAmt;
    }
}
