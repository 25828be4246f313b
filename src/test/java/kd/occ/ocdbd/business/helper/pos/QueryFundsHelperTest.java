/*
 * Tests QueryFundsHelper's store fund figures for store 1 and pay type 2. The figures covered are:
 * balances carried from earlier payment and receipt entries, non-business payments, the day's sale
 * pay amount by business date or pay time, and today's balance and difference on a payment entry.
 * Deposit rows for default banks, adjustments and the store system parameter are also covered.
 * Each test saves only the bills its query reads, and the rolled back transaction keeps tests
 * apart.
 */
package kd.occ.ocdbd.business.helper.pos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocdbd.business.helper.StoreTestBase;

class QueryFundsHelperTest extends StoreTestBase {
  private static final long STORE = 1L;
  private static final long PAY_TYPE = 2L;
  /**
   * Used as a pay type id whose day amount leaves out a final bill that the ordinary pay type
   * would count, as the current day test shows.
   */
  private static final long CREDIT_PAY_TYPE = 960800837901388800L;

  /**
   * queryBeforeRetainAmount takes todaybalapayamt from the latest payment entry on or before the
   * date. At day 0 that is 20, not tomorrow's 30 or the 10 from two days back, and before any
   * entry it is 0. The receipt query works the same way: 15 from yesterday at day 0, and 0 at day
   * -2.
   */
  @Test
  void priorBalancesTakeTheLatestEntryOnOrBeforeTheDate() {
    DynamicObject payment = object("ocpos_payment", "paystore", STORE);
    row(payment, "paymententry", "paytype", PAY_TYPE, "paymentdate", day(-2), "todaybalapayamt", amount(10));
    row(payment, "paymententry", "paytype", PAY_TYPE, "paymentdate", day(0), "todaybalapayamt", amount(20));
    row(payment, "paymententry", "paytype", PAY_TYPE, "paymentdate", day(1), "todaybalapayamt", amount(30));
    save(payment);
    save(row(object("ocpos_receipt"), "receiptentry", "store", STORE, "paytype", PAY_TYPE,
        "receiptdate", day(-1), "todaybalanceamount", amount(15)));

    assertEquals(amount(20), QueryFundsHelper.queryBeforeRetainAmount(STORE, day(0), PAY_TYPE));
    assertEquals(amount(0), QueryFundsHelper.queryBeforeRetainAmount(STORE, day(-3), PAY_TYPE));
    assertEquals(amount(15), QueryFundsHelper.queryPastReceiptAmount(STORE, PAY_TYPE, day(0)));
    assertEquals(amount(0), QueryFundsHelper.queryPastReceiptAmount(STORE, PAY_TYPE, day(-2)));
  }

  /**
   * Adds payamount over approved ("C") bills for the branch, date and pay type: 40 + 2 = 42. The
   * row of pay type 3, yesterday's row and the unapproved 1000 are left out.
   */
  @Test
  void noBusinessAmountSumsApprovedEntriesOfTheDayAndPayType() {
    DynamicObject approved = object("ocpos_nobusiness", "branch", STORE, "billstatus", "C");
    row(approved, "nobusinessentry", "paydate", day(0), "paytype", PAY_TYPE, "payamount", amount(40));
    row(approved, "nobusinessentry", "paydate", day(0), "paytype", PAY_TYPE, "payamount", amount(2));
    row(approved, "nobusinessentry", "paydate", day(0), "paytype", 3L, "payamount", amount(99));
    row(approved, "nobusinessentry", "paydate", day(-1), "paytype", PAY_TYPE, "payamount", amount(77));
    save(approved);
    save(row(object("ocpos_nobusiness", "branch", STORE, "billstatus", "A"), "nobusinessentry",
        "paydate", day(0), "paytype", PAY_TYPE, "payamount", amount(1000)));

    assertEquals(amount(42), QueryFundsHelper.queryNoBusinessAmount(STORE, day(0), PAY_TYPE));
  }

  /**
   * Saves an approved ("C") bill of the given form with sale status "S" and one fin row holding
   * pay type, settle amount and pay time, so sales, finals and returns share one shape.
   */
  private static DynamicObject order(String entity, long store, Date bizdate, long payType,
      long settleamount, Date paytime) {
    return save(row(object(entity, "salebranchid", store, "billstatus", "C", "salestatus", "S",
        "bizdate", bizdate), "finentity", "paywaytypeid", object("ocdbd_paytype", "id", payType),
        "settleamount", amount(settleamount), "paytime", paytime));
  }

  /**
   * Under the org-wide value "B", rows count by business date: today's sale 100, final 30 and
   * return -20 give 110. The 7 and 500 dated yesterday are out. For the credit pay type the sale's
   * 80 counts. The final bill given a basebilltype and a receivable amount of 50 is left out, so
   * the total is 80 rather than 130.
   */
  @Test
  void currentDayPayAmountByBusinessDateOrPayTime() {
    DynamicObject org = object("bos_org", "id", 5L);
    long store = save(object("ocdbd_channel", "saleorg", org)).getLong("id");
    save(object("ocpos_store_sysparam", "org", 5L, "branch", 0L, "paymentdatetype", "B"));
    Date morning = new Date(day(0).getTime() + 3600000L);
    order("ocpos_saleorder", store, day(0), PAY_TYPE, 100, morning);
    order("ocpos_saleorder_final", store, day(0), PAY_TYPE, 30, morning);
    order("ocpos_saleorder_return", store, day(0), PAY_TYPE, -20, morning);
    order("ocpos_saleorder", store, day(-1), PAY_TYPE, 7, morning);
    order("ocpos_saleorder", store, day(-1), PAY_TYPE, 500, day(-1));
    order("ocpos_saleorder", store, day(0), CREDIT_PAY_TYPE, 80, morning);
    DynamicObject creditFinal = order("ocpos_saleorder_final", store, day(0), CREDIT_PAY_TYPE, 50, morning);
    creditFinal.set("basebilltype", 1041369866768349184L);
    creditFinal.set("receivableamount", amount(50));
    save(creditFinal);

    assertEquals(amount(110), QueryFundsHelper.queryCurrentDayPayAmount(store, PAY_TYPE, day(0)));
    assertEquals(amount(80), QueryFundsHelper.queryCurrentDayPayAmount(store, CREDIT_PAY_TYPE, day(0)));

    // A branch-level row for the store with "A" now takes precedence and switches to pay time. The
    // 7 paid this morning for yesterday's date now counts, giving 117, while the 500 paid
    // yesterday still does not.
    save(object("ocpos_store_sysparam", "org", 5L, "branch", store, "paymentdatetype", "A"));
    assertEquals(amount(117), QueryFundsHelper.queryCurrentDayPayAmount(store, PAY_TYPE, day(0)));
  }

  /**
   * Eight different amounts on one entry give a today balance of 118 and a difference of 80, so a
   * change to which fields either method adds or subtracts moves these totals.
   */
  @Test
  void todayBalanceAndDifference() {
    DynamicObject entry = object("paymententry", "samedaypayamt", amount(100),
        "samedaynopayamt", amount(20), "beforebalapayamt", amount(50), "curbizfundamt", amount(30),
        "curbiznofundamt", amount(10), "beforebalafundamt", amount(5),
        "refundcustomeramt", amount(15), "guestabjamt", amount(8));

    assertEquals(amount(118), QueryFundsHelper.queryTodayBalancePayAmount(entry));
    assertEquals(amount(80), QueryFundsHelper.queryDifferencePayment(entry));
  }

  /**
   * The existing deposit row of type 9 stays first, with bank account 0. After it, each default
   * bank, 11 and 13, adds a row with the pay type and that bank's id. The non-default bank 12 adds
   * nothing.
   */
  @Test
  void showBankAccountAddsADepositRowPerDefaultBank() {
    DynamicObject config = object("ocdbd_bankaccountcfg", "store", STORE);
    row(config, "bankentry", "bank", object("bd_accountbanks", "id", 11L), "isdefault", true);
    row(config, "bankentry", "bank", object("bd_accountbanks", "id", 12L), "isdefault", false);
    row(config, "bankentry", "bank", object("bd_accountbanks", "id", 13L), "isdefault", true);
    save(config);
    DynamicObject paymentInfo = row(object("ocpos_payment"), "depositenery", "deposittype", 9L);

    QueryFundsHelper.showBankAccount(paymentInfo, STORE, PAY_TYPE);

    List<DynamicObject> deposits = paymentInfo.getDynamicObjectCollection("depositenery");
    assertEquals(List.of(9L, PAY_TYPE, PAY_TYPE),
        deposits.stream().map(d -> d.getLong("deposittype")).collect(Collectors.toList()));
    assertEquals(List.of(0L, 11L, 13L),
        deposits.stream().map(d -> d.getLong("bankaccountid")).collect(Collectors.toList()));
  }

  /**
   * In minus out over the store's approved adjustment rows on the date: 50 in minus 20 out is 30,
   * and yesterday's 99 is left out. Both rows keep their amount in outamount, so which pay type
   * field matches decides the direction.
   */
  @Test
  void adjustAmountIsInLessOut() {
    DynamicObject adjustment = object("ocpos_adjustment", "billstatus", "C");
    row(adjustment, "adjustentry", "store", STORE, "adjustdate", day(0), "outpaytype", PAY_TYPE, "outamount", amount(20));
    row(adjustment, "adjustentry", "store", STORE, "adjustdate", day(0), "inpaytype", PAY_TYPE, "outamount", amount(50));
    row(adjustment, "adjustentry", "store", STORE, "adjustdate", day(-1), "inpaytype", PAY_TYPE, "outamount", amount(99));
    save(adjustment);

    assertEquals(amount(30), QueryFundsHelper.getAdjustAmount(STORE, PAY_TYPE, day(0)));
  }

  /**
   * A row for the branch takes precedence over the org-wide row with branch 0. Org 6 has both and
   * gives "A", org 5 has only the org row and gives "B", and org 7 has none and gives null.
   */
  @Test
  void systemParamPrefersTheBranchRowOverTheOrgRow() {
    save(object("ocpos_store_sysparam", "org", 5L, "branch", 0L, "paymentdatetype", "B"));
    save(object("ocpos_store_sysparam", "org", 6L, "branch", STORE, "paymentdatetype", "A"));
    save(object("ocpos_store_sysparam", "org", 6L, "branch", 0L, "paymentdatetype", "B"));

    assertEquals("B", QueryFundsHelper.getSystemParamValue(5L, STORE));
    assertEquals("A", QueryFundsHelper.getSystemParamValue(6L, STORE));
    assertNull(QueryFundsHelper.getSystemParamValue(7L, STORE));
  }
}
