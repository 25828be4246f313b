/*
 * Exercises CreditMangageHelper against stored data inside StoreTestBase's rolled back
 * transaction. It covers creating accounts from credit files, raising and lowering them with
 * temporary credit applications, credit payments, collections, returns, exchanges, and the
 * scheduled overdue and expiry updates. Helpers build enabled accounts and application bills with
 * two rows on one account. They also read back the flow whose id a result map returns under
 * "creditActionFlowid". Each scenario checks the account amounts after the call and, where a flow
 * is written, its type, amount and bill.
 */
package kd.occ.ocdbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class CreditMangageHelperTest extends StoreTestBase {

  /**
   * Every account gets status "C" and enable "1". getCreditAccountInfo skips an account whose
   * enable is "0", as the disabled account test shows. The other fields come from the pairs.
   */
  private static long account(Object... keyValues) {
    DynamicObject account = object("ocdbd_credit_accountinfo", keyValues);
    account.set("status", "C");
    account.set("enable", "1");
    return save(account).getLong("id");
  }

  private static DynamicObject load(long accountId) {
    return BusinessDataServiceHelper.loadSingle(accountId, "ocdbd_credit_accountinfo");
  }

  /**
   * Looks up the flow record by the id the helper put in its result map, reading only the three
   * fields the tests compare.
   */
  private static DynamicObject flow(Map<String, Object> result) {
    return QueryServiceHelper.queryOne("ocdbd_credit_actionflow", "flowtype, amount, billid",
        new QFilter("id", "=", result.get("creditActionFlowid")).toArray());
  }

  /**
   * Both rows point at the same account, so the helper has to add rows per account: 200 and 50
   * give 250 in the apply test.
   */
  private static long applyBill(long accountId, long firstAmount, long secondAmount) {
    DynamicObject apply = object("ocdbd_credittmpapply");
    row(apply, "entryentity", "creditaccountid", accountId, "creditamount", amount(firstAmount));
    row(apply, "entryentity", "creditaccountid", accountId, "creditamount", amount(secondAmount));
    return save(apply).getLong("id");
  }

  /**
   * Target "A" with a branch row gives an account carrying the store's number S1, settle org 5
   * from the store's sale org, limit balance 1000 and used 0. Target "B" with a user row gives an
   * account holding user 7, a credit total of 500 and no branch.
   */
  @Test
  void insertCreditAccountForBranchAndUserTargets() {
    DynamicObject org = object("bos_org", "id", 5L);
    DynamicObject store = save(object("ocdbd_channel", "number", "S1", "name", "Store", "saleorg", org));
    DynamicObject branchFile = save(row(object("ocdbd_credit_file", "credittarget", "A"),
        "creditentity", "branchid", store, "creditamount", amount(1000)));
    DynamicObject userFile = save(row(object("ocdbd_credit_file", "credittarget", "B"),
        "creditentity", "userid", object("bos_user", "id", 7L), "creditamount", amount(500)));

    CreditMangageHelper.insertCreditAccount(branchFile.getLong("id"));
    CreditMangageHelper.insertCreditAccount(userFile.getLong("id"));

    // The branch account is found by the store id alone. The user account has no branch, so it is
    // queried through its credit file instead.
    DynamicObject branchAccount = CreditMangageHelper.getCreditAccountInfo(store.getLong("id"));
    assertEquals("S1", branchAccount.getString("number"));
    assertEquals(5L, branchAccount.getLong("settleorgid"));
    assertEquals(amount(1000), branchAccount.getBigDecimal("limitbalance"));
    assertEquals(amount(0), branchAccount.getBigDecimal("usedamount"));
    DynamicObject userAccount = QueryServiceHelper.queryOne("ocdbd_credit_accountinfo",
        "userid, credittotal, branch", new QFilter("creditfile", "=", userFile.getLong("id")).toArray());
    assertEquals(7L, userAccount.getLong("userid"));
    assertEquals(amount(500), userAccount.getBigDecimal("credittotal"));
    assertNull(userAccount.get("branch"));
  }

  /**
   * A disabled account is the only one for the store, and the lookup returns null rather than that
   * account.
   */
  @Test
  void getCreditAccountInfoSkipsADisabledAccount() {
    DynamicObject store = save(object("ocdbd_channel"));
    save(object("ocdbd_credit_accountinfo", "branch", store, "status", "C", "enable", "0"));

    assertNull(CreditMangageHelper.getCreditAccountInfo(store.getLong("id")));
  }

  /**
   * The account starts at total 1000 and limit balance 600. Approving rows of 200 and 50 adds 250
   * to credittmp, to the total (1250) and to the limit balance (850). Closing the same bill takes
   * that 250 off again, back to 0, 1000 and 600.
   */
  @Test
  void applyBillRaisesAndCloseLowersTheAccount() {
    long accountId = account("credittotal", amount(1000), "limitbalance", amount(600));
    long applyId = applyBill(accountId, 200, 50);

    CreditMangageHelper.updateCreditActByApplyBill(applyId);
    DynamicObject account = load(accountId);
    assertEquals(List.of(amount(250), amount(1250), amount(850)), List.of(account.getBigDecimal("credittmp"),
        account.getBigDecimal("credittotal"), account.getBigDecimal("limitbalance")));

    CreditMangageHelper.closeCreditActByApplyBill(applyId);
    account = load(accountId);
    assertEquals(List.of(amount(0), amount(1000), amount(600)), List.of(account.getBigDecimal("credittmp"),
        account.getBigDecimal("credittotal"), account.getBigDecimal("limitbalance")));
  }

  /**
   * Names the accounts where an applied row is above the credit total: 150 against Small's 100
   * counts, 150 against Large's 1000 does not. In the second call, rows of 150 and 1000 against
   * Large's 1000 give null even though together they exceed it. So rows are compared one at a
   * time, equal is not above, and no hit gives null rather than an empty list.
   */
  @Test
  void tmpAmountAboveCreditTotalNamesTheAccount() {
    long small = account("name", "Small", "credittotal", amount(100));
    long large = account("name", "Large", "credittotal", amount(1000));
    DynamicObject apply = object("ocdbd_credittmpapply");
    row(apply, "entryentity", "creditaccountid", small, "creditamount", amount(150));
    row(apply, "entryentity", "creditaccountid", large, "creditamount", amount(150));

    assertEquals(List.of("Small"), CreditMangageHelper.getTmpamtLessthenActamy(save(apply).getLong("id")));
    assertNull(CreditMangageHelper.getTmpamtLessthenActamy(applyBill(large, 150, 1000)));
  }

  /**
   * A credit-enabled store's order has three receivable rows: 100 due 3 days ago and unchecked, 50
   * due 5 days ago and already credit-checked, and 70 due tomorrow. The overdue amount counts both
   * past rows: 150 over 2 times, with 5 days from the oldest. The cumulative sums take only the
   * unchecked row, 100 once.
   */
  @Test
  void updateOverdueamountAddsToTheSumsOnce() {
    long accountId = account();
    DynamicObject order = object("ocpos_saleorder", "salebranchid",
        save(object("ocdbd_channel", "isenablecredit", true)));
    row(order, "finentity", "receivabledate", day(-3), "setllementid", 15,
        "notsettleamount", amount(100), "creditaccountid", accountId, "iscreditcheck", false);
    row(order, "finentity", "receivabledate", day(-5), "setllementid", 15,
        "notsettleamount", amount(50), "creditaccountid", accountId, "iscreditcheck", true);
    row(order, "finentity", "receivabledate", day(1), "setllementid", 15,
        "notsettleamount", amount(70), "creditaccountid", accountId, "iscreditcheck", false);
    save(order);

    // The update runs twice against the same assertions, so the second run must leave every
    // figure, the cumulative sums included, exactly as the first run did.
    for (int run = 0; run < 2; run++) {
      CreditMangageHelper.updateOverdueamount();
      DynamicObject account = load(accountId);
      assertEquals(amount(150), account.getBigDecimal("overdueamount"));
      assertEquals(List.of(2, 5), List.of(account.getInt("overduetimes"), account.getInt("overduedays")));
      assertEquals(amount(100), account.getBigDecimal("sumoverdueamount"));
      assertEquals(1, account.getInt("sumoverduetimes"));
    }
  }

  /**
   * Paying 200 against used 100 and limit balance 900 moves both by 200, to 300 and 700. It also
   * writes a flow of type "4" with amount 200 and bill 55.
   */
  @Test
  void creditPayUsesTheAmountAndRecordsAFlow() {
    long accountId = account("usedamount", amount(100), "limitbalance", amount(900));

    Map<String, Object> result = CreditMangageHelper.updateCreditActByCreditPay(accountId, amount(200), 55L);

    assertEquals(true, result.get("success"));
    assertEquals(amount(300), load(accountId).getBigDecimal("usedamount"));
    assertEquals(amount(700), load(accountId).getBigDecimal("limitbalance"));
    DynamicObject flow = flow(result);
    assertEquals(List.of("4", amount(200), 55L),
        List.of(flow.getString("flowtype"), flow.getBigDecimal("amount"), flow.getLong("billid")));
  }

  /**
   * A collection passes a negative amount. -100 takes used from 300 to 200 and limit balance from
   * 700 to 800, while the flow records a positive 100. Order S1 has a final sale row pointing at
   * its number, and its 100 drops out of the overdue amount (150 to 50) and out of one overdue
   * time. The days are recounted from S2, due 4 days ago.
   */
  @Test
  void collectionLowersOverdueAndRecountsDays() {
    long accountId = account("usedamount", amount(300), "limitbalance", amount(700),
        "overdueamount", amount(150), "overduetimes", 2, "overduedays", 10);
    long paid = save(row(object("ocpos_saleorder", "billno", "S1"), "finentity", "receivabledate", day(-10),
        "notsettleamount", amount(100), "creditaccountid", accountId, "iscreditcheck", true)).getLong("id");
    save(row(object("ocpos_saleorder", "billno", "S2"), "finentity", "receivabledate", day(-4),
        "notsettleamount", amount(50), "creditaccountid", accountId, "iscreditcheck", true));
    save(row(object("ocpos_saleorder_final"), "arentryentity", "arsrcbillno", "S1"));

    Map<String, Object> result =
        CreditMangageHelper.updateCreditActByReCreditPay(accountId, amount(-100), paid, "5");

    assertEquals(true, result.get("success"));
    DynamicObject account = load(accountId);
    assertEquals(List.of(amount(200), amount(800), amount(50)), List.of(account.getBigDecimal("usedamount"),
        account.getBigDecimal("limitbalance"), account.getBigDecimal("overdueamount")));
    assertEquals(List.of(1, 4), List.of(account.getInt("overduetimes"), account.getInt("overduedays")));
    assertEquals(List.of("5", amount(100)), List.of(flow(result).getString("flowtype"), flow(result).getBigDecimal("amount")));
  }

  /**
   * Both calls pass type "6", but the flow type follows the bill's form: the return bill keeps "6"
   * and the exchange bill gets "7". Each flow holds its own bill id, not the source order's.
   * Positive amounts give credit back: 100 and 50 take used from 300 to 150 and raise the limit
   * balance to 850.
   */
  @Test
  void returnAndExchangeBillsLeadToTheirSourceOrder() {
    long accountId = account("usedamount", amount(300), "limitbalance", amount(700));
    long source = save(object("ocpos_saleorder", "billno", "S1")).getLong("id");
    long returnBill = save(object("ocpos_saleorder_return", "sourcebillid", source)).getLong("id");
    long exchangeBill = save(object("ocpos_salechange", "sourcebillid", source)).getLong("id");

    Map<String, Object> returned =
        CreditMangageHelper.updateCreditActByReCreditPay(accountId, amount(100), returnBill, "6");
    Map<String, Object> exchanged =
        CreditMangageHelper.updateCreditActByReCreditPay(accountId, amount(50), exchangeBill, "6");

    assertEquals(List.of("6", returnBill), List.of(flow(returned).getString("flowtype"), flow(returned).getLong("billid")));
    assertEquals(List.of("7", exchangeBill), List.of(flow(exchanged).getString("flowtype"), flow(exchanged).getLong("billid")));
    assertEquals(amount(150), load(accountId).getBigDecimal("usedamount"));
    assertEquals(amount(850), load(accountId).getBigDecimal("limitbalance"));
  }

  /**
   * Both calls return success false and leave used 80 and limit balance 920 as they were. The
   * first passes the sale order itself, which has no source bill. The second passes -100 on a
   * return bill.
   */
  @Test
  void refundFailsForAnUnknownBillOrTooLittleUsed() {
    long accountId = account("usedamount", amount(80), "limitbalance", amount(920));
    long source = save(object("ocpos_saleorder", "billno", "S1")).getLong("id");
    long returnBill = save(object("ocpos_saleorder_return", "sourcebillid", source)).getLong("id");

    assertEquals(false, CreditMangageHelper.updateCreditActByReCreditPay(accountId, amount(10), source, "6").get("success"));
    assertEquals(false, CreditMangageHelper.updateCreditActByReCreditPay(accountId, amount(-100), returnBill, "6").get("success"));
    assertEquals(amount(80), load(accountId).getBigDecimal("usedamount"));
    assertEquals(amount(920), load(accountId).getBigDecimal("limitbalance"));
  }

  /**
   * An approved application with validity control has two open rows. Only the row that ended
   * yesterday expires; the row ending today stays "A". Its 500 comes off the total (1000 to 500)
   * and the limit balance (800 to 300). credittmp goes from 300 to 0, not below zero. The row
   * closes to "B", and one flow records account number A1 and 500.
   */
  @Test
  void expiredTmpCreditIsTakenOffOnce() {
    long accountId = account("number", "A1", "credittmp", amount(300), "credittotal", amount(1000),
        "limitbalance", amount(800));
    DynamicObject apply = object("ocdbd_credittmpapply", "iscontrolvalidate", true, "billstatus", "C", "closestatus", "1");
    row(apply, "entryentity", "enddate", day(-1), "rowclosestatus", "A", "creditaccountid", accountId, "creditamount", amount(500));
    row(apply, "entryentity", "enddate", day(0), "rowclosestatus", "A", "creditaccountid", accountId, "creditamount", amount(100));
    long applyId = save(apply).getLong("id");

    // The second run finds the row already closed, changes nothing and writes no second flow.
    for (int run = 0; run < 2; run++) {
      CreditMangageHelper.updateCreditTmpAmount();
      DynamicObject account = load(accountId);
      assertEquals(List.of(amount(0), amount(500), amount(300)), List.of(account.getBigDecimal("credittmp"),
          account.getBigDecimal("credittotal"), account.getBigDecimal("limitbalance")));
      DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(applyId, "ocdbd_credittmpapply")
          .getDynamicObjectCollection("entryentity");
      assertEquals(List.of("B", "A"), List.of(rows.get(0).getString("rowclosestatus"), rows.get(1).getString("rowclosestatus")));
      DynamicObjectCollection flows = QueryServiceHelper.query("ocdbd_credit_actionflow", "accountnumber, amount",
          new QFilter("creditaccount", "=", accountId).toArray());
      assertEquals(1, flows.size());
      assertEquals(List.of("A1", amount(500)), List.of(flows.get(0).getString("accountnumber"), flows.get(0).getBigDecimal("amount")));
    }
  }
}
