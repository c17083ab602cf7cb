/*
 * Replacement of the treasury platform library: what a deposit, or a link of a business bill to one, is built from.
 */
package kd.tmc.fbp.common.model.surety;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class SuretyBean {

    private Long suretyBillId;
    private Long srcBillId;
    private String srcBillType;
    private String srcBillNo;
    private String bizNo;
    private Long bizBillSrcId;
    private Long orgId;
    private Long finOrgId;
    private String finOrgOther;
    private String investOrgType;
    private Long debtFinOrgId;
    private Long currencyId;
    private Long settleAccountId;
    private BigDecimal amount;
    private BigDecimal surplusAmount;
    private Long debtCurrencyId;
    private BigDecimal debtAmount;
    private BigDecimal suretyMoney;
    private Date intDate;
    private String term;
    private Date expireDate;
    private Date debtStartDate;
    private Date debtEndDate;
    private String suretySource;
    private String creditSource;
    private String bizStatus;
    private Long creditId;
    private boolean multiEntry;
    private List<SuretyEntryBean> suretyEntries;

    public Long getSuretyBillId() {
        return suretyBillId;
    }

    public void setSuretyBillId(Long suretyBillId) {
        this.suretyBillId = suretyBillId;
    }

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

    public void setBizNo(String bizNo) {
        this.bizNo = bizNo;
    }

    public Long getBizBillSrcId() {
        return bizBillSrcId;
    }

    public void setBizBillSrcId(Long bizBillSrcId) {
        this.bizBillSrcId = bizBillSrcId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getFinOrgId() {
        return finOrgId;
    }

    public void setFinOrgId(Long finOrgId) {
        this.finOrgId = finOrgId;
    }

    public String getFinOrgOther() {
        return finOrgOther;
    }

    public void setFinOrgOther(String finOrgOther) {
        this.finOrgOther = finOrgOther;
    }

    public String getInvestOrgType() {
        return investOrgType;
    }

    public void setInvestOrgType(String investOrgType) {
        this.investOrgType = investOrgType;
    }

    public Long getDebtFinOrgId() {
        return debtFinOrgId;
    }

    public void setDebtFinOrgId(Long debtFinOrgId) {
        this.debtFinOrgId = debtFinOrgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getSettleAccountId() {
        return settleAccountId;
    }

    public void setSettleAccountId(Long settleAccountId) {
        this.settleAccountId = settleAccountId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getSurplusAmount() {
        return surplusAmount;
    }

    public void setSurplusAmount(BigDecimal surplusAmount) {
        this.surplusAmount = surplusAmount;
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

    public BigDecimal getSuretyMoney() {
        return suretyMoney;
    }

    public void setSuretyMoney(BigDecimal suretyMoney) {
        this.suretyMoney = suretyMoney;
    }

    public Date getIntDate() {
        return intDate;
    }

    public void setIntDate(Date intDate) {
        this.intDate = intDate;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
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

    public String getCreditSource() {
        return creditSource;
    }

    public void setCreditSource(String creditSource) {
        this.creditSource = creditSource;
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

    public boolean isMultiEntry() {
        return multiEntry;
    }

    public void setMultiEntry(boolean multiEntry) {
        this.multiEntry = multiEntry;
    }

    public List<SuretyEntryBean> getSuretyEntries() {
        return suretyEntries;
    }

    public void setSuretyEntries(List<SuretyEntryBean> suretyEntries) {
        this.suretyEntries = suretyEntries;
    }
}
