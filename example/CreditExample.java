/*
 * Walks one store through the credit flow from start to end. It saves the store, then saves a
 * credit file with one branch row of 1000. CreditMangageHelper then creates the account from that
 * file, finds it by the store id and charges 250 against it under bill id 1. The account is read
 * again after the payment, so the printed amounts come from the stored record.
 */
import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocdbd.business.helper.CreditMangageHelper;

/** Opens a store's credit account of 1000, pays 250 on credit and prints the balances. */
public class CreditExample {
  public static void main(String[] args) {
    // The store is saved first so that its id is there for the credit row and for the account
    // lookup.
    DynamicObject store = BusinessDataServiceHelper.newDynamicObject("ocdbd_channel");
    store.set("number", "S001");
    store.set("name", "Example store");
    SaveServiceHelper.save(new DynamicObject[] {store});

    DynamicObject creditFile = BusinessDataServiceHelper.newDynamicObject("ocdbd_credit_file");
    creditFile.set("credittarget", "A");
    DynamicObject row = creditFile.getDynamicObjectCollection("creditentity").addNew();
    row.set("branchid", store);
    row.set("creditamount", new BigDecimal("1000"));
    // The file is saved before insertCreditAccount runs, because that call gets only the file's
    // id.
    SaveServiceHelper.save(new DynamicObject[] {creditFile});

    CreditMangageHelper.insertCreditAccount(creditFile.getLong("id"));
    // The helper tests show a new account starts with used 0 and a limit balance equal to the 1000
    // granted. This payment should therefore print usedamount 250 and limitbalance 750.
    DynamicObject account = CreditMangageHelper.getCreditAccountInfo(store.getLong("id"));
    Map<String, Object> result = CreditMangageHelper.updateCreditActByCreditPay(
        account.getLong("id"), new BigDecimal("250"), 1L);
    account = CreditMangageHelper.getCreditAccountInfo(store.getLong("id"));
    System.out.println("success: " + result.get("success"));
    System.out.println("usedamount: " + account.getBigDecimal("usedamount"));
    System.out.println("limitbalance: " + account.getBigDecimal("limitbalance"));
  }
}
