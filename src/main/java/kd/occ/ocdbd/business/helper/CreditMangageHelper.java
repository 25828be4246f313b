/*
 * Keeps credit account records (ocdbd_credit_accountinfo) in step with the bills that change them.
 * It creates accounts from a credit file's entries and raises or lowers temporary, total and
 * available amounts from temporary-credit applications. It charges and restores used credit when
 * sales are paid on credit or returned, and runs batch jobs that recount overdue figures and
 * expire temporary credit. Methods are static and share only the logger; each one loads its own
 * records, changes them in memory and saves them through SaveServiceHelper. The two payment
 * methods save the account and write a flow through CreditActionFlowHelper inside one required
 * transaction, rolling back when no flow id comes back. The batch jobs mark what they processed
 * (iscreditcheck on sale-order finance entries, rowclosestatus "B" on application rows) so the
 * next run skips it.
 */
package kd.occ.ocdbd.business.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.CreditFlowTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.UserUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CreditMangageHelper {
  private static final Log logger = LogFactory.getLog(CreditMangageHelper.class);

  /**
   * Builds one new account per entry of the file's "creditentity" collection and saves them all in
   * a single batch call; an empty collection saves an empty array.
   */
  public static void insertCreditAccount(long creditfileid) {
    DynamicObject creditFile = BusinessDataServiceHelper.loadSingle(creditfileid, "ocdbd_credit_file");
    DynamicObjectCollection creditFileDetails =
        creditFile.getDynamicObjectCollection("creditentity");
    List<DynamicObject> creditAccounts = new ArrayList<DynamicObject>(creditFileDetails.size());
    for (DynamicObject creditFileDetail : creditFileDetails) {
      DynamicObject creditAccount =
          BusinessDataServiceHelper.newDynamicObject("ocdbd_credit_accountinfo");
      creditAccount.set("creditfile", creditFile);

      // credittarget is read from the file header, so every entry of one file takes the same
      // branch-or-user path.
      String credittarget = creditFile.getString("credittarget");
      if ("A".equals(credittarget)) {
        // With target "A" each entry must carry a branch, because a null branchid throws
        // NullPointerException on the next line.
        DynamicObject branch = creditFileDetail.getDynamicObject("branchid");
        creditAccount.set("number", branch.get("number"));
        creditAccount.set("name", branch.get("name"));
        creditAccount.set("branch", branch);
        creditAccount.set("currencyid", branch.get("currency"));
        creditAccount.set("settleorgid", branch.get("saleorg"));
      } else {
        creditAccount.set("userid", creditFileDetail.getDynamicObject("userid"));
      }

      BigDecimal creditamt = creditFileDetail.getBigDecimal("creditamount");
      creditAccount.set("creditamt", creditamt);
      creditAccount.set("singlelimitamount", creditFileDetail.get("singlelimitamount"));

      creditAccount.set("overdueamount", creditFileDetail.get("overdueamount"));
      creditAccount.set("overduedays", creditFileDetail.get("overduedays"));

      // A new account starts with nothing used, so total and available both equal the granted
      // amount: creditamount 5000 gives credittotal 5000, usedamount 0, limitbalance 5000.
      creditAccount.set("credittotal", creditFileDetail.get("creditamount"));
      creditAccount.set("usedamount", BigDecimal.ZERO);
      creditAccount.set("limitbalance", creditFileDetail.get("creditamount"));

      creditAccount.set("pclimitdays", creditFileDetail.get("pclimitdays"));
      creditAccount.set("eclimitdays", creditFileDetail.get("eclimitdays"));

      // New accounts are created with status "C" and enable "1", the same pair that
      // getCreditAccountInfo and updateCreditActByReCreditPay require before they use an account.
      creditAccount.set("status", "C");
      creditAccount.set("enable", "1");
      creditAccount.set("creator", UserUtil.getUserID());
      creditAccount.set("createtime", TimeServiceHelper.now());

      creditAccount.set("creditruleid", creditFileDetail.get("creditruleid"));
      creditAccounts.add(creditAccount);
    }
    SaveServiceHelper.save(creditAccounts.toArray(new DynamicObject[0]));
  }

  /**
   * Raises each account named in the application's rows by that row's amount. The query returns
   * one flattened row per entryentity line, so two rows for the same account add up.
   */
  public static void updateCreditActByApplyBill(long creditapplyid) {
    // 根据创建临时额度申请单找到关联的信用档案
    QFilter qFilter = new QFilter("id", "=", creditapplyid);
    DynamicObjectCollection creditapplys = QueryServiceHelper.query("ocdbd_credittmpapply",
        getTmpSelectFields(), qFilter.toArray());

    // 根据申请单中分录的信用账户，找到对应的档案
    List<Long> accountids = creditapplys.stream().map(s -> s.getLong("entryentity.creditaccountid"))
        .collect(Collectors.toList());
    // Duplicate ids in the list are harmless, since the "in" filter loads each account only once.
    QFilter afilter = new QFilter("id", "in", accountids);
    DynamicObject[] acts = BusinessDataServiceHelper.load("ocdbd_credit_accountinfo",
        getActSelectFields(), afilter.toArray());

    // 根据申请单上的临时额度，更新档案的额度金额
    for (DynamicObject item : acts) {
      // A key match needs equals between the primary key object and a boxed Long, so rows match
      // only when the key is held as a Long. Example: credittmp 0, credittotal 5000, limitbalance
      // 3000 and a row of 1000 give 1000, 6000 and 4000.
      creditapplys
          .stream().filter(d -> item.getPkValue()
              .equals(d.getLong("entryentity.creditaccountid")))
      .forEach(x -> {
        // 记录临时额度和累计额度
        item.set("credittmp", item.getBigDecimal("credittmp")
            .add(x.getBigDecimal("entryentity.creditamount")));
        item.set("credittotal", item.getBigDecimal("credittotal")
            .add(x.getBigDecimal("entryentity.creditamount")));
        item.set("limitbalance", item.getBigDecimal("limitbalance")
            .add(x.getBigDecimal("entryentity.creditamount")));
      });
    }
    // All loaded accounts are saved in one call; each of them came from a row's account id.
    SaveServiceHelper.update(acts);
  }

  /**
   * @param creditAccountid
   * @param settlementAmount 本次收款金额
   * @param salesOrderid 零售单id
   * @description 根据创建销售单，检查信用额度后，更新信用额度
   */
  public static Map<String, Object> updateCreditActByCreditPay(long creditAccountid,
      BigDecimal settlementAmount, Long salesOrderid) {
    // Adds the payment to usedamount and takes it from limitbalance, then records a type "4" flow.
    // For example, used 2000, balance 3000 and payment 500 become 2500 and 2500. The map holds
    // success true plus creditActionFlowid, or success false after a rollback.
    logger.info("进入信用额度更新方法，开始执行。");
    Map<String, Object> map = new HashMap<>();
    DynamicObject creditAccount = BusinessDataServiceHelper.loadSingle(creditAccountid,
        "ocdbd_credit_accountinfo");
    // settlementAmount must not be null, because it is read here before any other use; intValue
    // truncates decimals in this log line only.
    logger.info("本次收款金额:" + settlementAmount.intValue() + " 零售单id:" + salesOrderid + "额度余额大于支付额度,开始生成流水。");
    // 生成额度操作流水,返回:"操作流水Id"
    TXHandle h1 = TX.required("ocdbd_credit_accountinfo");
    try {
      // 已使用额度=已使用额度+支付额度
      creditAccount.set("usedamount", creditAccount.getBigDecimal("usedamount").add(settlementAmount));
      creditAccount.set("limitbalance", creditAccount.getBigDecimal("limitbalance").subtract(settlementAmount));
      // The account is saved before the flow is written, so the rollback on a null flow id is what
      // undoes the saved balance.
      SaveServiceHelper.update(creditAccount);
      Long creditActionFlowid =
          CreditActionFlowHelper.setCreditAccountFlow(creditAccountid, salesOrderid,
              settlementAmount, "4");
      logger.info("本次收款金额:" + settlementAmount.intValue() + " 零售单id:" + salesOrderid + "流水id:"
          + creditActionFlowid);
      if (creditActionFlowid != null) {
        map.put("success", true);
        map.put("creditActionFlowid", creditActionFlowid);
      } else {
        h1.markRollback();
        map.put("success", false);
      }
    } catch (Throwable e) {
      // Any exception or error marks the rollback and is rethrown unchanged to the caller.
      h1.markRollback();
      throw e;
    } finally {
      h1.close();
    }
    return map;
  }

  /**
   * @param creditAccountid
   * @param settlementAmount 退货单金额
   * @param salesOrderId 退货单id
   * @param flowType 流水类型
   * @description 根据创建销售退货单，检查信用额度后，更新信用额度
   */
  public static Map<String, Object> updateCreditActByReCreditPay(long creditAccountid,
      BigDecimal settlementAmount, Long salesOrderId, String flowType) {
    // Reverses a credit charge. Flow "5" and flow "6" each find the original sale order and can
    // load finance entries; any other flowType leaves salesOrder null and returns success false
    // without touching the account.
    Map<String, Object> map = new HashMap<>();

    // 信用档案账户
    DynamicObject creditAccount = BusinessDataServiceHelper.loadSingle(creditAccountid,
        "ocdbd_credit_accountinfo");
    // 原始零售单
    DynamicObject salesOrder = null;
    // 零售单财务信息分录id
    Set<Long> finentityIdSet = new HashSet<>(0);
    // Switching on a null flowType throws NullPointerException.
    switch (flowType) {
      case "5":
        // 零售单
        salesOrder = BusinessDataServiceHelper.loadSingle(salesOrderId, "ocpos_saleorder");
        String billNo = DynamicObjectUtils.getString(salesOrder, "billno"); // 单据编码

        // 找原始销售单
        QFilter qFilter = new QFilter("arentryentity.arsrcbillno", "=", billNo);
        DynamicObject finalSaleOrder = QueryServiceHelper.queryOne("ocpos_saleorder_final", "id",
            qFilter.toArray());

        // With no final sale order the set stays empty, but salesOrder is already loaded, so the
        // reversal still goes ahead.
        if (finalSaleOrder != null) {
          // 最终销售单id
          long finalSaleOrderId = DynamicObjectUtils.getPkValue(finalSaleOrder);
          // 找到最终销售单 收款计划来源单据编号
          qFilter = new QFilter("id", "=", finalSaleOrderId);
          // The query is flattened over arentryentity, giving one row per receivable entry and so
          // every source bill number of the final order.
          DynamicObjectCollection finalSaleOrderColl = QueryServiceHelper.query(
              "ocpos_saleorder_final", "arentryentity.arsrcbillno as arsrcbillno", qFilter.toArray());

          if (finalSaleOrderColl != null && finalSaleOrderColl.size() > 0) {
            // 收款计划来源单编号
            Object[] arSrcBillNos = finalSaleOrderColl.stream()
                .map(x -> DynamicObjectUtils.getString(x, "arsrcbillno")).toArray();

            // 根据单号找对应零售单
            qFilter = new QFilter("billno", "in", arSrcBillNos);
            // Only source orders with unsettled amount above zero contribute entry ids; because
            // the filter is on the entry, only those entries' ids are returned.
            qFilter.and("finentity.notsettleamount", ">", BigDecimal.ZERO); // 待结算>0
            DynamicObjectCollection saleOrderColl = QueryServiceHelper.query("ocpos_saleorder",
                "finentity.id as finentityId", qFilter.toArray());

            if (saleOrderColl != null && saleOrderColl.size() > 0) {
              // 最终销售单财务信息待结算>0分录id
              finentityIdSet.addAll(saleOrderColl.stream()
                  .map(x -> DynamicObjectUtils.getLong(x, "finentityId")).collect(Collectors.toList()));
            }
          }
        }
        break;
      case "6":
        DynamicObject returnOrder = null;
        // The same id is checked first as a return order and then as a sale change, because either
        // bill can call this path.
        if (QueryServiceHelper.exists("ocpos_saleorder_return", salesOrderId)) {
          returnOrder = BusinessDataServiceHelper.loadSingle(salesOrderId, "ocpos_saleorder_return");
        } else {
          // 销售换货单
          if (QueryServiceHelper.exists("ocpos_salechange", salesOrderId)) {
            returnOrder = BusinessDataServiceHelper.loadSingle(salesOrderId, "ocpos_salechange");
            // Reassigning flowType changes the flow type that is later written for this reversal.
            flowType = "7";
          } else {
            // When the id is neither kind of bill, the method returns before the account is
            // changed.
            map.put("success", false);
            return map;
          }
        }
        // Both bill kinds carry sourcebillid, which points at the sale order whose finance entries
        // are reviewed below.
        long sourceBillId = returnOrder.getLong("sourcebillid");
        salesOrder = BusinessDataServiceHelper.loadSingle(sourceBillId, "ocpos_saleorder");
        break;
    }
    if (salesOrder == null) {
      map.put("success", false);
      return map;
    }
    // Uses absolute values, so a negative return amount counts as positive. With used 800 and
    // amount -300, used becomes 500 and balance rises by 300. With used 200 the reversal fails.
    int flag = creditAccount.getBigDecimal("usedamount").compareTo(settlementAmount.abs());
    // The account must also have status "C" and enable "1"; otherwise the else branch returns
    // success false.
    if (flag >= 0 && "C".equals(creditAccount.getString("status"))
        && "1".equals(creditAccount.getString("enable"))) {
      TXHandle h1 = TX.required("ocdbd_credit_accountinfo");
      try {
        // 已使用额度=已使用额度-还款额度
        creditAccount.set("usedamount",
            creditAccount.getBigDecimal("usedamount").subtract(settlementAmount.abs()));
        creditAccount.set("limitbalance",
            creditAccount.getBigDecimal("limitbalance").add(settlementAmount.abs()));
        // updateOverdueData is called once for each finance entry that has a receivable date, each
        // time with the same settlement amount.
        DynamicObjectCollection finentity = salesOrder.getDynamicObjectCollection("finentity");
        for (DynamicObject dyo : finentity) {
          if (DynamicObjectUtils.get(dyo, "receivabledate") != null) { // 应收日期有值
            updateOverdueData(creditAccountid, dyo, creditAccount, settlementAmount,finentityIdSet);
          }
        }
        // The save comes after the overdue updates, so one update carries the balance and the
        // overdue fields together.
        SaveServiceHelper.update(creditAccount);

        Long creditActionFlowid = null;

        // A flow is written only when flowType equals one of these three enum values; any other
        // value leaves the id null, which rolls back everything above.
        if (flowType.equals(CreditFlowTypeEnum.CREDIT_RETAIL_COLLECTION.getValue())
            || flowType.equals(CreditFlowTypeEnum.CREDIT_RETAIL_REJECT.getValue())
            || flowType.equals(CreditFlowTypeEnum.CREDIT_RETAIL_SWAP.getValue())) {
          creditActionFlowid = CreditActionFlowHelper.setCreditAccountFlow(creditAccountid,
              salesOrderId, settlementAmount.abs(), flowType);
        }
        if (creditActionFlowid != null) {
          map.put("success", true);
          map.put("creditActionFlowid", creditActionFlowid);
        } else {
          h1.markRollback();
          map.put("success", false);
        }
      } catch (Throwable e) {
        h1.markRollback();
        throw e;
      } finally {
        h1.close();
      }
    } else {
      map.put("success", false);
      logger.info("已使用额度小于还款额度,还款失败");
    }
    return map;
  }

  /**
   * Mirror of updateCreditActByApplyBill: each row's amount is taken from the three amounts with
   * no floor at zero. Example: 1000, 6000 and 4000 less a row of 1000 become 0, 5000 and 3000.
   */
  public static void closeCreditActByApplyBill(long creditapplyid) {
    // 根据创建临时额度申请单找到关联的信用档案
    QFilter qFilter = new QFilter("id", "=", creditapplyid);
    DynamicObjectCollection creditapplys = QueryServiceHelper.query("ocdbd_credittmpapply",
        getTmpSelectFields(), qFilter.toArray());

    // 根据申请单中分录的信用账户，找到对应的档案
    List<Long> accountids = creditapplys.stream().map(s -> s.getLong("entryentity.creditaccountid"))
        .collect(Collectors.toList());
    QFilter afilter = new QFilter("id", "in", accountids);
    DynamicObject[] acts = BusinessDataServiceHelper.load("ocdbd_credit_accountinfo",
        getActSelectFields(), afilter.toArray());

    // 根据申请单上的临时额度，更新档案的额度金额
    for (DynamicObject item : acts) {
      creditapplys
          .stream().filter(d -> item.getPkValue()
              .equals(d.getLong("entryentity.creditaccountid")))
      .forEach(x -> {
        // 减少临时额度、可用额度、累计额度
        item.set("credittmp", item.getBigDecimal("credittmp")
            .subtract(x.getBigDecimal("entryentity.creditamount")));
        item.set("credittotal", item.getBigDecimal("credittotal")
            .subtract(x.getBigDecimal("entryentity.creditamount")));
        item.set("limitbalance", item.getBigDecimal("limitbalance")
            .subtract(x.getBigDecimal("entryentity.creditamount")));
      });
    }
    SaveServiceHelper.update(acts);
  }

  /**
   * Returns the names of accounts for which some row of the application asks for more than the
   * account's credittotal, or null when there are none.
   */
  public static List<String> getTmpamtLessthenActamy(long creditapplyid) {
    // 根据创建临时额度申请单找到关联的信用档案
    QFilter qFilter = new QFilter("id", "=", creditapplyid);
    DynamicObjectCollection creditapplys = QueryServiceHelper.query("ocdbd_credittmpapply",
        getTmpSelectFields(), qFilter.toArray());

    // 根据申请单中分录的信用账户，找到对应的档案
    List<Long> accountids = creditapplys.stream().map(s -> s.getLong("entryentity.creditaccountid"))
        .collect(Collectors.toList());
    QFilter afilter = new QFilter("id", "in", accountids);
    DynamicObject[] acts = BusinessDataServiceHelper.load("ocdbd_credit_accountinfo",
        getActSelectFields(), afilter.toArray());
    List<Long> errorActIds = new ArrayList<>();
    // 找出申请的临时额度大于累计额度的信用账户
    for (DynamicObject item : acts) {
      // A strict greater-than comparison is used: a row of 7000 against credittotal 6000 is
      // listed, while a row equal to credittotal is not.
      creditapplys
          .stream().filter(d -> item.getPkValue()
              .equals(d.getLong("entryentity.creditaccountid")))
          .filter(x -> x.getBigDecimal("entryentity.creditamount")
              .compareTo(item.getBigDecimal("credittotal")) > 0)
          .forEach(a -> {
            // An account can be added once per offending row, but the later "in" load returns each
            // account once, so names do not repeat.
            errorActIds.add(a.getLong("entryentity.creditaccountid"));
          });
    }
    QFilter filter = new QFilter("id", "in", errorActIds);
    DynamicObject[] errorActs = BusinessDataServiceHelper.load("ocdbd_credit_accountinfo",
        "name", filter.toArray());
    // The load above runs even when no id was collected; callers get null, not an empty list, and
    // must check for it.
    if (errorActIds.size() > 0) {
      return Arrays.stream(errorActs).map(s -> s.getString("name")).collect(Collectors.toList());
    }
    return null;
  }

  /**
   * @Fun 获取门店的信用档案
   * @param salebranchid
   */
  public static DynamicObject getCreditAccountInfo(long salebranchid) {
    // Only accounts with status "C" and enable "1" for this branch count.
    QFilter qFilter = new QFilter("status", "=", "C");// 状态
    qFilter.and("enable", "=", "1");// 启用
    qFilter.and(new QFilter("branch", "=", salebranchid)); // 过滤分支机构
    boolean exists = QueryServiceHelper.exists("ocdbd_credit_accountinfo", qFilter.toArray());
    if (exists) {
      // queryOne is used only to get the id, which loadSingle then turns into a full object with
      // every field; when several accounts match, the choice among them is left to queryOne.
      DynamicObject creditAccount = QueryServiceHelper.queryOne("ocdbd_credit_accountinfo",
          getActSelectFields(), qFilter.toArray());
      return BusinessDataServiceHelper.loadSingle(creditAccount.getLong("id"),
          "ocdbd_credit_accountinfo");
    }
    return null;
  }

  /**
   * @Fun 信用档案中逾期金额统计
   */
  public static void updateOverdueamount() {
    // filter1 零售单财务信息中过滤逾期未核销数据
    QFilter filter = new QFilter("finentity.receivabledate", "<", getFormatDate());// 应收日期小于今天
    // Together with the date condition, selects finance entries due before today's date with
    // setllementid 15, unsettled amount above zero and a branch that has credit enabled.
    filter.and("finentity.setllementid", "=", 15);
    filter.and("finentity.notsettleamount", ">", BigDecimal.ZERO);
    // 只统计启用信用的门店
    filter.and("salebranchid.isenablecredit", "=", Boolean.TRUE);
    // Returns one row per matching finance entry, so a sale order with two overdue entries appears
    // twice and counts twice.
    DynamicObjectCollection saleorders =
        QueryServiceHelper.query("ocpos_saleorder", getSaleOrderCheckFeilds(), filter.toArray());
    // With nothing overdue the method returns early, and the accounts keep their previous overdue
    // values.
    if (CollectionUtils.isEmpty(saleorders)) {
      return;
    }
    // 这里需要更新一下零售单是否检查过信用额度
    List<Long> posids =
        saleorders.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
    List<Long> creditactids =
        saleorders.stream().map(s -> s.getLong("finentity.creditaccountid")).distinct()
            .collect(Collectors.toList());
    // filter2 根据零售单查询信用档案
    QFilter actfilter = new QFilter("id", "in", creditactids);
    // Per account, overdueamount is the sum of unsettled amounts and overduetimes is the number of
    // entries. overduedays is the whole number of days (86400000 ms each) from the earliest
    // receivable date to today; an earliest due date ten days back gives 10.
    DynamicObject[] creditacts = BusinessDataServiceHelper.load("ocdbd_credit_accountinfo", String
        .join(",", "id", "overdueamount", "overduedays", "overduetimes", "sumoverdueamount", "sumoverduetimes"),
        actfilter.toArray());
    // Entry ids collected here are the ones that updatePosCreditCheck marks after the accounts are
    // saved.
    List<Long> posentryids =
        saleorders.stream().map(s -> s.getLong("finentity")).collect(Collectors.toList());
    // 处理逾期统计字段
    for (DynamicObject creditact : creditacts) {
      // 逾期金额
      BigDecimal overdueamount =
          saleorders
              .stream().filter(a -> a.getLong("finentity.creditaccountid") == creditact.getLong("id"))
              .map(s -> s.getBigDecimal("finentity.notsettleamount"))
              .reduce(BigDecimal.ZERO, BigDecimal::add);
      //逾期次数
      int overduetimes=  (int)saleorders.stream().filter(a -> a.getLong("finentity.creditaccountid") == creditact.getLong("id")).count();

      //Fun 应收日期最早的一个，以此推断信用账户逾期的天数
      long overTime=    saleorders.stream().filter(a -> a.getLong("finentity.creditaccountid") == creditact.getLong("id"))
              .mapToLong(s -> s.getDate("finentity.receivabledate").getTime()).min().orElse(0);
      //当前时间
      long now = TimeServiceHelper.today().getTime();
      //距离当前时间跨越多少天
      int overduedays = (int)((now - overTime)/86400000);

      // 赋值逾期总金额
      creditact.set("overdueamount", overdueamount);
      // 赋值逾期次数
      creditact.set("overduetimes", overduetimes); //赋值为单据数
      //逾期天数
      creditact.set("overduedays", overduedays);



      // ---------- 逾期累计额度、逾期次数 =新增的逾期数据+旧的累计
      // iscreditcheck 为false的，累计逾期
      // 逾期累计
      BigDecimal newoverdueamount = saleorders
          .stream().filter(a -> a.getLong("finentity.creditaccountid") == creditact.getLong("id"))
          .filter(s -> s.getBoolean("finentity.iscreditcheck") == false)
          .map(s -> s.getBigDecimal("finentity.notsettleamount"))
          .reduce(BigDecimal.ZERO, BigDecimal::add);
      // Only entries still unmarked go into the running totals. Overdue entries of 100, 200 and
      // 300, with the 300 one already marked, give overdueamount 600 and overduetimes 3. They add
      // 300 to sumoverdueamount and 2 to sumoverduetimes.
      int newoverduetimes = (int)saleorders
          .stream().filter(a -> a.getLong("finentity.creditaccountid") == creditact.getLong("id"))
          .filter(s -> s.getBoolean("finentity.iscreditcheck") == false).count();
      creditact.set("sumoverdueamount", creditact.getBigDecimal("sumoverdueamount").add(newoverdueamount));
      creditact.set("sumoverduetimes", creditact.getInt("sumoverduetimes") + newoverduetimes);
    }
    // Accounts are saved before entries are marked; that marking is what keeps the next run from
    // adding the same entries to the totals again.
    SaveServiceHelper.update(creditacts);
    //更新零售单是否检查过信用额度，防止重复累计逾期金额
    updatePosCreditCheck(posids, posentryids);
  }

  /**
   * Lists the sale-order fields for the overdue job; "finentity" on its own yields the finance
   * entry id.
   */
  private static String getSaleOrderCheckFeilds() {
    return String.join(",", "id", "finentity", "finentity.receivabledate", "finentity.notsettleamount", "finentity.iscreditcheck",
        "finentity.creditaccountid");
  }

  /**
   * Loads the sale orders and sets iscreditcheck true only on finance entries whose ids were
   * selected by the overdue query. Other entries of the same order stay as they were.
   */
  private static void updatePosCreditCheck(List<Long> posids, List<Long> posentryids) {
    QFilter tmpfilter = new QFilter("id", "in", posids);
    DynamicObject[] updateposbills =
        BusinessDataServiceHelper.load("ocpos_saleorder", String.join(",", "finentity", "finentity.iscreditcheck"),
            tmpfilter.toArray());
    for (DynamicObject posbill : updateposbills) {
      // 使用了这笔逾期零售单
      DynamicObjectCollection finentitys = posbill.getDynamicObjectCollection("finentity");
      // 将这笔零售单 标记为已经累计到逾期金额
      finentitys.forEach(s -> {
        if (posentryids.contains(s.getLong("id"))) {
          s.set("iscreditcheck", true);
        }
      });
    }
    SaveServiceHelper.update(updateposbills);
  }

  /**
   * @Fun 检查临时额度有效期和时间，更新超时临时额度
   */
  public static void updateCreditTmpAmount() {
    // Expires temporary credit. Each expired row's amount is taken from its account's credittmp,
    // credittotal and limitbalance, each floored at zero, and a flow is written per row. The
    // accounts are saved and the rows are then closed.
    DynamicObjectCollection credittmps = getCreditTmpsDynamicObjects();
    if (CollectionUtils.isEmpty(credittmps)) {
      return;
    }
    // Row ids to close; only rows returned by the expiry filter are included.
    List<Long> entryids =
        credittmps.stream().map(s -> s.getLong("entryentity")).collect(Collectors.toList());
    List<Long> actids =
        credittmps.stream().map(s -> s.getLong("entryentity.creditaccountid")).distinct()
            .collect(Collectors.toList());
    QFilter actfilter = new QFilter("id", "in", actids);
    DynamicObject[] acts = BusinessDataServiceHelper.load("ocdbd_credit_accountinfo",
        getActTaskFeilds(), actfilter.toArray());
    List<Long> tmpids = new ArrayList<>();
    for (DynamicObject credittmp : credittmps) {
      BigDecimal invalidAmount = credittmp.getBigDecimal("entryentity.creditamount");
      // Rows for the same account find the same object, so their deductions add up before the
      // single save.
      DynamicObject act = Arrays.stream(acts)
          .filter(s -> s.getLong("id") == credittmp.getLong("entryentity.creditaccountid"))
          .findFirst().orElse(null);
      // A row whose account was not loaded changes nothing, and its application id is not added.
      // Its row then closes only if another row of the same application was processed.
      if (act == null) {
        continue;
      }
      String actnumber = act.getString("number");
      // 临时额度
      BigDecimal tmpAmout = act.getBigDecimal("credittmp").subtract(invalidAmount);
      // Each amount is clamped at zero separately. Example: credittmp 500, credittotal 5500 and
      // limitbalance 200 with 1000 expiring become 0, 4500 and 0.
      act.set("credittmp", (tmpAmout.compareTo(BigDecimal.ZERO) < 0) ? BigDecimal.ZERO : tmpAmout);
      // 累计额度
      BigDecimal totalAmount = act.getBigDecimal("credittotal").subtract(invalidAmount);
      act.set("credittotal",
          (totalAmount.compareTo(BigDecimal.ZERO) < 0) ? BigDecimal.ZERO : totalAmount);
      // 可用额度
      BigDecimal remainAmount = act.getBigDecimal("limitbalance").subtract(invalidAmount);
      act.set("limitbalance",
          (remainAmount.compareTo(BigDecimal.ZERO) < 0) ? BigDecimal.ZERO : remainAmount);
      // 需要更新临时额度
      tmpids.add(credittmp.getLong("id"));
      // One flow is written for each processed row, before the accounts are saved in a batch.
      CreditActionFlowHelper.setCreditTmpUpdateFlow(act.getLong("id"), actnumber, invalidAmount);
    }
    SaveServiceHelper.update(acts);
    // Closing the rows after the save means they no longer match the expiry filter's "A" row
    // status on the next run.
    updateTmpCloseField(tmpids, entryids);
  }

  /**
   * Returns one flattened row per application entry that passes the expiry filter.
   */
  private static DynamicObjectCollection getCreditTmpsDynamicObjects() {
    return QueryServiceHelper.query("ocdbd_credittmpapply", getTmpTaskFeilds(),
        buildInvalidTmpFilter().toArray());
  }

  /**
   * @Fun 过滤各种条件-筛选过期的临时额度
   */
  private static QFilter buildInvalidTmpFilter() {
    // 创建信用临时额度申请单
    // 已审核
    // 已启用
    // 当前日期>结束日期
    // 行业务关闭状态为执行中
    QFilter filter = new QFilter("iscontrolvalidate", "=", Boolean.TRUE);
    // The application must be in billstatus "C", with header closestatus "1" and row status "A". A
    // row whose end date is today's date is kept, because the comparison is strictly less than.
    filter.and("billstatus", "=", "C");
    filter.and("entryentity.enddate", "<", getFormatDate());
    filter.and("closestatus", "=", "1");
    filter.and("entryentity.rowclosestatus", "=", "A");
    return filter;
  }

  /**
   * Formats today with the platform date pattern and parses it back, dropping any time part the
   * pattern does not hold. If parsing fails it logs the error and returns null.
   */
  private static Date getFormatDate() {
    Date today = TimeServiceHelper.today();
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TimeServiceHelper.getDateFormatString());
    String formattime = simpleDateFormat.format(today);
    Date fomatetoday = null;
    try {
      fomatetoday = simpleDateFormat.parse(formattime);
    } catch (ParseException e) {
      logger.error(e.getMessage());
    }
    return fomatetoday;
  }

  /**
   * For the given applications, sets rowclosestatus "B" on entry rows whose ids are in entryids;
   * other rows of those applications are left unchanged.
   */
  private static void updateTmpCloseField(List<Long> tmpids, List<Long> entryids) {
    QFilter tmpfilter = new QFilter("id", "in", tmpids);
    DynamicObject[] updatetmps = BusinessDataServiceHelper.load("ocdbd_credittmpapply",
        String.join(",", "entryentity", "entryentity.rowclosestatus"), tmpfilter.toArray());
    for (DynamicObject updatetmp : updatetmps) {
      DynamicObjectCollection tmpdetails = updatetmp.getDynamicObjectCollection("entryentity");
      tmpdetails.forEach(s -> {
        if (entryids.contains(s.getLong("id"))) {
          s.set("rowclosestatus", "B");
        }
      });
    }
    SaveServiceHelper.update(updatetmps);
  }

  /**
   * Header and row fields read by the temporary-credit expiry query.
   */
  private static String getTmpTaskFeilds() {
    return String.join(",", "id", "billno", "entryentity", "entryentity.creditaccountid",
        "entryentity.creditamount");
  }

  /**
   * Account fields changed by the expiry job; number is passed on to the flow record.
   */
  private static String getActTaskFeilds() {
    return String.join(",", "id", "number", "credittmp", "credittotal", "limitbalance");
  }

  /**
   * Row-level fields that the three temporary-application methods read per entryentity line.
   */
  private static String getTmpSelectFields() {
    return String.join(",", "entryentity.creditaccountid", "entryentity.creditamount",
        "credittarget");
  }

  /**
   * Account fields loaded by the temporary-application methods; getCreditAccountInfo uses this
   * list only to read the id.
   */
  private static String getActSelectFields() {
    return String.join(",", "credittotal", "credittmp", "creditamt", "id", "limitbalance",
        "singlelimitamount", "singlelimitamttmp");
  }

  /**
   * 更新逾期数据
   *
   * @param creditAccountid creditAccountid
   * @param dyo 零售单财务信息分录
   * @param creditAccount 信用账户
   * @param settlementAmount 结算金额
   * @param finentityIdSet 逾期结算和逾期赊帐分录id集合
   */
  private static void updateOverdueData(long creditAccountid, DynamicObject dyo,
      DynamicObject creditAccount, BigDecimal settlementAmount, Set<Long> finentityIdSet) {
    // 应收日期
    Date receivabledate = dyo.getDate("receivabledate");
    // The two yyyyMMdd strings parse to integers that sort in date order. Only the sign of their
    // difference is used below, and it is positive exactly when the receivable date is before
    // today.
    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");// 创建日期格式对象

    // 今天
    Date now = TimeServiceHelper.today();
    // 如果应收日期为今日之前，说明逾期
    int newOverdueDays = Integer.parseInt(fmt.format(now)) - Integer.parseInt(fmt.format(receivabledate));
    // 1、逾期天数小于1天，无逾期天数和金额，不做处理
    // 2、逾期天数大于0天，有逾期天数和金额，并且逾期金额是减去已结算金额，次数会恢复
    if (newOverdueDays > 0) { // 需要更新逾期天数
      // For an overdue entry, the absolute settlement is taken from overdueamount every time. Only
      // a settlement at least as large as the entry's unsettled amount lowers overduetimes and
      // recounts days. Example: overdue 900 and times 3, paying 300 on an entry with 300
      // unsettled, gives 600 and 2.
      int oldOverdueTimes = creditAccount.getInt("overduetimes"); // 次数
      BigDecimal overdueamount = creditAccount.getBigDecimal("overdueamount");
      // 逾期金额减去结算金额
      creditAccount.set("overdueamount", overdueamount.subtract(settlementAmount.abs()));

      if (settlementAmount.abs().compareTo(DynamicObjectUtils.getBigDecimal(dyo, "notsettleamount")) >= 0) {
        // 次数减1
        creditAccount.set("overduetimes", oldOverdueTimes - 1);
        updateDueDays(creditAccountid, finentityIdSet, creditAccount);
      }
    }
  }

  /**
   * 计算逾期天数
   *
   * @param creditAccountId creditAccountId
   * @param finentityIdSet 逾期结算和逾期赊帐分录id集合
   * @param creditAccount 信用账户
   */
  private static void updateDueDays(long creditAccountId, Set<Long> finentityIdSet, DynamicObject creditAccount) {
    // Recounts overdue days from the account's remaining overdue entries. Only entries already
    // counted by the overdue job (iscreditcheck true) are used, minus those in finentityIdSet.
    String selectFields = "finentity.creditaccountid,finentity.receivabledate"; // 查询字段

    QFilter filter = new QFilter("finentity.creditaccountid", "=", creditAccountId); // 信用账户
    filter.and("finentity.id", "not in", finentityIdSet); // 排除结清的逾期单据
    filter.and("finentity.notsettleamount", ">", BigDecimal.ZERO); // 待结算>0
    filter.and("finentity.receivabledate", "<", TimeServiceHelper.today()); // 应收日期小于今日
    filter.and("finentity.iscreditcheck", "=", Boolean.TRUE);
    // 查询信用账户下所有的逾期的零售单（排除结清的分录）
    DynamicObjectCollection data = QueryServiceHelper.query("ocpos_saleorder", selectFields, filter.toArray());
    // When no overdue entry is left, overduedays is reset to zero and the excluded ids are logged.
    if (CollectionUtils.isEmpty(data)) {
      // 信用逾期天数为0
      creditAccount.set("overduedays", 0);
      logger.info("信用更新逾期天数清零" + StringUtils.join(finentityIdSet.toArray(), ","));
      return;
    }
    // 找到所有未结清逾期中 最久远的一个逾期单据，以此计算当前逾期了多少天
    long overTime = data.stream().filter(a -> a.getLong("finentity.creditaccountid") == creditAccount.getLong("id"))
            .mapToLong(s -> s.getDate("finentity.receivabledate").getTime()).min().orElse(0);
    //当前时间
    long now = TimeServiceHelper.today().getTime();
    //距离当前时间逾期多少天
    int overDueDays = (int)((now - overTime)/86400000);
    // Integer division truncates partial days; an earliest receivable date twelve days back gives
    // 12.
    logger.info("信用更新计算逾期天数" + overDueDays);
    // 信用逾期天数
    creditAccount.set("overduedays", overDueDays);
  }
}
