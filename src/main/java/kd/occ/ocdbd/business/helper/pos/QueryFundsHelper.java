/*
 * Computes the amounts used on store payment and receipt bills for one store, pay type and date.
 * The query methods read bills through QueryServiceHelper: the latest balance up to a date from
 * payment or receipt entries, non-business funds, the day's receipts across sale, final and return
 * orders, and the net of adjustment bills. Two methods only do arithmetic on a payment entry row
 * already loaded, and showBankAccount adds deposit rows from the store's bank account setup.
 * getSystemParamValue returns the payment date setting that queryCurrentDayPayAmount uses to
 * choose its date filter.
 */
package kd.occ.ocdbd.business.helper.pos;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.pos.PosUnit;
import kd.sdk.annotation.SdkDeprecated;

public class QueryFundsHelper {

    /**
     * @description 查询昨日余额（取截至付款日期最近一笔缴款单的今日余额）
     */
    public static BigDecimal queryBeforeRetainAmount(long payStoreId, Date paymentDate, long payTypeId){

        BigDecimal beforeRemainAmt;
        QFilter qFilter = new QFilter("paystore", "=", payStoreId);
        qFilter.and("paymententry.paytype", "=", payTypeId);
        qFilter.and("paymententry.paymentdate", "<=", paymentDate);
        // Rows are sorted by payment date descending and the <= condition includes entries on the
        // payment date itself, so the first row is the latest entry up to that day.
        DynamicObjectCollection beforeRemainAmts = QueryServiceHelper.query("ocpos_payment",
                "paymententry.todaybalapayamt, paymententry.paymentdate",
                qFilter.toArray(), "paymententry.paymentdate desc");
        // No payment entry up to the date means a balance of zero.
        if (!CollectionUtils.isEmpty(beforeRemainAmts)){
            beforeRemainAmt = beforeRemainAmts.get(0).getBigDecimal("paymententry.todaybalapayamt");
        }
        else
            beforeRemainAmt = BigDecimal.ZERO;
        return beforeRemainAmt;
    }

    /**
     * @description 查询昨日余额（根据入款单）
     */
    public static BigDecimal queryPastReceiptAmount(long payStoreId, long payTypeId, Date paymentDate){
        BigDecimal pastReceiptAmount;
        QFilter qFilter = new QFilter("receiptentry.store", "=", payStoreId);
        qFilter.and("receiptentry.paytype", "=", payTypeId);
        qFilter.and("receiptentry.receiptdate", "<=", paymentDate);
        // Same rule as queryBeforeRetainAmount but on receipt entries: the latest receipt up to
        // the date, or zero when there is none.
        DynamicObjectCollection receiptentry = QueryServiceHelper.query("ocpos_receipt",
                "receiptentry.todaybalanceamount, receiptentry.receiptdate", qFilter.toArray(), "receiptentry.receiptdate desc");
        if (!CollectionUtils.isEmpty(receiptentry))
            pastReceiptAmount = receiptentry.get(0).getBigDecimal("receiptentry.todaybalanceamount");
        else
            pastReceiptAmount = BigDecimal.ZERO;
        return pastReceiptAmount;
    }

    /**
     * @description 查询非营业资金
     */
    public static BigDecimal queryNoBusinessAmount(long payStoreId, Date paymentDate, long payTypeId){
        BigDecimal noBusinessAmount = BigDecimal.ZERO;
        QFilter qFilter = new QFilter("branch", "=", payStoreId);
        // Only entries with exactly this pay date count, not a date range.
        qFilter.and(new QFilter("nobusinessentry.paydate", "=", paymentDate));
        qFilter.and(new QFilter("nobusinessentry.paytype", "=", payTypeId));
        qFilter.and(new QFilter("billstatus", "=", "C"));
        DynamicObjectCollection noBusinessBills = QueryServiceHelper.query("ocpos_nobusiness",
                "nobusinessentry.payamount, " +
                        "nobusinessentry.paycurrency", qFilter.toArray());
        // Amounts of all matching entries are summed; an empty result returns zero.
        if (!CollectionUtils.isEmpty(noBusinessBills)){
            for (DynamicObject noBusinessBill : noBusinessBills) {
                BigDecimal tempAmount = DynamicObjectUtils.getBigDecimal(noBusinessBill,
                        "nobusinessentry.payamount");
                noBusinessAmount = noBusinessAmount.add(tempAmount);
            }
        }
        return noBusinessAmount;
    }

    /**
     * @description 查询当日指定支付方式的收款金额
     */
    public static BigDecimal queryCurrentDayPayAmount(long storeId, long payTypeId, Date paymentDate){
        DynamicObject store = QueryServiceHelper.queryOne("ocdbd_channel", "saleorg",
                new QFilter[]{new QFilter("id", "=", storeId)});
        // The store id is expected to resolve to a channel record, since its saleorg is read
        // directly to look up the setting.
        String systemParamValue = getSystemParamValue(store.getLong("saleorg"), storeId);
        BigDecimal resultAmount = BigDecimal.ZERO;
        QFilter filter = new QFilter("salebranchid", "=", storeId);
        filter.and("billstatus", "=", "C");
        filter.and("salestatus", "=", "S");
        // Setting "B" filters on the business date; any other value, including null when no
        // setting exists, filters on payment time from paymentDate through the day returned by
        // PosUnit.getDayAfter.
        if ("B".equals(systemParamValue)){
            filter.and("bizdate", "=", paymentDate );
        } else {
            filter.and("finentity.paytime", ">=", paymentDate);
            filter.and("finentity.paytime", "<=", PosUnit.getDayAfter(paymentDate));
        }
        // The same filter array is reused for the sale, final and return order queries so all
        // three cover the same store, statuses and dates.
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection dataSetPos = QueryServiceHelper.query("ocpos_saleorder",
                "finentity.settleamount, " +
                        "basebilltype, " +
                        "finentity.paywaytypeid.id," +
                        "finentity.notsettleamount",
                filters);
        // A finance entry row counts only when its pay way type matches; settle amounts from
        // return orders are added as stored, with no sign change here.
        for (DynamicObject datapos:dataSetPos) {

            long paytypeid = datapos.getLong("finentity.paywaytypeid.id");
            if (paytypeid == payTypeId) {
                BigDecimal settleamount = datapos.getBigDecimal("finentity.settleamount");
                resultAmount = resultAmount.add(settleamount);
            }
        }
        DynamicObjectCollection dataSetFinal = QueryServiceHelper.query("ocpos_saleorder_final",
                "finentity.settleamount,basebilltype, finentity.paywaytypeid.id",filters);
        for (DynamicObject datafinal:dataSetFinal) {

            long paytypeid = datafinal.getLong("finentity.paywaytypeid.id");
            if (paytypeid == payTypeId) {
                BigDecimal receivableamount = datafinal.getBigDecimal("finentity.settleamount");
                resultAmount = resultAmount.add(receivableamount);
            }
        }
        DynamicObjectCollection dataSetReturn = QueryServiceHelper.query("ocpos_saleorder_return",
                "finentity.settleamount,basebilltype, finentity.paywaytypeid.id",filters);
        for (DynamicObject dataReturn:dataSetReturn) {
            long paytypeid = dataReturn.getLong("finentity.paywaytypeid.id");
            if (paytypeid == payTypeId) {
                BigDecimal settleamount = dataReturn.getBigDecimal("finentity.settleamount");
                resultAmount = resultAmount.add(settleamount);
            }
        }
        // For this one pay type id only, the total is reduced by the receivable amounts of final
        // orders with the given base bill type. The condition is added to the shared filter after
        // the three queries above have run, so it narrows only this last query.
        if (payTypeId ==  960800837901388800L){
            filter.and("basebilltype", "=", 1041369866768349184L);
            DynamicObjectCollection credit = QueryServiceHelper.query("ocpos_saleorder_final", "receivableamount", filter.toArray());
            BigDecimal receivableamount = credit.stream().map(a -> a.getBigDecimal("receivableamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            resultAmount = resultAmount.subtract(receivableamount);
        }
        return resultAmount;
    }

    /**
     * @description 今日余额：本日收款 + 本日未付 + 昨日余额 - 本日营业资金 - 本日非营业资金 - 昨日余额资金 - 退客户资金 + 客户挂帐主档的客户款项结转
     */
    @SdkDeprecated
    public static BigDecimal queryTodayBalancePayAmount(DynamicObject paymentEntry){
        BigDecimal todayBalapayamt = BigDecimal.ZERO;
        // Example: same-day pay 500, same-day unpaid 100, previous balance 200, business funds
        // 300, non-business funds 50, previous balance funds 200, refunds 0 and carried-over
        // customer amount 10 give 500+100+200-300-50-200-0+10 = 260.
        todayBalapayamt = todayBalapayamt.add(paymentEntry.getBigDecimal("samedaypayamt"))
                .add(paymentEntry.getBigDecimal("samedaynopayamt"))
                .add(paymentEntry.getBigDecimal("beforebalapayamt"))
                .subtract(paymentEntry.getBigDecimal("curbizfundamt"))
                .subtract(paymentEntry.getBigDecimal("curbiznofundamt"))
                .subtract(paymentEntry.getBigDecimal("beforebalafundamt"))
                .subtract(paymentEntry.getBigDecimal("refundcustomeramt"))
                .add(paymentEntry.getBigDecimal("guestabjamt"));

        return todayBalapayamt;
    }

    /**
     * @description 计算差异变更时的分录中对应的差异款
     */
    public static BigDecimal queryDifferencePayment(DynamicObject paymentEntry){
        BigDecimal diffpatmentamt = BigDecimal.ZERO;
        // The difference is the day's receipts, paid and unpaid, less the day's business and
        // non-business funds; for 500, 100, 300 and 50 that is 250.
        diffpatmentamt = diffpatmentamt.add(paymentEntry.getBigDecimal("samedaypayamt"))
                .add(paymentEntry.getBigDecimal("samedaynopayamt"))
                .subtract(paymentEntry.getBigDecimal("curbizfundamt"))
                .subtract(paymentEntry.getBigDecimal("curbiznofundamt"));
        return diffpatmentamt;
    }

    /**
     * @description 获取收款方账号
     */
    public static void showBankAccount(DynamicObject paymentInfo, long storeId, long paywayTypeId){
        // Nothing is added for a missing payment object or a zero store id.
        if (paymentInfo == null || storeId == 0)
            return;

        QFilter qFilter = new QFilter("store", "=", storeId);
        DynamicObject bankAccount = BusinessDataServiceHelper.loadSingle("ocdbd_bankaccountcfg",
                "bankentry, " +
                        "bankentry.bank, " +
                        "bankentry.fundorg," +
                        "bankentry.isdefault",
                qFilter.toArray());
        // When the store has no bank account setup the deposit entry is left unchanged.
        if (bankAccount != null){
            DynamicObjectCollection bankEntry = DynamicObjectUtils.getDynamicObjectCollection(bankAccount, "bankentry");
            DynamicObjectCollection depositEnery = paymentInfo.getDynamicObjectCollection("depositenery");
            // Each bank row flagged as default adds its own deposit row, so several default rows
            // give several deposit rows and none gives none.
            for (DynamicObject bankInfo : bankEntry) {
                boolean isDefault = bankInfo.getBoolean("isdefault");
                if (isDefault) {
                    DynamicObject bank = DynamicObjectUtils.getDynamicObject(bankInfo, "bank");
                    DynamicObject depositInfo = depositEnery.addNew();
                    depositInfo.set("deposittype", paywayTypeId);
                    depositInfo.set("bankaccountid", bank);
                }
            }
        }
    }

    /**
     * Returns the net adjustment for the store, pay type and date: the amount of entries whose in
     * pay type matches minus the amount of entries whose out pay type matches, both from
     * adjustment bills with status C.
     */
    public static BigDecimal getAdjustAmount(long payStoreId, long payTypeId, Date receiptDate){
        QFilter outFilter = getOutPayFilter(payStoreId, payTypeId, receiptDate);
        QFilter inFilter = getInPayFilter(payStoreId, payTypeId, receiptDate);

        DynamicObjectCollection outPay = QueryServiceHelper.query("ocpos_adjustment",
                "adjustentry.store," +
                        "adjustentry.outamount", outFilter.toArray());
        DynamicObjectCollection inPay = QueryServiceHelper.query("ocpos_adjustment",
                "adjustentry.store," +
                        "adjustentry.outamount", inFilter.toArray());
        // Rows are kept only when their entry store matches, and both sums start from zero.
        // Example: out rows 30 and 20 and an in row 70 give 70 - 50 = 20.
        BigDecimal outSum  = outPay.stream().filter(a -> a.getLong("adjustentry.store") == payStoreId)
                .map(b -> b.getBigDecimal("adjustentry.outamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal inSum = inPay.stream().filter(a -> a.getLong("adjustentry.store") == payStoreId )
                .map(b -> b.getBigDecimal("adjustentry.outamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        return inSum.add(outSum.negate());
    }

    /**
     * The out and in filters differ only in the pay type field matched, outpaytype here and
     * inpaytype in getInPayFilter.
     */
    private static QFilter getOutPayFilter(long payStoreId, long payTypeId, Date receiptDate){
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and(new QFilter("adjustentry.store", "=", payStoreId));
        filter.and(new QFilter("adjustentry.adjustdate", "=", receiptDate));
        filter.and(new QFilter("adjustentry.outpaytype", "=", payTypeId));
        return filter;
    }

    private static QFilter getInPayFilter(long payStoreId, long payTypeId, Date receiptDate){
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and(new QFilter("adjustentry.store", "=", payStoreId));
        filter.and(new QFilter("adjustentry.adjustdate", "=", receiptDate));
        filter.and(new QFilter("adjustentry.inpaytype", "=", payTypeId));
        return filter;
    }

    /**
     * @description 获取系统参数值内容
     */
    @SdkDeprecated
    public static String getSystemParamValue(long orgId, long branchId){
        QFilter filter = new QFilter("org", "=", orgId);
        // Rows for branch 0 and for the given branch are both loaded, at most two, sorted by
        // branch ascending.
        filter.and("branch", "in", new Long[]{0L, branchId});
        String selectFields = StringUtils.join(",", new Object[]{"branch", "paymentdatetype"});
        DynamicObject[] sysParams = BusinessDataServiceHelper.load(
                "ocpos_store_sysparam", selectFields, filter.toArray(), "branch" , 2);
        // With one row its value is returned; with two, the second row, the one with the larger
        // branch value, so a positive branchId's own row wins over the branch 0 row. No rows
        // returns null.
        if (sysParams != null && sysParams.length > 0){
            int len = sysParams.length;
            if (len == 1){
                return DynamicObjectUtils.getString(sysParams[0], "paymentdatetype");
            } else {
                return DynamicObjectUtils.getString(sysParams[1], "paymentdatetype");
            }
        }
        return null;
    }

}
