/*
 * Tests TicketActionFlowHelper.saveTicketActionFLow, which checks its parameter, picks the
 * processor for the bill form and returns what that processor saved. Two sale orders give two flow
 * records, and their value objects match the stored rows. Three bad parameters each fail with a
 * KDBizException and a fixed message: empty ids, an empty form, or a null operation type. So does
 * a form with no processor.
 */
package kd.occ.ocdbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.pojo.TicketActionFlowVO;
import kd.occ.ocbase.common.pojo.TicketFlowParamVO;

class TicketActionFlowHelperTest extends StoreTestBase {

  /**
   * Sets only the three fields that the helper checks and that the processor reads.
   */
  private static TicketFlowParamVO param(List<Long> billIds, String billFormId, String operType) {
    TicketFlowParamVO param = new TicketFlowParamVO();
    param.setBillIdList(billIds);
    param.setBillFormId(billFormId);
    param.setOperType(operType);
    return param;
  }

  @Test
  void savesOneFlowRecordPerSaleOrder() {
    long first = save(object("ocpos_saleorder", "billno", "T1")).getLong("id");
    long second = save(object("ocpos_saleorder", "billno", "T2")).getLong("id");

    List<TicketActionFlowVO> flows = TicketActionFlowHelper.saveTicketActionFLow(
        param(List.of(first, second), "ocpos_saleorder", "1"));

    // Bill ids and numbers come back in the same order as the ids passed in.
    assertEquals(List.of(first, second),
        flows.stream().map(TicketActionFlowVO::getBillId).collect(Collectors.toList()));
    assertEquals(List.of("T1", "T2"),
        flows.stream().map(TicketActionFlowVO::getBillNo).collect(Collectors.toList()));
    DynamicObjectCollection saved = QueryServiceHelper.query("ocdbd_ticketactionflow",
        "id, billno, opertype", new QFilter("billformid", "=", "ocpos_saleorder").toArray());
    // The returned ids must equal the stored rows' ids under the sale order form. This shows each
    // value object describes a saved record, not a draft.
    assertEquals(flows.stream().map(TicketActionFlowVO::getId).collect(Collectors.toList()),
        saved.stream().map(flow -> flow.getLong("id")).collect(Collectors.toList()));
    assertEquals("1", saved.get(1).getString("opertype"));
  }

  @Test
  void rejectsMissingParametersAndFormsWithoutProcessor() {
    // Any missing field gives this same message. The return form passes these checks, and because
    // the factory has no processor for it, it fails with its own message.
    String missing = "请检查礼券流水参数";
    assertEquals(missing, failure(param(List.of(), "ocpos_saleorder", "1")));
    assertEquals(missing, failure(param(List.of(1L), "", "1")));
    assertEquals(missing, failure(param(List.of(1L), "ocpos_saleorder", null)));
    assertEquals("没有礼券流水处理器", failure(param(List.of(1L), "ocpos_saleorder_return", "1")));
  }

  /**
   * Returns the exception's message, and the test fails if no KDBizException is thrown.
   */
  private static String failure(TicketFlowParamVO param) {
    return assertThrows(KDBizException.class,
        () -> TicketActionFlowHelper.saveTicketActionFLow(param)).getMessage();
  }
}
