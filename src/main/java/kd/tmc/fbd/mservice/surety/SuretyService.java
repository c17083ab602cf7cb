/*
 * Creates, links, confirms and checks guarantee-deposit bills (fbd_suretybill) for business bills
 * such as payable drafts and their applications, letters of credit, letters of guarantee, loan and
 * lease contracts, and credit limits. generate first strips a batch's old debt links from existing
 * deposits and batch-loads deposit data. It then turns each entry_surety row into a SuretyBean and
 * hands the beans to saveSurety, which appends entries to existing deposits or creates new
 * disabled ones. confirm later numbers and enables the saved deposits, building one from the bill
 * itself when none is linked. Credit limits (cfm_creditlimit) follow a parallel path that writes
 * entry_credit rows instead of debt entries. The remaining methods validate bills before generate
 * and confirm, compute interest, and write debt statuses and payment bills back onto deposit and
 * release bills.
 */
package kd.tmc.fbd.mservice.surety;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbd.common.enums.DebtBillTypeEnum;
import kd.tmc.fbd.common.enums.PartyTypeEnum;
import kd.tmc.fbd.common.enums.RevenueWayEnum;
import kd.tmc.fbd.common.enums.SuretySourceEnum;
import kd.tmc.fbd.common.enums.SuretyStatusEnum;
import kd.tmc.fbd.common.helper.SuretyBillHelper;
import kd.tmc.fbd.common.helper.SuretyIntCalcHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.BillSourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.model.surety.SuretyBean;
import kd.tmc.fbp.common.model.surety.SuretyDebtEntryStatusInfo;
import kd.tmc.fbp.common.model.surety.SuretyEntryBean;
import kd.tmc.fbp.common.model.surety.SuretyEntryIntInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Has no instance fields. Every call works only from its arguments and what it reads through the
 * data service helpers, and writes its results back through them.
 */
public class SuretyService implements ISuretyService {

    /**
     * Exactly the entry fields that the entry-removal predicates read.
     */
    public static final String SURETY_BILL_ENTRY_PROPS = String.join(",", "entry.debtbillid", "entry.debttype", "entry.applybillno");
    private static Log logger = LogFactory.getLog(SuretyService.class);
    /**
     * Fields loaded by confirmCreditSurety. org feeds the code-rule numbering, and billno, enable
     * and bizstatus are the values it changes.
     */
    private static final String SURETY_PROP = String.join(",", "org", "billno", "billstatus", "enable", "bizstatus" );
    /**
     * Entity names that generate accepts. When the first bill's entity is not in this list,
     * generate does nothing. confirm does not consult this list.
     */
    private static final List<String> APPROVE_BILL_LIST = new ArrayList<>();
    static {
        APPROVE_BILL_LIST.add("lc_lettercredit");
        APPROVE_BILL_LIST.add("cdm_payablebill");
        APPROVE_BILL_LIST.add("gm_letterofguarantee");
        APPROVE_BILL_LIST.add("cdm_payablebill_ap_manual");
        APPROVE_BILL_LIST.add("cfm_creditlimit");
        APPROVE_BILL_LIST.add("cfm_loancontractbill");
        APPROVE_BILL_LIST.add("fl_leasecontractbill");
    }

    /**
     * 根据申请单生成
     */
    @Override
    public void generate(DynamicObject[] dataEntities, String formId) {
        // Only the first bill's entity type is checked. The whole batch is treated as that type,
        // because every property name used later is resolved from dataEntities[0].
        if(EmptyUtil.isEmpty(dataEntities) || !APPROVE_BILL_LIST.contains(dataEntities[0].getDataEntityType().getName())) {
            return;
        }
        // Credit limits link through entry_credit rows rather than debt entries, so they need
        // their own builder and saver.
        if (StringUtils.equals("cfm_creditlimit", dataEntities[0].getDataEntityType().getName())) {
            generateCreditSurety(dataEntities);
        }else{
            generateDebitSurety(dataEntities, formId);
        }
    }

    /**
     * Rebuilds debt links for a batch in a fixed order. First it resolves entity-specific property
     * names. It then removes old links, preloads fallback deposits, batch-queries surplus amounts
     * and existing links, builds one bean per linked deposit row, and saves once. Removal runs
     * before the existence query, so only links that survive batchDealDeleteEntry count as
     * existing and trigger zeroing in setDebtSuretyamount.
     */
    private void generateDebitSurety(DynamicObject[] dataEntities, String formId) {
        String entityName = dataEntities[0].getDataEntityType().getName();
        // Property names differ per entity, so SuretyHelper maps logical keys such as "amount" or
        // "debtenddate" to the real field of this entity once for the whole batch.
        String bizNoProp = SuretyHelper.getBizPropName(entityName, "bizno");
        String orgProp = SuretyHelper.getBizPropName(entityName, "org");
        String creditLimitProp = SuretyHelper.getBizPropName(entityName, "credit");
        String startDateProp = SuretyHelper.getBizPropName(entityName, "debtstartdate");
        String endDateProp = SuretyHelper.getBizPropName(entityName, "debtenddate");
        String amountProp = SuretyHelper.getBizPropName(entityName, "amount");
        String finOrgProp = SuretyHelper.getBizPropName(entityName, "finorginfo");

        // 删除保证金单据上与当前单据关联的分录
        batchDealDeleteEntry(dataEntities);

        // 批量预加载保证金单据（仅cdm_payablebill需要，通过 debtbillid 或 sourcebillid 关联）
        Map<Long, DynamicObject[]> suretyBillsByDebtIdMap = batchLoadSuretyEntry(entityName, dataEntities);

        // Collects every deposit id this batch will read: ids from entry_surety rows, plus, for
        // cdm_payablebill bills without rows, ids from the preloaded map. A single query can then
        // fetch all surplus amounts.
        Set<Long> allSuretyBillIdSet = new HashSet<>(16);
        for (DynamicObject srcBill : dataEntities) {
            DynamicObjectCollection suretyEntryTemp = srcBill.getDynamicObjectCollection("entry_surety");
            if (EmptyUtil.isNoEmpty(suretyEntryTemp)) {
                suretyEntryTemp.stream().filter(s -> EmptyUtil.isNoEmpty(s.getDynamicObject("suretybill"))).forEach(s -> allSuretyBillIdSet.add(s.getDynamicObject("suretybill").getLong("id")));
            }
            // Mirrors the fallback used in the main loop below, so that deposits later attached in
            // memory are already covered by the surplus query.
            if("cdm_payablebill".equals(entityName) && EmptyUtil.isEmpty(suretyEntryTemp)){
                DynamicObject[] cachedBills = suretyBillsByDebtIdMap.get(srcBill.getLong("id"));
                if (EmptyUtil.isNoEmpty(cachedBills)) {
                    for (DynamicObject bill : cachedBills) {
                        allSuretyBillIdSet.add(bill.getLong("id"));
                    }
                }
            }
        }

        // 批量查询保证金单据的剩余金额
        Map<Long, BigDecimal> surplusAmountMap = new HashMap<>(allSuretyBillIdSet.size());
        // Skips the query when no deposit is referenced, rather than issuing an "in" filter with
        // no values.
        if (!allSuretyBillIdSet.isEmpty()) {
            // A row whose surplusamount is null still puts null into the map. The loop below
            // treats that as missing and re-queries the deposit individually.
            DynamicObjectCollection surplusColl = QueryServiceHelper.query("fbd_suretybill",
                    "id,surplusamount", new QFilter[]{new QFilter("id", "in", allSuretyBillIdSet)});
            for (DynamicObject row : surplusColl) {
                surplusAmountMap.put(row.getLong("id"), row.getBigDecimal("surplusamount"));
            }
        }

        // 批量查询业务单据是否已关联保证金存入单（用于 setDebtSuretyamount 判断）
        Set<Long> allSrcBillIds = Arrays.stream(dataEntities).map(d -> d.getLong("id")).collect(Collectors.toSet());
        // Holds the ids of source bills that some submitted or audited deposit still lists as
        // debtbillid. Saved drafts are ignored. setDebtSuretyamount zeroes the guarantee amount
        // for bills in this set.
        Set<Long> srcBillIdsWithExistingSurety = new HashSet<>(allSrcBillIds.size());
        if (!allSrcBillIds.isEmpty()) {
            QFilter debtFilter = new QFilter("entry.debtbillid", "in", allSrcBillIds)
                    .and("billstatus", "in", Arrays.asList(BillStatusEnum.AUDIT.getValue(), BillStatusEnum.SUBMIT.getValue()));
            DynamicObjectCollection debtColl = QueryServiceHelper.query("fbd_suretybill",
                    "entry.debtbillid", new QFilter[]{debtFilter});
            for (DynamicObject row : debtColl) {
                srcBillIdsWithExistingSurety.add(row.getLong("entry.debtbillid"));
            }
        }

        // One bean is produced per deposit row of each bill, not one per bill, so a bill linked to
        // three deposits yields three beans.
        List<SuretyBean> suretyList = new ArrayList<>(dataEntities.length);
        for (DynamicObject srcBill : dataEntities) {
            Long srcBillId = srcBill.getLong("id");
            DynamicObjectCollection suretyEntry = srcBill.getDynamicObjectCollection("entry_surety");
            // For a payable draft with no deposit rows, rows are built in memory from the deposits
            // found through the bill or its application. Each deposit's fields are copied into the
            // entry_surety columns, so the loop below handles them like user-entered rows. The
            // bill itself is not saved here.
            if ("cdm_payablebill".equals(entityName) && EmptyUtil.isEmpty(suretyEntry)) {
                DynamicObject[] cachedSuretyBills = suretyBillsByDebtIdMap.get(srcBillId);
                if (EmptyUtil.isNoEmpty(cachedSuretyBills)) {
                    for (DynamicObject suretyBill : cachedSuretyBills) {
                        DynamicObject suretyEntryObj = suretyEntry.addNew();
                        suretyEntryObj.set("suretybill", suretyBill);
                        suretyEntryObj.set("suretyfinorg", suretyBill.getDynamicObject("finorginfo"));
                        suretyEntryObj.set("suretyfinorgother", suretyBill.getString("finorgother"));
                        suretyEntryObj.set("suretyinvestorgtype", suretyBill.getString("investorgtype"));
                        suretyEntryObj.set("suretycurrency", suretyBill.getDynamicObject("currency"));
                        suretyEntryObj.set("suretyamount", suretyBill.getBigDecimal("amount"));
                        suretyEntryObj.set("suretysurplusamount", suretyBill.getBigDecimal("surplusamount"));
                        suretyEntryObj.set("suretyaccount", suretyBill.getDynamicObject("settleaccount"));
                        suretyEntryObj.set("suretyintdate", suretyBill.getDate("intdate"));
                        suretyEntryObj.set("suretyterm", suretyBill.getString("term"));
                        suretyEntryObj.set("suretyexpiredate", suretyBill.getDate("expiredate"));
                        // Takes the suretysource of the deposit entry that points at this bill, or
                        // HAND when no entry points at it.
                        suretyEntryObj.set("suretysource", getSuretySource(srcBillId, suretyBill));
                    }
                }
            }
            // Bills that still have no rows produce no beans. Their old links were already removed
            // above, so they end up unlinked.
            if (suretyEntry == null || EmptyUtil.isEmpty(suretyEntry)) {
                continue;
            }
            String billNo = srcBill.getString("billno");
            DynamicObject org = srcBill.getDynamicObject(orgProp);
            DynamicObject creditLimit = srcBill.getDynamicObject(creditLimitProp);
            // Computed once per bill and shared by all of its beans, so every deposit linked to
            // one bill gets the same entry status.
            String bizStatus = SuretyBillHelper.getActDebtBizStatus(srcBill, entityName);
            for (DynamicObject surety : suretyEntry) {
                // Rows without a selected deposit are skipped. The debit path never creates a new
                // deposit from a row.
                if (EmptyUtil.isEmpty(surety.getDynamicObject("suretybill"))) {
                    continue;
                }
                SuretyBean suretyBean = new SuretyBean();
                suretyBean.setSuretyBillId(surety.getDynamicObject("suretybill").getLong("id"));
                suretyBean.setSrcBillId(srcBillId);
                // The caller's formId, when given, becomes the debt type stored on the entry;
                // otherwise the entity name is used.
                suretyBean.setSrcBillType(getDebitType(formId, srcBill));
                suretyBean.setSrcBillNo(billNo);
                suretyBean.setBizNo(srcBill.getString(bizNoProp));
                if (EmptyUtil.isNoEmpty(surety.getDynamicObject("suretyfinorg"))) {
                    suretyBean.setFinOrgId(surety.getDynamicObject("suretyfinorg").getLong("id"));
                }
                if (EmptyUtil.isNoEmpty(surety.getDynamicObject("suretycurrency"))) {
                    suretyBean.setCurrencyId(surety.getDynamicObject("suretycurrency").getLong("id"));
                }
                if (EmptyUtil.isNoEmpty(surety.getDynamicObject("suretyaccount"))) {
                    suretyBean.setSettleAccountId(surety.getDynamicObject("suretyaccount").getLong("id"));
                }
                suretyBean.setFinOrgOther(surety.getString("suretyfinorgother"));
                suretyBean.setInvestOrgType(surety.getString("suretyinvestorgtype"));
                // 优先使用预加载map中的剩余金额，fallback到逐条查询
                BigDecimal surplusAmount = surplusAmountMap.get(suretyBean.getSuretyBillId());
                DynamicObject suretyDb = null;
                if (surplusAmount == null) {
                    suretyDb = QueryServiceHelper.queryOne("fbd_suretybill",
                            "surplusamount", new QFilter[]{new QFilter("id", "=", suretyBean.getSuretyBillId())});
                    surplusAmount = suretyDb != null ? suretyDb.getBigDecimal("surplusamount") : BigDecimal.ZERO;
                }
                suretyBean.setSurplusAmount(surplusAmount);
                // getBizBillCurrencyId returns 0L, not null, when the bill has no currency.
                suretyBean.setDebtCurrencyId(getBizBillCurrencyId(srcBill));
                suretyBean.setDebtAmount(srcBill.getBigDecimal(amountProp));

                // Computed for every row, but only the final else branch below uses it to convert
                // the surplus into the bill's currency.
                BigDecimal exchangeRate = getRate(surety.getDynamicObject("suretycurrency"), srcBill, entityName);
                // The guarantee amount and counterparty depend on the entity. Manual application
                // takes the financial org from its first detail row. Payable draft takes the
                // drawer account's bank and the header suretymoney. Loan and lease read the
                // creditor id directly with amount zero. A letter of credit scales the debt. Any
                // other listed entity caps the amount at the converted surplus.
                if ("cdm_payablebill_ap_manual".equals(entityName)) {
                    DynamicObjectCollection entryEntity = srcBill.getDynamicObjectCollection("entryentity");
                    if (EmptyUtil.isNoEmpty(entryEntity) && EmptyUtil.isNoEmpty(entryEntity.get(0).getDynamicObject(finOrgProp))) {
                        suretyBean.setFinOrgId(entryEntity.get(0).getDynamicObject(finOrgProp).getLong("id"));
                    }
                    setDebtSuretyamount(srcBill, suretyBean, srcBillIdsWithExistingSurety);
                } else if ("cdm_payablebill".equals(entityName)) {
                    DynamicObject drawerAccount = srcBill.getDynamicObject("draweraccount");
                    if (EmptyUtil.isNoEmpty(drawerAccount)) {
                        DynamicObject bank = drawerAccount.getDynamicObject("bank");
                        if (EmptyUtil.isNoEmpty(bank)) {
                            suretyBean.setDebtFinOrgId(bank.getLong("id"));
                        }
                        // sourcebillid is kept only when a drawer account exists. setSingleEntry
                        // uses it to find and overwrite an entry whose applybillid equals it,
                        // instead of adding a new entry.
                        suretyBean.setBizBillSrcId(srcBill.getLong("sourcebillid"));
                    }
                    suretyBean.setSuretyMoney(srcBill.getBigDecimal("suretymoney"));
                    setDebtSuretyamount(srcBill, suretyBean, srcBillIdsWithExistingSurety);
                } else if (Arrays.asList("cfm_loancontractbill", "fl_leasecontractbill").contains(entityName)) {
                    // For loan and lease contracts the mapped fin-org property holds an id
                    // directly, so getLong is used instead of reading a referenced object.
                    suretyBean.setDebtFinOrgId(srcBill.getLong(finOrgProp));
                    suretyBean.setSuretyMoney(BigDecimal.ZERO);
                } else if ("lc_lettercredit".equals(entityName)) {
                    // Raises the debt amount by the upper tolerance percentage, which is divided
                    // by 100 at 6 decimals, HALF_UP. For example, an amount of 1,000,000 with
                    // amountscaleupper 10 gives a factor of 1.100000 and a debt amount of
                    // 1,100,000.
                    suretyBean.setDebtAmount(srcBill.getBigDecimal(amountProp).multiply(BigDecimal.ONE.add(srcBill.getBigDecimal("amountscaleupper").divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP))));
                    suretyBean.setSuretyMoney(srcBill.getBigDecimal("totalsuretymoney"));
                    suretyBean.setDebtFinOrgId(srcBill.getDynamicObject(finOrgProp).getLong("id"));
                } else {
                    // The guarantee amount is the smaller of the debt amount and the converted
                    // surplus. With a surplus of 500 and a rate of 7, the converted surplus is
                    // 3,500; a debt of 3,000 gives 3,000, and a debt of 4,000 gives 3,500.
                    BigDecimal suretySurplusAmount = surplusAmount.multiply(exchangeRate);
                    suretyBean.setSuretyMoney(suretyBean.getDebtAmount().compareTo(suretySurplusAmount) > 0 ? suretySurplusAmount : suretyBean.getDebtAmount());
                    suretyBean.setDebtFinOrgId(srcBill.getDynamicObject(finOrgProp).getLong("id"));
                }
                // Amount, interest date, term and expiry come from the row. For synthesized rows
                // these equal the deposit's own stored values.
                suretyBean.setAmount(surety.getBigDecimal("suretyamount"));
                suretyBean.setIntDate(surety.getDate("suretyintdate"));
                suretyBean.setTerm(surety.getString("suretyterm"));
                suretyBean.setExpireDate(surety.getDate("suretyexpiredate"));
                suretyBean.setOrgId(org.getLong("id"));
                suretyBean.setSuretySource(surety.getString("suretysource"));
                suretyBean.setBizStatus(bizStatus);
                if (EmptyUtil.isNoEmpty(creditLimit)) {
                    suretyBean.setCreditId(creditLimit.getLong("id"));
                }
                // A manual application keeps dates on its detail rows, so the first row supplies
                // the debt start date. Every other entity reads it from the header.
                if ("cdm_payablebill_ap_manual".equals(entityName)) {
                    DynamicObjectCollection entryEntity = srcBill.getDynamicObjectCollection("entryentity");
                    if(EmptyUtil.isNoEmpty(entryEntity)) {
                        suretyBean.setDebtStartDate(entryEntity.get(0).getDate(startDateProp));
                    }
                } else {
                    suretyBean.setDebtStartDate(srcBill.getDate(startDateProp));
                }

                if ("cdm_payablebill_ap_manual".equals(entityName)) {
                    DynamicObjectCollection entryEntity = srcBill.getDynamicObjectCollection("entryentity");
                    if(EmptyUtil.isNoEmpty(entryEntity)) {
                        suretyBean.setDebtEndDate(entryEntity.get(0).getDate(endDateProp));
                    }
                    // 设置分录信息
                    setSuretyEntryBean(srcBill, suretyBean);
                } else {
                    suretyBean.setDebtEndDate(srcBill.getDate(endDateProp));
                }
                suretyList.add(suretyBean);
            }

        }
        // saveSurety performs all loading and one save for the whole batch; nothing is written
        // when no bean was built.
        if (EmptyUtil.isNoEmpty(suretyList)) {
            saveSurety(suretyList);
        }
    }

    private DynamicObjectCollection loadSuretyEntry(DynamicObjectCollection suretyEntry, Long id, Long srcBillId) {
        String column = String.join(",", "finorginfo", "currency", "amount", "surplusamount", "finorgother", "investorgtype", "settleaccount", "intdate", "term", "expiredate", "entry.debtbillid", "entry.suretysource");
        QFilter idFilter = new QFilter("entry.debtbillid", "=", id);
        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill", column, new QFilter[]{idFilter});
        if (EmptyUtil.isEmpty(suretyBills)) {
            idFilter = new QFilter("entryentity.id", "=", srcBillId);
            DynamicObject payableBillApply = QueryServiceHelper.queryOne("cdm_payablebill_ap_manual", "id", new QFilter[]{idFilter});
            if (EmptyUtil.isEmpty(payableBillApply)) {
                QFilter oldIdFilter = new QFilter("id", "=", srcBillId);
                payableBillApply = QueryServiceHelper.queryOne("cdm_payablebill_apply", "id", new QFilter[]{oldIdFilter});
            }
            if (EmptyUtil.isEmpty(payableBillApply)) {
                return null;
            } else {
                srcBillId = payableBillApply.getLong("id");
                idFilter = new QFilter("entry.debtbillid", "=", srcBillId);
                suretyBills = TmcDataServiceHelper.load("fbd_suretybill", column, new QFilter[]{idFilter});
            }
        }
        if(EmptyUtil.isEmpty(suretyBills)){
            return null;
        }

        for (DynamicObject suretyBill : suretyBills) {
            DynamicObject suretyEntryObj = suretyEntry.addNew();
            suretyEntryObj.set("suretybill", suretyBill);
            suretyEntryObj.set("suretyfinorg", suretyBill.getDynamicObject("finorginfo"));
            suretyEntryObj.set("suretyfinorgother", suretyBill.getString("finorgother"));
            suretyEntryObj.set("suretyinvestorgtype", suretyBill.getString("investorgtype"));
            suretyEntryObj.set("suretycurrency", suretyBill.getDynamicObject("currency"));
            suretyEntryObj.set("suretyamount", suretyBill.getBigDecimal("amount"));
            suretyEntryObj.set("suretysurplusamount", suretyBill.getBigDecimal("surplusamount"));
            suretyEntryObj.set("suretyaccount", suretyBill.getDynamicObject("settleaccount"));
            suretyEntryObj.set("suretyintdate", suretyBill.getDate("intdate"));
            suretyEntryObj.set("suretyterm", suretyBill.getString("term"));
            suretyEntryObj.set("suretyexpiredate", suretyBill.getDate("expiredate"));
            suretyEntryObj.set("suretysource", getSuretySource(id, suretyBill));
        }
        return suretyEntry;
    }


    /**
     * Scans the deposit's loaded debt entries for the first whose debtbillid equals id, and
     * returns that entry's suretysource. HAND is the default. id must not be null, and the deposit
     * must be loaded with entry.debtbillid and entry.suretysource, as the batch column list does.
     */
    private String getSuretySource(Long id,DynamicObject suretyBill){
        DynamicObjectCollection entryList = suretyBill.getDynamicObjectCollection("entry");

        for (DynamicObject entry : entryList) {
            Long debtBillId = entry.getLong("debtbillid");
            if(id.equals(debtBillId)){
                return entry.getString("suretysource");
            }
        }
        return BillSourceEnum.HAND.getValue();
    }


    /**
     * Returns 1 when either currency is missing, when both are the same, or when no rate is found.
     * Otherwise it asks TmcBusinessBaseHelper for the rate from the deposit currency to the bill's
     * business currency, for the debtor org on the current date. Property names here come from
     * GuaranteeUseHelper, and the debtor must be set whenever the currencies differ.
     */
    private BigDecimal getRate(DynamicObject fromCurrency,DynamicObject srcBill, String entityName){
        DynamicObject tarCurrency = srcBill.getDynamicObject(GuaranteeUseHelper.getBizPropName(entityName, "bizcurrency"));
        if (EmptyUtil.isEmpty(fromCurrency) || EmptyUtil.isEmpty(tarCurrency)){
            return BigDecimal.ONE;
        } else {
            Long fromCurrencyId = fromCurrency.getLong("id");
            Long tarCurrencyId = tarCurrency.getLong("id");
            if(fromCurrencyId.equals(tarCurrencyId)){
                return BigDecimal.ONE;
            } else {
                Long orgId = srcBill.getDynamicObject(GuaranteeUseHelper.getBizPropName(entityName, "debtor")).getLong("id");
                BigDecimal rate = TmcBusinessBaseHelper.getExchangeRate(fromCurrencyId, tarCurrencyId, orgId, DateUtils.getCurrentDate());
                if (rate == null) {
                    return BigDecimal.ONE;
                } else {
                    return rate;
                }
            }
        }

    }

    /**
     * Builds one SuretyEntryBean per non-invalid detail row of a manual application. The credit
     * currency is looked up once, from the audited credit-use bill that matches the credit limit
     * and this bill's number, and shared by all rows. The multi-entry flag comes from
     * iseditsuretyamount.
     */
    private void setSuretyEntryBean(DynamicObject srcBill, SuretyBean suretyBean) {
        suretyBean.setMultiEntry(srcBill.getBoolean("iseditsuretyamount"));
        DynamicObjectCollection entryEntity = srcBill.getDynamicObjectCollection("entryentity");
        List<SuretyEntryBean> suretyEntryBeans = new ArrayList<>(entryEntity.size());
        // Rows marked invalid are left out, so their amounts never reach the deposit.
        List<DynamicObject> suretyEntityEntries = entryEntity.stream().filter(d -> !d.getBoolean("invalid")).collect(Collectors.toList());
        // 取已审核授信使用单的币种信息，赋值到保证金分录上
        Long creditCurrencyId = null;
        // creditCurrencyId stays null when the bean has no credit or no audited credit use
        // matches. A matching credit use must carry a currency.
        if (EmptyUtil.isNoEmpty(suretyBean.getCreditId())) {
            QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            qFilter.and(new QFilter("creditlimit", "=", suretyBean.getCreditId())).and(new QFilter("sourcebillno", "=",suretyBean.getSrcBillNo()));
            DynamicObject creditUse = TmcDataServiceHelper.loadSingle("cfm_credituse", "currency,realamt", qFilter.toArray());
            if(EmptyUtil.isNoEmpty(creditUse)){
                creditCurrencyId = creditUse.getDynamicObject("currency").getLong("id");
            }
        }
        for (DynamicObject entry : suretyEntityEntries) {
            SuretyEntryBean suretyEntryBean = new SuretyEntryBean();
            suretyEntryBean.setApplyBillId(entry.getLong("id"));
            suretyEntryBean.setDebtAmount(entry.getBigDecimal("amount"));
            suretyEntryBean.setSuretyAmount(entry.getBigDecimal("entry_suretyamount"));
            suretyEntryBean.setSrcBillType(suretyBean.getSrcBillType());
            // Sets each row's counterparty from the settlement type. It relies on the bean's
            // finOrgId already being set earlier in generateDebitSurety.
            setDebitFinOrgId(srcBill, suretyBean, entry, suretyEntryBean);

            suretyEntryBean.setDebtCurrencyId(getBizBillCurrencyId(srcBill));
            suretyEntryBean.setSrcBillId(srcBill.getLong("id"));
            suretyEntryBean.setSrcBillNo(srcBill.getString("billno"));
            // Every detail entry starts as GUARANTING with source HAND, regardless of the bean's
            // own status or source.
            suretyEntryBean.setBizStatus(SuretyStatusEnum.GUARANTING.getValue());
            suretyEntryBean.setSuretySource(BillSourceEnum.HAND.getValue());
            // applybillno receives the bill's own number. In batchDealDeleteEntry a non-empty
            // applybillno keeps an entry only when its debttype is cdm_payablebill.
            suretyEntryBean.setApplyBillNo(srcBill.getString("billno"));
            suretyEntryBean.setDebtStartDate(entry.getDate("issuedate"));
            suretyEntryBean.setDebtEndDate(entry.getDate("draftbillexpiredate"));
            suretyEntryBean.setCreditId(suretyBean.getCreditId());
            suretyEntryBean.setCreditCurrencyId(creditCurrencyId);
            suretyEntryBean.setCreditAmt(entry.getBigDecimal("entry_amountofcredit"));
            suretyEntryBeans.add(suretyEntryBean);
        }
        suretyBean.setSuretyEntries(suretyEntryBeans);
    }

    /**
     * Resolves the entity-specific currency property and returns its id, or 0L when the bill has
     * no currency.
     */
    private Long getBizBillCurrencyId(DynamicObject srcBill) {
        String entityName = srcBill.getDataEntityType().getName();
        String currencyProp = SuretyHelper.getBizPropName(entityName, "currency");
        DynamicObject currency = srcBill.getDynamicObject(currencyProp);
        return EmptyUtil.isEmpty(currency) ? 0L : currency.getLong("id");
    }

    /**
     * Acts only for manual applications. For settlement type "5" or "6" the counterparty is the
     * deposit's financial org taken from the bean; otherwise it is the detail row's own financial
     * org. When the draft type or the row's org is missing, the counterparty stays unset.
     */
    private static void setDebitFinOrgId(DynamicObject srcBill, SuretyBean suretyBean, DynamicObject entry, SuretyEntryBean suretyEntryBean) {
        String entityName = srcBill.getDataEntityType().getName();
        String finOrgProp = SuretyHelper.getBizPropName(entityName, "finorginfo");
        // 根据结算类型判断债务对象
        if ("cdm_payablebill_ap_manual".equals(entityName)) {
            DynamicObject draftBillType = srcBill.getDynamicObject("draftbilltype");
            if (EmptyUtil.isEmpty(draftBillType)) {
                return;
            }
            String settlementType = draftBillType.getString("settlementtype");
            if ("5".equals(settlementType)
                    || "6".equals(settlementType)) {
                // 结算类型为5、6时，债务对象取保证金的金融机构
                suretyEntryBean.setDebtFinOrgId(suretyBean.getFinOrgId());
            } else {
                DynamicObject finOrg = entry.getDynamicObject(finOrgProp);
                if (EmptyUtil.isEmpty(finOrg)) {
                    return;
                }
                suretyEntryBean.setDebtFinOrgId(finOrg.getLong("id"));
            }
        }
    }

    /**
     * 根据授信单据生成
     */
    private void generateCreditSurety(DynamicObject[] dataEntities) {
        // For each credit limit, removes its old entry_credit links, then builds one bean per row.
        // A row without a selected deposit still yields a bean with no deposit id, which
        // saveSuretyCredit turns into a new deposit bill.
        String entityName = dataEntities[0].getDataEntityType().getName();
        String bizNoProp = SuretyHelper.getBizPropName(entityName, "bizno");
        String orgProp = SuretyHelper.getBizPropName(entityName, "org");
        List<SuretyBean> suretyList = new ArrayList<>(dataEntities.length);

        for (DynamicObject srcBill : dataEntities) {
            Long srcBillId = srcBill.getLong("id");
            String srcBillType = srcBill.getDataEntityType().getName();
            DynamicObjectCollection suretyEntry = srcBill.getDynamicObjectCollection("entry_surety");
            // Removal happens before the empty check, so a credit limit whose rows were all
            // cleared loses every link to its deposits.
            dealDeleteCreditEntry(srcBillId);
            if (EmptyUtil.isEmpty(suretyEntry)) {
                continue;
            }
            for (DynamicObject surety : suretyEntry) {
                SuretyBean suretyBean = new SuretyBean();

                if (EmptyUtil.isNoEmpty(surety.getDynamicObject("suretybill"))) {
                    suretyBean.setSuretyBillId(surety.getDynamicObject("suretybill").getLong("id"));
                }
                suretyBean.setSrcBillId(srcBillId);
                suretyBean.setSrcBillType(srcBillType);
                // Credit limits carry their code in "number", not "billno", so that field becomes
                // the source bill number.
                suretyBean.setSrcBillNo(srcBill.getString("number"));
                suretyBean.setBizNo(srcBill.getString(bizNoProp));
                DynamicObject finOrg = surety.getDynamicObject("suretyfinorg");
                if (EmptyUtil.isEmpty(finOrg)) {
                    suretyBean.setFinOrgId(null);
                } else {
                    suretyBean.setFinOrgId(finOrg.getLong("id"));
                }
                DynamicObject currency = surety.getDynamicObject("suretycurrency");
                if (EmptyUtil.isNoEmpty(currency)) {
                    suretyBean.setCurrencyId(currency.getLong("id"));
                }
                if (EmptyUtil.isNoEmpty(surety.getDynamicObject("suretyaccount"))) {
                    suretyBean.setSettleAccountId(surety.getDynamicObject("suretyaccount").getLong("id"));
                }
                suretyBean.setFinOrgOther(surety.getString("suretyfinorgother"));
                suretyBean.setInvestOrgType(surety.getString("suretyinvestorgtype"));
                DynamicObject org = srcBill.getDynamicObject(orgProp);
                if (EmptyUtil.isEmpty(org)) {
                    suretyBean.setOrgId(null);
                } else {
                    suretyBean.setOrgId(org.getLong("id"));
                }
                suretyBean.setIntDate(surety.getDate("suretyintdate"));
                suretyBean.setTerm(surety.getString("suretyterm"));
                suretyBean.setExpireDate(surety.getDate("suretyexpiredate"));
                suretyBean.setSuretySource(surety.getString("suretysource"));
                // Unlike the debit path, surplus and amount are taken straight from the row, with
                // no database lookup.
                suretyBean.setSurplusAmount(surety.getBigDecimal("suretysurplusamount"));
                suretyBean.setAmount(surety.getBigDecimal("suretyamount"));
                // suretysource fills both fields. newEntryCredit writes creditSource into the
                // creditsource column of the new link row.
                suretyBean.setCreditSource(surety.getString("suretysource"));
                suretyList.add(suretyBean);
            }
        }

        if (EmptyUtil.isNoEmpty(suretyList)) {
            saveSuretyCredit(suretyList);
        }
    }

    private void dealDeleteEntry(Long srcBillId) {
        QFilter idFilter = new QFilter("entry.debtbillid", "=", srcBillId);
        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill", SuretyService.SURETY_BILL_ENTRY_PROPS, new QFilter[]{idFilter});
        if (EmptyUtil.isEmpty(suretyBills)) {
            return;
        }

        for(DynamicObject suretyBill : suretyBills) {
            DynamicObjectCollection debtEntries = suretyBill.getDynamicObjectCollection("entry");
            debtEntries.removeIf(e -> srcBillId.equals(e.getLong("debtbillid")) && (!EmptyUtil.isNoEmpty(e.getString("applybillno")) || !"cdm_payablebill".equals(e.getString("debttype"))));
        }
        TmcDataServiceHelper.save(suretyBills);
    }

    /**
     * 批量预加载保证金单据，通过 debtbillid 关联，再通过 sourcebillid 补充查找
     */
    private Map<Long, DynamicObject[]> batchLoadSuretyEntry(String entityName, DynamicObject[] dataEntities) {
        // Returns a map from payable-draft id to the deposits to attach, and only for
        // cdm_payablebill bills that have no entry_surety rows. Other entities get an empty map.
        // Deposits are first matched to the bill's own id. Misses are then retried through the
        // application the bill came from.
        Map<Long, DynamicObject[]> resultMap = new HashMap<>();
        if (!"cdm_payablebill".equals(entityName)) {
            return resultMap;
        }
        // 收集 entry_surety 为空的单据 ID
        Set<Long> needLoadIds = new HashSet<>();
        Set<Long> needLoadSourceIds = new HashSet<>();
        for (DynamicObject srcBill : dataEntities) {
            DynamicObjectCollection entry = srcBill.getDynamicObjectCollection("entry_surety");
            if (EmptyUtil.isEmpty(entry)) {
                // The source id is collected alongside the bill id; null or non-positive values
                // are filtered out later.
                needLoadIds.add(srcBill.getLong("id"));
                needLoadSourceIds.add(srcBill.getLong("sourcebillid"));
            }
        }
        // When every bill already has rows, no query is made.
        if (needLoadIds.isEmpty()) {
            return resultMap;
        }
        // 第一步：通过 debtbillid 批量加载
        String column = String.join(",", "finorginfo", "currency", "amount", "surplusamount", "finorgother",
                "investorgtype", "settleaccount", "intdate", "term", "expiredate", "entry.debtbillid", "entry.suretysource");
        groupSuretyBillsByDebtId(needLoadIds, column, resultMap);
        // 第二步：对仍未匹配的单据，通过 sourcebillid 找 applyId 再批量查询
        Set<Long> missedIds = new HashSet<>(needLoadIds);
        missedIds.removeAll(resultMap.keySet());
        if (!missedIds.isEmpty()) {
            loadSuretyByApplyBill(dataEntities, missedIds, needLoadSourceIds, column, resultMap);
        }
        return resultMap;
    }
    /**
     * 通过 debtbillid 批量查询保证金单据并按 debtbillid 分组
     */
    private void groupSuretyBillsByDebtId(Set<Long> debtBillIds, String column,
                                          Map<Long, DynamicObject[]> resultMap) {
        // Loads every deposit that has an entry pointing at any requested id, then walks each
        // deposit's entries. One deposit can list several bills, and only ids from the request are
        // kept as keys.
        QFilter batchFilter = new QFilter("entry.debtbillid", "in", debtBillIds);
        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill", column, new QFilter[]{batchFilter});
        if (EmptyUtil.isEmpty(suretyBills)) {
            return;
        }
        Map<Long, List<DynamicObject>> tempMap = new HashMap<>();
        for (DynamicObject sb : suretyBills) {
            DynamicObjectCollection entries = sb.getDynamicObjectCollection("entry");
            for (DynamicObject e : entries) {
                Long debtId = e.getLong("debtbillid");
                if (debtBillIds.contains(debtId)) {
                    tempMap.computeIfAbsent(debtId, k -> new ArrayList<>()).add(sb);
                }
            }
        }
        // Ids that matched nothing get no key, so the caller can detect misses with keySet.
        for (Map.Entry<Long, List<DynamicObject>> entry : tempMap.entrySet()) {
            resultMap.put(entry.getKey(), entry.getValue().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 通过 sourcebillid → applyId → debtbillid 两级关联批量查询保证金单据（仅 cdm_payablebill）
     */
    private void loadSuretyByApplyBill(DynamicObject[] dataEntities, Set<Long> missedIds,
                                       Set<Long> needLoadSourceIds, String column,
                                       Map<Long, DynamicObject[]> resultMap) {
        // Drops null and non-positive source ids, so bills without a real source are never looked
        // up.
        Set<Long> validSourceIds = needLoadSourceIds.stream()
                .filter(id -> id != null && id > 0).collect(Collectors.toSet());
        if (validSourceIds.isEmpty()) {
            return;
        }
        // 批量查询：用 sourceId 找 applyId（兼容新版和旧版）
        Map<Long, Long> sourceToApplyMap = batchQueryApplyBillIds(validSourceIds);
        if (sourceToApplyMap.isEmpty()) {
            return;
        }
        // 批量通过 debtbillid 加载保证金单据
        Set<Long> applyIds = new HashSet<>(sourceToApplyMap.values());
        QFilter applyFilter = new QFilter("entry.debtbillid", "in", applyIds);
        DynamicObject[] applySuretyBills = TmcDataServiceHelper.load("fbd_suretybill", column, new QFilter[]{applyFilter});
        if (EmptyUtil.isEmpty(applySuretyBills)) {
            return;
        }
        // 按 applyId 分组保证金单据
        Map<Long, List<DynamicObject>> applyIdToSuretyMap = new HashMap<>();
        for (DynamicObject sb : applySuretyBills) {
            DynamicObjectCollection entries = sb.getDynamicObjectCollection("entry");
            for (DynamicObject e : entries) {
                Long debtId = e.getLong("debtbillid");
                if (applyIds.contains(debtId)) {
                    applyIdToSuretyMap.computeIfAbsent(debtId, k -> new ArrayList<>()).add(sb);
                }
            }
        }
        // 将结果放入 resultMap：仅对 dataEntities 中 entry_surety 为空但 sourcebillid 匹配的单据
        for (DynamicObject srcBill : dataEntities) {
            Long srcId = srcBill.getLong("id");
            if (missedIds.contains(srcId)) {
                Long applyId = sourceToApplyMap.get(srcBill.getLong("sourcebillid"));
                if (applyId != null && applyIdToSuretyMap.containsKey(applyId)) {
                    resultMap.put(srcId, applyIdToSuretyMap.get(applyId).toArray(new DynamicObject[0]));
                }
            }
        }
    }

    /**
     * 批量通过 sourcebillid 查询申请单 applyId（兼容新版 manual 表和旧版 apply 表）
     */
    private Map<Long, Long> batchQueryApplyBillIds(Set<Long> sourceIds) {
        // Maps each source id to an application header id. It first treats the source id as a
        // detail-row id of cdm_payablebill_ap_manual. Ids not found there are treated as header
        // ids of cdm_payablebill_apply and map to themselves. For example, detail row 501 of
        // manual bill 500 gives 501→500, and apply bill 700 gives 700→700.
        Map<Long, Long> sourceToApplyMap = new HashMap<>();
        // 新版：manual 表通过 entryentity.id 批量查询
        QFilter srcFilter = new QFilter("entryentity.id", "in", sourceIds);
        DynamicObjectCollection applyResults = QueryServiceHelper.query(
                "cdm_payablebill_ap_manual", "id,entryentity.id", new QFilter[]{srcFilter});
        for (DynamicObject row : applyResults) {
            sourceToApplyMap.put(row.getLong("entryentity.id"), row.getLong("id"));
        }
        // 旧版：对新版未找到的 sourceIds，从 apply 表查询
        Set<Long> stillMissed = sourceIds.stream().filter(id -> !sourceToApplyMap.containsKey(id))
                .collect(Collectors.toSet());
        if (!stillMissed.isEmpty()) {
            QFilter oldFilter = new QFilter("id", "in", stillMissed);
            DynamicObjectCollection oldResults = QueryServiceHelper.query(
                    "cdm_payablebill_apply", "id", new QFilter[]{oldFilter});
            for (DynamicObject row : oldResults) {
                sourceToApplyMap.put(row.getLong("id"), row.getLong("id"));
            }
        }
        return sourceToApplyMap;
    }

    /**
     * 批量删除：一次性加载所有需要删除entry的保证金单据并保存
     */
    private void batchDealDeleteEntry(DynamicObject[] dataEntities) {
        // Loads every deposit with an entry pointing at any bill in the batch. It removes those
        // entries unless they are cdm_payablebill-typed and carry an applybillno. For example, a
        // cdm_payablebill entry with applybillno "X" stays, the same entry with an empty
        // applybillno goes, and a lc_lettercredit entry always goes. All loaded deposits are
        // saved, changed or not.
        Set<Long> srcBillIds = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
        if (srcBillIds.isEmpty()) {
            return;
        }
        QFilter idFilter = new QFilter("entry.debtbillid", "in", srcBillIds);
        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill", SURETY_BILL_ENTRY_PROPS, new QFilter[]{idFilter});
        if (EmptyUtil.isEmpty(suretyBills)) {
            return;
        }
        for (DynamicObject suretyBill : suretyBills) {
            DynamicObjectCollection debtEntries = suretyBill.getDynamicObjectCollection("entry");
            // !isNoEmpty is used as "is empty" on applybillno.
            debtEntries.removeIf(e -> srcBillIds.contains(e.getLong("debtbillid")) && (!EmptyUtil.isNoEmpty(e.getString("applybillno")) || !"cdm_payablebill".equals(e.getString("debttype"))));
        }
        TmcDataServiceHelper.save(suretyBills);
    }

    /**
     * Removes every entry_credit row whose referenced credit bill is srcBillId, then saves the
     * loaded deposits. Each row's creditbillid reference must be non-null.
     */
    private void dealDeleteCreditEntry(Long srcBillId) {
        QFilter idFilter = new QFilter("entry_credit.creditbillid", "=", srcBillId);
        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill", "entry_credit.creditbillid", new QFilter[]{idFilter});
        if (EmptyUtil.isEmpty(suretyBills)) {
            return;
        }

        for (DynamicObject suretyBill : suretyBills) {
            DynamicObjectCollection debtEntries = suretyBill.getDynamicObjectCollection("entry_credit");
            debtEntries.removeIf(e -> srcBillId.equals(e.getDynamicObject("creditbillid").getLong("id")));
        }
        TmcDataServiceHelper.save(suretyBills);
    }

    /**
     * Acts only when the bill has no deposit rows. It builds a bean from the bill's own fields
     * and, since the bean has no deposit id, saveSurety creates a new disabled deposit. Bills that
     * do have rows are left alone here.
     */
    private void confirmDebitSuretyBill(DynamicObject srcBill, String debitType){
        DynamicObjectCollection suretyEntry = srcBill.getDynamicObjectCollection("entry_surety");
        if (EmptyUtil.isEmpty(suretyEntry)) {
            SuretyBean suretyBean = generateDebitSuretyBean(srcBill, debitType);
            // This overload checks existence with its own query before zeroing.
            setDebtSuretyamount(srcBill, suretyBean);
            List<SuretyBean> suretyList = new ArrayList<>(10);
            suretyList.add(suretyBean);
            SuretyService.saveSurety(suretyList);
        }
    }

    /**
     * Wraps a single existence check in a set of zero or one ids, so the single-bill path and the
     * batch path share the same zeroing rule.
     */
    private void setDebtSuretyamount(DynamicObject srcBill, SuretyBean suretyBean) {
        Long bizId = srcBill.getLong("id");
        QFilter qFilter = new QFilter("entry.debtbillid", "=", bizId)
                .and("billstatus", "in", Arrays.asList(BillStatusEnum.AUDIT.getValue(), BillStatusEnum.SUBMIT.getValue()));
        Set<Long> singleSet = TmcDataServiceHelper.exists("fbd_suretybill", new QFilter[]{qFilter}) ? Collections.singleton(bizId) : Collections.emptySet();
        setDebtSuretyamount(srcBill, suretyBean, singleSet);
    }

    /**
     * When the bill already has a submitted or audited deposit link, the new link records no extra
     * guarantee amount. A manual application zeroes every per-detail amount; other bills zero
     * SuretyMoney. Bills not in the set are left unchanged.
     */
    private void setDebtSuretyamount(DynamicObject srcBill, SuretyBean suretyBean, Set<Long> srcBillIdsWithExistingSurety) {
        Long bizId = srcBill.getLong("id");
        if (srcBillIdsWithExistingSurety.contains(bizId)) {
            String entityName = srcBill.getDataEntityType().getName();
            if ("cdm_payablebill_ap_manual".equals(entityName)) {
                List<SuretyEntryBean> suretyEntries = suretyBean.getSuretyEntries();
                for (SuretyEntryBean suretyEntryBean : suretyEntries) {
                    suretyEntryBean.setSuretyAmount(BigDecimal.ZERO);
                }
            } else {
                suretyBean.setSuretyMoney(BigDecimal.ZERO);
            }
        }
    }

    /**
     * Acts only when the credit limit has no deposit rows. It creates a new deposit linked through
     * entry_credit, then marks the credit limit with issurety true and saves it.
     */
    private void confirmSuretyCreditBill(DynamicObject srcBill) {
        DynamicObjectCollection suretyEntry = srcBill.getDynamicObjectCollection("entry_surety");
        if (EmptyUtil.isEmpty(suretyEntry)) {
            SuretyBean suretyBean = generateCreditSuretyBean(srcBill);
            List<SuretyBean> suretyList = new ArrayList<>(1);
            suretyList.add(suretyBean);
            saveSuretyCredit(suretyList);
            srcBill.set("issurety", true);
            SaveServiceHelper.save(new DynamicObject[]{srcBill});
        }
    }

    /**
     * Builds a bean for a new deposit from the business bill alone, with no existing deposit id.
     * The counterparty, amounts, expiry, currency, credit and dates are all derived from the bill,
     * and the term runs from the debt start date to the expiry.
     */
    private SuretyBean generateDebitSuretyBean(DynamicObject srcBill, String debitType) {
        SuretyBean suretyBean = new SuretyBean();
        String entityName = srcBill.getDataEntityType().getName();
        String bizNoProp = SuretyHelper.getBizPropName(entityName, "bizno");
        String orgProp = SuretyHelper.getBizPropName(entityName, "org");
        String creditLimitProp = SuretyHelper.getBizPropName(entityName, "credit");
        suretyBean.setSrcBillId(srcBill.getLong("id"));
        suretyBean.setSrcBillType(debitType);
        suretyBean.setSrcBillNo(srcBill.getString("billno"));
        suretyBean.setBizNo(srcBill.getString(bizNoProp));
        String finOrgProp = SuretyHelper.getBizPropName(entityName, "finorginfo");
        String investOrgTypeProp = SuretyHelper.getBizPropName(entityName, "investorgtype");
        setInvestOrgType(srcBill, suretyBean, investOrgTypeProp);
        // The counterparty is resolved only when the entity maps a financial-org property.
        if (EmptyUtil.isNoEmpty(finOrgProp)) {
            // 根据结算类型判断债务对象和机构类型（财务组织or非财务组织）
            if ("cdm_payablebill_ap_manual".equals(entityName) || "cdm_payablebill".equals(entityName)) {
                // 结算类型为5、6时取承兑人信息
                String settlementType = srcBill.getDynamicObject("draftbilltype").getString("settlementtype");
                // Settlement type "5" names the acceptor company as counterparty text with
                // creditor type OTHER, without setting a debt counterparty. Type "6" uses the
                // acceptor financial org as both deposit org and debt counterparty. For payable
                // types, draftbilltype must be non-null.
                if ("5".equals(settlementType)) {
                    DynamicObject acceptCompany = srcBill.getDynamicObject("acceptercompany");
                    if (EmptyUtil.isNoEmpty(acceptCompany)) {
                        suretyBean.setFinOrgId(acceptCompany.getLong("id"));
                        suretyBean.setFinOrgOther(acceptCompany.getString("name"));
                    }
                    // Overrides the type that setInvestOrgType set a few lines above.
                    suretyBean.setInvestOrgType(CreditorTypeEnum.OTHER.getFormId());
                } else if ("6".equals(settlementType)) {
                    long accepterFinOrg = srcBill.getDynamicObject("accepterfinorg").getLong("id");
                    suretyBean.setInvestOrgType(CreditorTypeEnum.FINORG.getFormId());
                    suretyBean.setFinOrgId(accepterFinOrg);
                    suretyBean.setDebtFinOrgId(accepterFinOrg);
                    suretyBean.setFinOrgOther(srcBill.getDynamicObject("accepterfinorg").getString("name"));
                } else {
                    if ("cdm_payablebill_ap_manual".equals(entityName)) {
                        DynamicObjectCollection entryEntity = srcBill.getDynamicObjectCollection("entryentity");
                        if (EmptyUtil.isNoEmpty(entryEntity) && EmptyUtil.isNoEmpty(entryEntity.get(0).getDynamicObject(finOrgProp))) {
                            suretyBean.setFinOrgId(entryEntity.get(0).getDynamicObject(finOrgProp).getLong("id"));
                            suretyBean.setDebtFinOrgId(entryEntity.get(0).getDynamicObject(finOrgProp).getLong("id"));
                            suretyBean.setFinOrgOther(entryEntity.get(0).getDynamicObject(finOrgProp).getString("name"));
                        }
                    } else if ("cdm_payablebill".equals(entityName)) {
                        suretyBean.setFinOrgId(srcBill.getDynamicObject(finOrgProp).getLong("id"));
                        suretyBean.setDebtFinOrgId(srcBill.getDynamicObject(finOrgProp).getLong("id"));
                        suretyBean.setFinOrgOther(srcBill.getDynamicObject(finOrgProp).getString("name"));
                    }
                }
            } else if (Arrays.asList("cfm_loancontractbill", "fl_leasecontractbill").contains(entityName)) {
                // 债务对象，自动匹配为当前单据上的信用人
                suretyBean.setFinOrgId(srcBill.getLong(finOrgProp));
                suretyBean.setDebtFinOrgId(srcBill.getLong(finOrgProp));
                suretyBean.setFinOrgOther(srcBill.getString("textcreditor"));
            } else if (EmptyUtil.isNoEmpty(srcBill.getDynamicObject(finOrgProp))) {
                suretyBean.setFinOrgId(srcBill.getDynamicObject(finOrgProp).getLong("id"));
                suretyBean.setDebtFinOrgId(srcBill.getDynamicObject(finOrgProp).getLong("id"));
                suretyBean.setFinOrgOther(srcBill.getDynamicObject(finOrgProp).getString("name"));
            }
        }
        String amountProp = SuretyHelper.getBizPropName(entityName, "amount");

        suretyBean.setDebtAmount(srcBill.getBigDecimal(amountProp));
        // Defaults to the debt amount; the branches below replace it for payable drafts,
        // applications and letters of credit.
        suretyBean.setSuretyMoney(suretyBean.getDebtAmount());
        if ("cdm_payablebill".equals(entityName)) {
            Date draftBillExpireDate = srcBill.getDate("draftbillexpiredate");
            suretyBean.setExpireDate(draftBillExpireDate);
            suretyBean.setBizBillSrcId(srcBill.getLong("sourcebillid"));
            suretyBean.setSuretyMoney(srcBill.getBigDecimal("suretymoney"));
        } else if ("cdm_payablebill_ap_manual".equals(entityName)) {
            Date draftBillExpireDate;
            DynamicObjectCollection entryEntitys = srcBill.getDynamicObjectCollection("entryentity");
            if (entryEntitys == null || entryEntitys.size() < 1) {
                // With no detail rows, the expiry falls back to the current moment.
                draftBillExpireDate = new Date();
            } else {
                // Sorts the detail rows in place by expiry, latest first, and takes the first.
                // Every row must have an expiry. The sort changes row order on the bill, so the
                // get(0) reads below take start and end dates from the row with the latest expiry.
                Collections.sort(entryEntitys, (o1, o2) -> o2.getDate("draftbillexpiredate").compareTo(o1.getDate("draftbillexpiredate")));
                draftBillExpireDate = entryEntitys.get(0).getDate("draftbillexpiredate");
            }
            suretyBean.setExpireDate(draftBillExpireDate);
            suretyBean.setSuretyMoney(srcBill.getBigDecimal("suretymoney"));
        } else if ("lc_lettercredit".equals(entityName)) {
            suretyBean.setDebtAmount(srcBill.getBigDecimal(amountProp).multiply(BigDecimal.ONE.add(srcBill.getBigDecimal("amountscaleupper").divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP))));
            suretyBean.setSuretyMoney(srcBill.getBigDecimal("totalsuretymoney"));
        }

        String currencyProp = SuretyHelper.getBizPropName(entityName, "currency");
        // The currency must be set. For a letter of credit the deposit currency is replaced by
        // suretycur, while the debt currency below stays the bill currency.
        suretyBean.setCurrencyId(srcBill.getDynamicObject(currencyProp).getLong("id"));
        if ("lc_lettercredit".equals(entityName)) {
            suretyBean.setCurrencyId(srcBill.getDynamicObject("suretycur").getLong("id"));
        }
        // 债务币别冗余字段
        suretyBean.setDebtCurrencyId(srcBill.getDynamicObject(currencyProp).getLong("id"));

        if ("cdm_payablebill_ap_manual".equals(entityName) || "cdm_payablebill".equals(entityName)) {
            // When a manual application has iseditsuretyamount true, the amount is the sum of its
            // rows' entry_suretyamount; for example, 100 and 250 give 350. Otherwise it is the
            // header suretymoney.
            suretyBean.setAmount("cdm_payablebill_ap_manual".equals(entityName)
                    && srcBill.containsProperty("iseditsuretyamount") && srcBill.getBoolean("iseditsuretyamount")
                    ? srcBill.getDynamicObjectCollection("entryentity").stream().map(e -> e.getBigDecimal("entry_suretyamount")).reduce(BigDecimal.ZERO, BigDecimal::add) :  srcBill.getBigDecimal("suretymoney"));
        } else if (Arrays.asList("cfm_loancontractbill", "fl_leasecontractbill").contains(entityName)) {
            suretyBean.setSuretyMoney(BigDecimal.ZERO);
        } else if ("lc_lettercredit".equals(entityName)) {
            suretyBean.setAmount(srcBill.getBigDecimal("totalsuretymoney"));
        } else {
            suretyBean.setAmount(srcBill.getBigDecimal(amountProp));
        }
        // A new deposit starts with its whole amount unused.
        suretyBean.setSurplusAmount(suretyBean.getAmount());
        DynamicObject org = srcBill.getDynamicObject(orgProp);
        suretyBean.setOrgId(org.getLong("id"));
        suretyBean.setSuretySource(BillSourceEnum.HAND.getValue());
        String bizStatus = SuretyBillHelper.getActDebtBizStatus(srcBill, entityName);
        suretyBean.setBizStatus(bizStatus);
        setCreditLimit(srcBill, creditLimitProp, suretyBean);
        String startDateProp = SuretyHelper.getBizPropName(entityName, "debtstartdate");
        String endDateProp = SuretyHelper.getBizPropName(entityName, "debtenddate");
        if ("cdm_payablebill_ap_manual".equals(entityName)) {
            DynamicObjectCollection entryEntity = srcBill.getDynamicObjectCollection("entryentity");
            if(EmptyUtil.isNoEmpty(entryEntity)) {
                suretyBean.setDebtStartDate(entryEntity.get(0).getDate(startDateProp));
                suretyBean.setDebtEndDate(entryEntity.get(0).getDate(endDateProp));
            }
            // 设置分录信息
            setSuretyEntryBean(srcBill, suretyBean);
        } else {
            suretyBean.setDebtStartDate(srcBill.getDate(startDateProp));
            suretyBean.setDebtEndDate(srcBill.getDate(endDateProp));
        }
        // Interest starts on the debt start date. The term is computed only when both that date
        // and the expiry are known.
        suretyBean.setIntDate(suretyBean.getDebtStartDate());
        if (EmptyUtil.isNoEmpty(suretyBean.getIntDate()) && EmptyUtil.isNoEmpty(suretyBean.getExpireDate())) {
            suretyBean.setTerm(TermHelper.callTermLargeEqualZore(suretyBean.getIntDate(), suretyBean.getExpireDate()));
        }
        return suretyBean;
    }

    /**
     * Entities with no mapped creditor-type property default to FINORG; otherwise the bill's value
     * is copied as is.
     */
    private static void setInvestOrgType(DynamicObject srcBill, SuretyBean suretyBean, String investOrgTypeProp) {
        if (EmptyUtil.isEmpty(investOrgTypeProp)) {
            suretyBean.setInvestOrgType(CreditorTypeEnum.FINORG.getFormId());
        } else {
            suretyBean.setInvestOrgType(srcBill.getString(investOrgTypeProp));
        }
    }

    /**
     * Fills only header-level fields of a new deposit from a credit limit: number, org, financial
     * org, currency, amount, and today as the interest date. The creditor type is always
     * bd_finorginfo. Surplus, term and expiry are left unset.
     */
    private SuretyBean generateCreditSuretyBean(DynamicObject srcBill) {
        SuretyBean suretyBean = new SuretyBean();
        String entityName = srcBill.getDataEntityType().getName();
        String bizNoProp = SuretyHelper.getBizPropName(entityName, "bizno");
        String orgProp = SuretyHelper.getBizPropName(entityName, "org");
        String srcBillNo = SuretyHelper.getBizPropName(entityName, "billno");
        String finOrgProp = SuretyHelper.getBizPropName(entityName, "finorginfo");
        String currencyProp = SuretyHelper.getBizPropName(entityName, "currency");
        String amountProp = SuretyHelper.getBizPropName(entityName, "amount");
        suretyBean.setSrcBillId(srcBill.getLong("id"));
        suretyBean.setSrcBillNo(srcBill.getString(srcBillNo));
        suretyBean.setBizNo(srcBill.getString(bizNoProp));
        if (EmptyUtil.isNoEmpty(srcBill.getDynamicObject(finOrgProp))) {
            suretyBean.setFinOrgId(srcBill.getDynamicObject(finOrgProp).getLong("id"));
            suretyBean.setFinOrgOther(srcBill.getDynamicObject(finOrgProp).getString("name"));
        }
        suretyBean.setInvestOrgType(PartyTypeEnum.bd_finorginfo.getValue());
        suretyBean.setCurrencyId(srcBill.getDynamicObject(currencyProp).getLong("id"));
        suretyBean.setAmount(srcBill.getBigDecimal(amountProp));
        suretyBean.setOrgId(srcBill.getDynamicObject(orgProp).getLong("id"));
        suretyBean.setCreditSource(BillSourceEnum.HAND.getValue());
        suretyBean.setIntDate(DateUtils.getCurrentDate());
        return suretyBean;
    }

    /**
     * Credit-limit bills are skipped, because for them the credit property names the bill itself.
     */
    private void setCreditLimit(DynamicObject srcBill, String creditLimitProp, SuretyBean suretyBean) {
        if (!StringUtils.equals("cfm_creditlimit", srcBill.getDataEntityType().getName())) {
            DynamicObject creditLimit = srcBill.getDynamicObject(creditLimitProp);
            if (EmptyUtil.isNoEmpty(creditLimit)) {
                suretyBean.setCreditId(creditLimit.getLong("id"));
            }
        }
    }

    /**
     * 根据申请单确认
     */
    @Override
    public void confirm(DynamicObject[] dataEntities, String formId) {
        // Unlike generate, confirm does not check the entity against APPROVE_BILL_LIST, and both
        // branches act only on the first bill.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
        if (StringUtils.equals("cfm_creditlimit", dataEntities[0].getDataEntityType().getName())) {
            confirmCreditSurety(dataEntities);
        }else {
             confirmDebitSurety(dataEntities, formId);
        }

    }

    @Override
    public Map<Long, String> unConfirmValidate(DynamicObject[] bizBills) {
        // Checks every bill for an enabled deposit linked to it and adds a message for each bill
        // that has one. An empty map means all bills may be unconfirmed.
        Map<Long, String> errorMsgMap = new HashMap<>();
        for (DynamicObject bizBill : bizBills) {
            Long bizBillId = bizBill.getLong("id");
            boolean existSurety = SuretyService.existSuretyFromDb(bizBill, true);
            if (existSurety) {
                errorMsgMap.put(bizBillId, ResManager.loadKDString("已存在下游保证金单据。", "SuretyService_2", "tmc-fbd-mservice"));
            }
        }
        return errorMsgMap;
    }


    /**
     * 确认前校验，不允许多次关联保证金的单据只能生成一笔保证金；
     */
    @Override
    public Map<Long, String> validateBeforeConfirm(DynamicObject[] bizBills) {
        // Only the first bill is validated. Checks run in order and return on the first failure:
        // single-deposit rule, then acceptor presence by settlement type, then the
        // letter-of-credit guarantee rule.
        DynamicObject bizBill = bizBills[0];
        Long bizBillId = bizBill.getLong("id");
        String entityName = bizBill.getDataEntityType().getName();
        Map<Long, String> errorMsgMap = new HashMap<>(2);
        boolean isAllowMultipleSurety = SuretyHelper.isAllowMultipleSurety(entityName);
        // 是否允许多次关联保证金，如果不允许且已经生成了保证金，则不再允许关联保证金
        if (!isAllowMultipleSurety && SuretyService.existSuretyFromDb(bizBill,true)) {
            errorMsgMap.put(bizBillId, ResManager.loadKDString("已经存在生成的保证金单据。", "SuretyService_0", "tmc-fbd-mservice"));
            return errorMsgMap;
        }
        // 开票存入保证金的情况下，确认操作时要求必填承兑人
        if ("cdm_payablebill_ap_manual".equals(entityName) || "cdm_payablebill".equals(entityName)) {
            // Reloads the bill so the settlement type and acceptors are checked as stored, not as
            // passed in. The draft type must be set.
            DynamicObject[] payBills = TmcDataServiceHelper.load(entityName, "id,draftbilltype,acceptercompany,accepterfinorg,entry_surety", new QFilter[]{new QFilter("id", "=", bizBill.getLong("id"))});
            String settlementType = payBills[0].getDynamicObject("draftbilltype").getString("settlementtype");
            if ("5".equals(settlementType)) {
                DynamicObject accepterCompany = payBills[0].getDynamicObject("acceptercompany");
                if (EmptyUtil.isEmpty(accepterCompany)) {
                    errorMsgMap.put(bizBillId, ResManager.loadKDString("开票存入保证金请先填写承兑人全称。", "SuretyService_4", "tmc-fbd-mservice"));
                    return errorMsgMap;
                }
            } else if ("6".equals(settlementType)) {
                DynamicObject accepterFinOrg = payBills[0].getDynamicObject("accepterfinorg");
                if (EmptyUtil.isEmpty(accepterFinOrg)) {
                    errorMsgMap.put(bizBillId, ResManager.loadKDString("开票存入保证金请先填写承兑人全称。", "SuretyService_4", "tmc-fbd-mservice"));
                    return errorMsgMap;
                }
            }
        } else  if("lc_lettercredit".equals(entityName)) {//信用证
            // guarantee holds comma-separated selections. Empty pieces are dropped, so ",A,B,"
            // becomes [A, B]. Deposits are allowed only when ENSUAMT is among them and promisrate
            // is set and not zero.
            DynamicObject letterCredit = QueryServiceHelper.queryOne(entityName, "id,guarantee,promisrate,creditstatus", new QFilter[]{new QFilter("id", "=", bizBill.getLong("id"))});
            String guaWay = letterCredit.getString("guarantee");//担保方式
            List<String> guaWayList = Arrays.stream(guaWay.split(",")).filter(r -> EmptyUtil.isNoEmpty(r)).collect(Collectors.toList());
            BigDecimal proMisRate = letterCredit.getBigDecimal("promisrate"); //信用证的保证金比例
            if (!(guaWayList.contains(GuaranteeWayEnum.ENSUAMT.getNumberValue()) && !EmptyUtil.isEmpty(proMisRate) && proMisRate.compareTo(Constants.ZERO) != 0 )) {
                errorMsgMap.put(bizBillId, ResManager.loadKDString("只有担保方式包含保证金，且保证金比例大于0，才允许存入保证金。", "SuretyService_6", "tmc-fbd-mservice"));
                return errorMsgMap;
            }
        }
        // An empty map means the bill passed.
        return Collections.emptyMap();
    }

    /**
     * 生成保证金存入单前校验
     */
    @Override
    public Map<Long, String> validateBeforeGenerate(DynamicObject[] bizBills) {
        // 已存在保证金存入单据，不能再生成新的保证金存入单据
        Map<Long, String> suretyExist = isSuretyExist(bizBills);
        // Any message from isSuretyExist is returned as is.
        if(EmptyUtil.isNoEmpty(suretyExist)){
            return suretyExist;
        }
        return Collections.emptyMap();
    }
    /**
     * 存入保证金时校验关联的保证金是否可用
     */
    private Map<Long, String> isSuretyExist(DynamicObject[] bizBills){
        // Checks only the first bill, whose entry_surety must be non-null because its size is read
        // before the empty check. It enforces the single-deposit limit, then for credit limits
        // that the deposit has no other open credit link, then that no linked deposit is in
        // progress or fully released.
        DynamicObject bizBill = bizBills[0];
        Long bizBillId = bizBill.getLong("id");
        DynamicObjectCollection suretyEntry = bizBill.getDynamicObjectCollection("entry_surety");
        Map<Long, String> errorMsgMap = new HashMap<>(2);
        boolean allowMultipleSurety = SuretyHelper.isAllowMultipleSurety(bizBill.getDataEntityType().getName());
        if (!allowMultipleSurety && suretyEntry.size() > 1) {
            errorMsgMap.put(bizBillId, ResManager.loadKDString("只能关联一笔保证金。", "SuretyService_3", "tmc-fbd-mservice"));
            return errorMsgMap;
        }
        if (EmptyUtil.isEmpty(suretyEntry)) {
            return Collections.emptyMap();
        }
        List<DynamicObject> suretyEntryBills = suretyEntry.stream().filter(o1 -> o1.getDynamicObject("suretybill") != null).map(o1 -> o1.getDynamicObject("suretybill")).collect(Collectors.toList());
        if(EmptyUtil.isEmpty(suretyEntryBills)) {
            return Collections.emptyMap();
        } else {
            if (StringUtils.equals("cfm_creditlimit", bizBill.getDataEntityType().getName())) {
                // 增加校验：额度保证金是否被不同的单据引用
                Object pkValue = suretyEntryBills.get(0).getPkValue();
                QFilter qFilter = new QFilter("id", "=", pkValue);
                qFilter.and("entry_credit", "is not null", null).and(String.join(".", "entry_credit", "creditbillid", "isclose"), "=", false);
                if(EmptyUtil.isNoEmpty(bizBillId)){
                    qFilter.and("entry_credit.creditbillid", "!=", bizBillId);
                }
                boolean exists = QueryServiceHelper.exists("fbd_suretybill", new QFilter[]{qFilter});
                if (exists) {
                    errorMsgMap.put(bizBillId, ResManager.loadKDString("额度保证金已被其它单据关联，请更换。", "SuretyService_1", "tmc-fbd-mservice"));
                    return errorMsgMap;
                }
            }
            // 保证金状态为存入中或者已全部存出才不允许再存入
            QFilter qFilter = new QFilter("id", "in", suretyEntryBills.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            qFilter.and("bizstatus", "in", Arrays.asList(SuretyBizStatusEnum.SURETY_ING.getValue(), SuretyBizStatusEnum.SURETY_END.getValue()));
            DynamicObjectCollection suretyBills = QueryServiceHelper.query("fbd_suretybill", "bizstatus",qFilter.toArray());
            if(EmptyUtil.isNoEmpty(suretyBills)){
                errorMsgMap.put(bizBillId, ResManager.loadKDString("该笔保证金存入中或已全部存出，请重新选择保证金存入单。","SuretyService_5", "tmc-fbd-mservice"));
                return errorMsgMap;
            }
        }

        return Collections.emptyMap();
    }


    /**
     * 取消业务单据与保证金的关联
     */
    @Override
    public void cancelLink(DynamicObject[] bizBills) {
        SuretyHelper.cancelSuretiesLink(bizBills);
    }

    @Override
    public Map<Long, BigDecimal> calIntForCdm(List<SuretyEntryIntInfo> paramList) {
        Map<Long, BigDecimal> result = new HashMap<>(10);
        if (EmptyUtil.isEmpty(paramList)) {
            return result;
        }
        Set<Long> suretyBillIds = paramList.stream().map(s -> s.getSuretyBillId()).collect(Collectors.toSet());

        DynamicObject[] suretyBillArr = TmcDataServiceHelper.load(suretyBillIds.toArray(), MetadataServiceHelper.getDataEntityType("fbd_suretybill"));
        Map<Long, DynamicObject> suretyBillMap = Arrays.stream(suretyBillArr).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        for (SuretyEntryIntInfo param : paramList) {
            IntBillInfo intBill = SuretyIntCalcHelper.callInt(suretyBillMap.get(param.getSuretyBillId()), param.getEndDate(), param.getRepayAmt());
            if (intBill != null) {
                result.put(param.getSuretyBillId(), intBill.getAmount());
            }
        }
        return result;
    }

    @Override
    public boolean getIsInterestRepay(Long suretyBillId) {
        // Returns true only when the deposit exists and its revenueway equals NOREVENUE; a missing
        // deposit gives false.
        DynamicObject suretyBill = TmcDataServiceHelper.loadSingle(suretyBillId, "fbd_suretybill", "revenueway");
        return EmptyUtil.isNoEmpty(suretyBill)
                && RevenueWayEnum.NOREVENUE.getValue().equals(suretyBill.getString("revenueway"));
    }

    @Override
    public void writeBackPayBill(String entityName, String entityNo, String srcBillNo) {
        DynamicObject srcEntity = TmcDataServiceHelper.loadSingle(entityName, "id", new QFilter[] { new QFilter("billno", "=", entityNo) });
        DynamicObject payBill = TmcBotpHelper.getTargetBill(entityName, srcEntity.getPkValue(), "cas_paybill");
        if (EmptyUtil.isNoEmpty(payBill)) {
            QFilter qFilter = new QFilter("entry.debtbillno", "=", srcBillNo);
            DynamicObject[] releaseBills = TmcDataServiceHelper.load("fbd_suretyreleasebill", "id,entry", qFilter.toArray());
            if (EmptyUtil.isNoEmpty(releaseBills)) {
                for (DynamicObject releaseBill : releaseBills) {
                    DynamicObjectCollection entrys = releaseBill.getDynamicObjectCollection("entry");
                    writeBackPayBillEntry(entrys, srcBillNo, payBill);
                }
                TmcDataServiceHelper.save(releaseBills);
            }
        }
    }

    @Override
    public void updateDebtStatus(SuretyDebtEntryStatusInfo param) {
        String selectProps = "entry,entry.debtbillid,entry.debttype,entry.suretystatus";
        QFilter qFilter = new QFilter("entry.debtbillid", "=", param.getId());
        qFilter.and("entry.debttype", "=", param.getEntityName());
        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill", selectProps, qFilter.toArray());
        logger.info("debtbillid : " + param.getId() + "可更新保证金存入单据：" + suretyBills.length + "条记录");
        doUpdateDebtStatus(suretyBills, param);

        // 保证金存出单据更新关联债务状态
        DynamicObject[] suretyReleaseBills = TmcDataServiceHelper.load("fbd_suretyreleasebill", selectProps, qFilter.toArray());
        logger.info("debtbillid : " + param.getId() + "可更新保证金存出单据：" + suretyReleaseBills.length + "条记录");
        doUpdateDebtStatus(suretyReleaseBills, param);
    }

    private void doUpdateDebtStatus(DynamicObject[] bizBills, SuretyDebtEntryStatusInfo param) {
        // Computed once and applied to every matching entry.
        String debtStatus = transferDebtStatus(param);
        for (DynamicObject bizBill : bizBills) {
            DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                Long debtBillId = entry.getLong("debtbillid");
                String debtType = entry.getString("debttype");
                // Compares debttype first, which must be non-null on every entry.
                if (debtType.equals(param.getEntityName()) && debtBillId.equals(param.getId())) {
                    entry.set("suretystatus", debtStatus);
                }
            }
        }
        TmcDataServiceHelper.save(bizBills);
    }

    /**
     * 债务单据状态转化
     * @param param
     * @return
     */
    private String transferDebtStatus(SuretyDebtEntryStatusInfo param) {
        // Defaults to GUARANTING and switches to SETTLED only when the entity's status list
        // contains the given business status. For example, a payable draft in "payoffed" gives
        // SETTLED, "other" gives GUARANTING, and an entity with no list always gives GUARANTING.
        String debtStatus = SuretyStatusEnum.GUARANTING.getValue();
        Map<String, List<String>> debtStatusMap = getDebtStatusMap();
        List<String> statusVals = debtStatusMap.get(param.getEntityName());
        if (EmptyUtil.isNoEmpty(statusVals) && statusVals.contains(param.getBizStatus())) {
            debtStatus = SuretyStatusEnum.SETTLED.getValue();
        }
        logger.info("转换债务单据状态--->> 转换前状态：" + param.getBizStatus() + ", 转换后状态：" + debtStatus);
        return debtStatus;
    }

    private Map<String, List<String> > getDebtStatusMap() {
        // Rebuilt on every call; each debt type maps to the business statuses that count as
        // settled.
        Map<String, List<String> > debtStatusMap = new HashMap<>(16);
        debtStatusMap.put(DebtBillTypeEnum.LC_LETTERCREDIT.getValue(), Collections.singletonList("done_close"));
        debtStatusMap.put(DebtBillTypeEnum.CDM_PAYABLEBILL.getValue(), Arrays.asList("payoffed", "sendback"));
        debtStatusMap.put(DebtBillTypeEnum.GM_LETTEROFGUARANTEE.getValue(), Arrays.asList("cancelled", "claimed"));
        debtStatusMap.put(DebtBillTypeEnum.CFM_LOANCONTRACT_BL_L.getValue(), Collections.singletonList("D"));
        debtStatusMap.put(DebtBillTypeEnum.FL_LEASECONTRACTBILL.getValue(), Collections.singletonList("D"));
        return debtStatusMap;
    }

    /**
     * Sets the pay bill on entries whose debtbillno equals srcBillNo; nothing changes when the
     * collection is empty.
     */
    private void writeBackPayBillEntry(DynamicObjectCollection entrys, String srcBillNo, DynamicObject payBill) {
        if (EmptyUtil.isEmpty(entrys)) {
            return;
        }
        for (DynamicObject entry : entrys) {
            String debtBillNo = entry.getString("debtbillno");
            if (srcBillNo.equals(debtBillNo)) {
                entry.set("paybill", payBill.getPkValue());
            }
        }
    }

    /**
     * Loads all referenced deposits in one call. A bean with a deposit id appends entries to that
     * loaded deposit, and a bean whose deposit no longer exists is skipped. A bean without an id
     * creates a new deposit in SAVE status with enable false, Actual_360 basis, fixed interest,
     * today's date and the current user as creator. Everything is saved in one call at the end.
     */
    public static void saveSurety(List<SuretyBean> suretyList) {
        List<DynamicObject> suretyDOList = new ArrayList<>(suretyList.size());
        Set<Long> addedBillIds = new HashSet<>(suretyList.size());
        // 批量预加载已存在的保证金单据
        Set<Object> existIds = suretyList.stream()
                .map(SuretyBean::getSuretyBillId)
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        Map<Long, DynamicObject> existBillMap = new HashMap<>(existIds.size());
        if (!existIds.isEmpty()) {
            DynamicObject[] existBills = BusinessDataServiceHelper.load(existIds.toArray(), EntityMetadataCache.getDataEntityType("fbd_suretybill"));
            for (DynamicObject bill : existBills) {
                existBillMap.put(bill.getLong("id"), bill);
            }
        }

        for (SuretyBean suretyBean : suretyList) {
            if (EmptyUtil.isNoEmpty(suretyBean.getSuretyBillId())) {
                DynamicObject suretyBill = existBillMap.get(suretyBean.getSuretyBillId());
                if (suretyBill == null) {
                    suretyBill = TmcDataServiceHelper.loadSingle(suretyBean.getSuretyBillId(), "fbd_suretybill");
                    if (suretyBill == null) {
                        continue;
                    }
                }
                newEntry(suretyBean, suretyBill);
                // Several beans can target one deposit. Their entries accumulate on the same
                // object, which is added to the save list only once.
                if (addedBillIds.add(suretyBean.getSuretyBillId())) {
                    suretyDOList.add(suretyBill);
                }
            } else {
                DynamicObject newDO = TmcDataServiceHelper.newDynamicObject("fbd_suretybill");
                newDO.set("org", suretyBean.getOrgId());
                newDO.set("finorginfo", suretyBean.getFinOrgId());
                newDO.set("investorgtype", suretyBean.getInvestOrgType());
                newDO.set("finorgother", suretyBean.getFinOrgOther());
                newDO.set("surplusamount", suretyBean.getSurplusAmount());
                newDO.set("settleaccount", suretyBean.getSettleAccountId());
                newDO.set("currency", suretyBean.getCurrencyId());
                newDO.set("amount", suretyBean.getAmount());
                newDO.set("intdate", suretyBean.getIntDate());
                newDO.set("term", suretyBean.getTerm());
                newDO.set("expiredate", suretyBean.getExpireDate());
                newDO.set("basis", BasisEnum.Actual_360.getValue());
                newDO.set("interesttype", InterestTypeEnum.FIXED.getValue());
                newDO.set("bizdate", DateUtils.truncateDate(new Date()));
                newDO.set("billstatus", BillStatusEnum.SAVE.getValue());
                newDO.set("creator", RequestContext.get().getCurrUserId());
                // A new deposit starts disabled and unnumbered; confirm later gives it a code-rule
                // number, enables it and marks it SURETY_ING.
                newDO.set("enable", false);
                newEntry(suretyBean, newDO);
                suretyDOList.add(newDO);
            }
        }
        if(EmptyUtil.isNoEmpty(suretyDOList)) {
            SaveServiceHelper.save(suretyDOList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Same flow as saveSurety, but each bean adds an entry_credit link row instead of debt
     * entries.
     */
    public static void saveSuretyCredit(List<SuretyBean> suretyList) {
        List<DynamicObject> suretyDOList = new ArrayList<>(suretyList.size());
        Set<Long> addedCreditBillIds = new HashSet<>(suretyList.size());
        Set<Object> existCreditIds = suretyList.stream()
                .map(SuretyBean::getSuretyBillId)
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        Map<Long, DynamicObject> existCreditBillMap = new HashMap<>(existCreditIds.size());
        if (!existCreditIds.isEmpty()) {
            DynamicObject[] existBills = BusinessDataServiceHelper.load(existCreditIds.toArray(), EntityMetadataCache.getDataEntityType("fbd_suretybill"));
            for (DynamicObject bill : existBills) {
                existCreditBillMap.put(bill.getLong("id"), bill);
            }
        }

        for (SuretyBean suretyBean : suretyList) {
            if (EmptyUtil.isNoEmpty(suretyBean.getSuretyBillId())) {
                DynamicObject suretyBill = existCreditBillMap.get(suretyBean.getSuretyBillId());
                if (suretyBill == null) {
                    suretyBill = TmcDataServiceHelper.loadSingle(suretyBean.getSuretyBillId(), "fbd_suretybill");
                    if (suretyBill == null) {
                        continue;
                    }
                }
                newEntryCredit(suretyBean, suretyBill);
                if (addedCreditBillIds.add(suretyBean.getSuretyBillId())) {
                    suretyDOList.add(suretyBill);
                }
            } else {
                DynamicObject newDO = TmcDataServiceHelper.newDynamicObject("fbd_suretybill");
                newDO.set("org", suretyBean.getOrgId());
                newDO.set("finorginfo", suretyBean.getFinOrgId());
                newDO.set("investorgtype", suretyBean.getInvestOrgType());
                newDO.set("finorgother", suretyBean.getFinOrgOther());
                newDO.set("surplusamount", suretyBean.getSurplusAmount());
                newDO.set("settleaccount", suretyBean.getSettleAccountId());
                newDO.set("currency", suretyBean.getCurrencyId());
                newDO.set("amount", suretyBean.getAmount());
                newDO.set("intdate", suretyBean.getIntDate());
                newDO.set("term", suretyBean.getTerm());
                newDO.set("expiredate", suretyBean.getExpireDate());
                newDO.set("basis", BasisEnum.Actual_360.getValue());
                newDO.set("interesttype", InterestTypeEnum.FIXED.getValue());
                newDO.set("bizdate", DateUtils.truncateDate(new Date()));
                newDO.set("billstatus", BillStatusEnum.SAVE.getValue());
                newDO.set("creator", RequestContext.get().getCurrUserId());
                newDO.set("enable", false);
                newEntryCredit(suretyBean, newDO);
                suretyDOList.add(newDO);
            }
        }
        if(EmptyUtil.isNoEmpty(suretyDOList)) {
            SaveServiceHelper.save(suretyDOList.toArray(new DynamicObject[0]));
        }
    }

    private static void newEntry(SuretyBean suretyBean, DynamicObject suretyBill) {
        // Only a manual application with the multi-entry flag gets one entry per detail row; every
        // other bean gets a single entry. srcBillType must be non-null.
        if(suretyBean.getSrcBillType().equals("cdm_payablebill_ap_manual") && suretyBean.isMultiEntry()) {
            setMultiEntry(suretyBean, suretyBill);
        } else {
            setSingleEntry(suretyBean, suretyBill);
        }
    }

    /**
     * Writes one debt entry per detail bean, copying its debt data, surety amount and credit
     * figures, so each detail row carries its own amount and counterparty.
     */
    private static void setMultiEntry(SuretyBean suretyBean, DynamicObject suretyBill) {
        DynamicObjectCollection entry = suretyBill.getDynamicObjectCollection("entry");
        for (SuretyEntryBean suretyEntryBean : suretyBean.getSuretyEntries()) {
            DynamicObject row = entry.addNew();
            row.set("debttype", suretyEntryBean.getSrcBillType());
            row.set("debtbillno", suretyEntryBean.getSrcBillNo());
            row.set("bizno", suretyEntryBean.getBizNo());
            row.set("debtbillid", suretyEntryBean.getSrcBillId());
            row.set("counterparty", suretyEntryBean.getDebtFinOrgId());
            // 债务币别
            row.set("debtcurrency", suretyEntryBean.getDebtCurrencyId());
            row.set("debtamt", suretyEntryBean.getDebtAmount());
            row.set("debtstartdate", suretyEntryBean.getDebtStartDate());
            row.set("debtenddate", suretyEntryBean.getDebtEndDate());
            row.set("suretysource", suretyEntryBean.getSuretySource());
            row.set("suretystatus", suretyEntryBean.getBizStatus());
            row.set("applybillid", suretyEntryBean.getApplyBillId());
            row.set("applybillno", suretyEntryBean.getApplyBillNo());
            row.set("suretyamount", suretyEntryBean.getSuretyAmount());
            row.set("credit", suretyEntryBean.getCreditId());
            row.set("creditcurrency", suretyEntryBean.getCreditCurrencyId());
            row.set("creditamount", suretyEntryBean.getCreditAmt());
        }
    }

    /**
     * For a payable draft with a source id, the first existing entry whose applybillid equals that
     * id is reused and its debt fields are overwritten. A reused entry keeps its previous
     * currency, source and status; only a new entry gets those three from the bean.
     */
    private static void setSingleEntry(SuretyBean suretyBean, DynamicObject suretyBill) {
        DynamicObjectCollection entry = suretyBill.getDynamicObjectCollection("entry");

        List<DynamicObject> debitEntries = new ArrayList<>(1);
        if(suretyBean.getSrcBillType().equals("cdm_payablebill") && EmptyUtil.isNoEmpty(suretyBean.getBizBillSrcId())) {
            debitEntries = entry.stream().filter(d -> d.getLong("applybillid") == suretyBean.getBizBillSrcId().longValue()).collect(Collectors.toList());
        }
        DynamicObject debitEntry;
        if (EmptyUtil.isNoEmpty(debitEntries)) {
            debitEntry = debitEntries.get(0);
        } else {
            debitEntry = entry.addNew();
            // 债务币别
            debitEntry.set("debtcurrency", suretyBean.getDebtCurrencyId());
            debitEntry.set("suretysource", suretyBean.getSuretySource());
            debitEntry.set("suretystatus", suretyBean.getBizStatus());
        }

        debitEntry.set("debttype", suretyBean.getSrcBillType());
        debitEntry.set("debtbillno", suretyBean.getSrcBillNo());
        debitEntry.set("bizno", suretyBean.getBizNo());
        debitEntry.set("debtbillid", suretyBean.getSrcBillId());
        debitEntry.set("counterparty", suretyBean.getDebtFinOrgId());
        debitEntry.set("debtstartdate", suretyBean.getDebtStartDate());
        debitEntry.set("debtenddate", suretyBean.getDebtEndDate());
        debitEntry.set("debtamt", suretyBean.getDebtAmount());
        debitEntry.set("suretyamount", suretyBean.getSuretyMoney());
        // With a credit limit, the audited credit-use bill matching the limit and the source bill
        // number supplies the credit currency and the real used amount. When none matches, both
        // stay empty.
        if (EmptyUtil.isNoEmpty(suretyBean.getCreditId())) {
            debitEntry.set("credit", suretyBean.getCreditId());
            QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            qFilter.and(new QFilter("creditlimit", "=", suretyBean.getCreditId())).and(new QFilter("sourcebillno", "=",suretyBean.getSrcBillNo()));
            DynamicObject creditUse = TmcDataServiceHelper.loadSingle("cfm_credituse", "currency,realamt", qFilter.toArray());
            if(EmptyUtil.isNoEmpty(creditUse)) {
                debitEntry.set("creditcurrency", creditUse.getDynamicObject("currency").getPkValue());
                debitEntry.set("creditamount", creditUse.getBigDecimal("realamt"));
            }
        }
    }

    /**
     * Each bean adds one entry_credit row holding the credit bill id and its source.
     */
    private static void newEntryCredit(SuretyBean suretyBean, DynamicObject suretyBill) {
        DynamicObjectCollection entry = suretyBill.getDynamicObjectCollection("entry_credit");
        DynamicObject row = entry.addNew();
        row.set("creditbillid", suretyBean.getSrcBillId());
        row.set("creditsource", suretyBean.getCreditSource());
    }

    /**
     * Uses the first bill only. It looks for still-saved deposits linked to the bill. When there
     * are none, it reloads the bill, creates a deposit from it and queries again, because
     * saveSurety returns nothing. Every disabled deposit found is then numbered, enabled and set
     * to SURETY_ING, and all are saved.
     */
    private void confirmDebitSurety(DynamicObject[] dataEntities, String formId) {
        DynamicObject srcBill = dataEntities[0];
        String debitType = getDebitType(formId, srcBill);
        Long bizId = srcBill.getLong("id");
        QFilter qFilter = new QFilter("entry.debtbillid", "=", bizId);
        qFilter.and("billstatus", "=", BillStatusEnum.SAVE.getValue());
        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill", "org,billno,billstatus,enable,bizstatus", new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(suretyBills)) {
            // Reloads the bill from the database so the bean is built from its stored values
            // rather than the passed object.
            DynamicObject bizBill = TmcDataServiceHelper.loadSingle(bizId, srcBill.getDataEntityType().getName());
            confirmDebitSuretyBill(bizBill, debitType);
            suretyBills = TmcDataServiceHelper.load("fbd_suretybill", "org,billno,billstatus,enable,bizstatus", new QFilter[]{qFilter});
        }

        for (DynamicObject suretyBill : suretyBills) {
            if (!suretyBill.getBoolean("enable")) {
                // The number is generated only here, at confirmation, using the deposit's org id;
                // the org must be set.
                suretyBill.set("billno", CodeRuleHelper.generateNumber("fbd_suretybill", suretyBill, suretyBill.getDynamicObject("org").getString("id"), ""));
                suretyBill.set("enable", true);
                suretyBill.set("bizstatus", SuretyBizStatusEnum.SURETY_ING.getValue());
            }
        }
        TmcDataServiceHelper.save(suretyBills);
    }

    /**
     * formId 为空时取源单的实体名作为债务单据类型
     *
     * @param formId
     * @param srcBill
     * @return
     */
    private static String getDebitType(String formId, DynamicObject srcBill) {
        // A blank formId falls back to the bill's entity name, so the debt type is never empty.
        return EmptyUtil.isEmpty(formId) ? srcBill.getDataEntityType().getName() : formId;
    }

    /**
     * Same flow as confirmDebitSurety, but deposits are found through entry_credit links and
     * created with confirmSuretyCreditBill.
     */
    private void confirmCreditSurety(DynamicObject[] dataEntities) {
        String entityName = dataEntities[0].getDataEntityType().getName();
        Long bizId = dataEntities[0].getLong("id");
        QFilter qFilter = new QFilter("entry_credit.creditbillid", "=", bizId);
        qFilter.and("billstatus", "=", BillStatusEnum.SAVE.getValue());
        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill", SURETY_PROP, new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(suretyBills)) {
            DynamicObject bizBill = TmcDataServiceHelper.loadSingle(bizId, entityName);
            confirmSuretyCreditBill(bizBill);
            suretyBills = TmcDataServiceHelper.load("fbd_suretybill", SURETY_PROP, new QFilter[]{qFilter});
        }

        for (DynamicObject suretyBill : suretyBills) {
            if (!suretyBill.getBoolean("enable")) {
                suretyBill.set("billno", CodeRuleHelper.generateNumber("fbd_suretybill", suretyBill, suretyBill.getDynamicObject("org").getString("id"), ""));
                suretyBill.set("enable", true);
                suretyBill.set("bizstatus", SuretyBizStatusEnum.SURETY_ING.getValue());
            }
        }
        TmcDataServiceHelper.save(suretyBills);
    }

    /**
     * 从数据库判断业务单据是否已关联保证金单据
     */
    private static boolean existSuretyFromDb(DynamicObject bizBill, boolean enable) {
        // Returns false for a null bill or missing id. For a credit limit, it looks for a deposit
        // with the given enable value and a LINKGEN entry_credit link. For other bills, it first
        // checks a direct debt link regardless of enable. Failing that, it follows the payable
        // draft's sourcebillid to a manual application's detail row and checks that application's
        // link with the enable value. Non-draft bills find no draft and return false.
        if (EmptyUtil.isEmpty(bizBill)) {
            return false;
        }
        Long bizBillId = bizBill.getLong("id");
        if (EmptyUtil.isEmpty(bizBillId)) {
            return false;
        }
        QFilter idFilter = new QFilter("enable", "=", enable);
        if (StringUtils.equals("cfm_creditlimit", bizBill.getDataEntityType().getName())) {
            idFilter.and("entry_credit.creditbillid", "=", bizBillId).and("entry_credit.creditsource", "=", SuretySourceEnum.LINKGEN.getValue());
            return TmcDataServiceHelper.exists("fbd_suretybill", idFilter.toArray());
        }
        else {
            idFilter = new QFilter("entry.debtbillid", "=", bizBillId);
            boolean hasExists = TmcDataServiceHelper.exists("fbd_suretybill", idFilter.toArray());
            if (!hasExists) { // 未直接关联时，通过应付票据的来源申请单再判断
                idFilter = new QFilter("id", "=", bizBillId);
                DynamicObject payableBill = QueryServiceHelper.queryOne("cdm_payablebill", "sourcebillid", new QFilter[]{idFilter});
                if (EmptyUtil.isEmpty(payableBill)) {
                    return false;
                }
                Long entryId = payableBill.getLong("sourcebillid");
                idFilter = new QFilter("entryentity.id", "=", entryId);
                DynamicObject payableBillApply = QueryServiceHelper.queryOne("cdm_payablebill_ap_manual", "id", new QFilter[]{idFilter});
                if (EmptyUtil.isEmpty(payableBillApply)) {
                    return false;
                }
                idFilter = new QFilter("entry.debtbillid", "=", payableBillApply.getLong("id"));
                idFilter.and("enable", "=", enable);
                hasExists = TmcDataServiceHelper.exists("fbd_suretybill", idFilter.toArray());
            }
            return hasExists;
        }
    }

}
