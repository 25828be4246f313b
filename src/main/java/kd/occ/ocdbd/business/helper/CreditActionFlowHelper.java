/*
 * Writes rows of the credit action flow entity, one per change to a credit account, so each change
 * leaves a record. Both public methods build the row through saveFlow. They differ only in which
 * field names the source (bill id or account number) and in the flow type. Every row is stamped
 * with the current user and the server time.
 */
package kd.occ.ocdbd.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.UserUtil;

/**
 * @description 信用额度操作流水
 */
public class CreditActionFlowHelper {

  /**
   * Saves one flow record of a bill's credit action: "4" credit sale, "5" collection, "6" return,
   * "7" exchange. Returns the record's id.
   */
  public static Long setCreditAccountFlow(long creditAccountId, Long billId, BigDecimal amount,
      String flowType) {
    return saveFlow(creditAccountId, "billid", billId, amount, flowType);
  }

  /**
   * Saves one flow record of an expired temporary credit, holding the account number instead of
   * a bill, under flow type "8", which no bill flow uses.
   */
  public static void setCreditTmpUpdateFlow(long creditAccountId, String accountNumber,
      BigDecimal amount) {
    saveFlow(creditAccountId, "accountnumber", accountNumber, amount, "8");
  }

  /**
   * sourceKey names the field that receives source. Bill flows fill "billid" and expiry flows fill
   * "accountnumber" on the same entity, and the other field is never set here.
   */
  private static Long saveFlow(long creditAccountId, String sourceKey, Object source,
      BigDecimal amount, String flowType) {
    DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("ocdbd_credit_actionflow");
    flow.set("creditaccount", creditAccountId);
    flow.set(sourceKey, source);
    flow.set("amount", amount);
    flow.set("flowtype", flowType);
    flow.set("creator", UserUtil.getUserID());
    flow.set("createtime", TimeServiceHelper.now());
    SaveServiceHelper.save(new DynamicObject[] {flow});
    // The key is read after the save and cast to Long, which is the type setCreditAccountFlow
    // hands back.
    return (Long) flow.getPkValue();
  }
}
