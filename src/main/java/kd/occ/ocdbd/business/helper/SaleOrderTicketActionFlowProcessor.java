/*
 * Records a gift voucher action for each retail bill. The bills named in the parameter are queried
 * for id and bill number. For each bill a flow row is saved with the form, the bill, the operation
 * type and the time, then copied into a value object for the caller. TicketActionFlowFactory maps
 * the sale order form to this processor.
 */
package kd.occ.ocdbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.pojo.TicketActionFlowVO;
import kd.occ.ocbase.common.pojo.TicketFlowParamVO;

/**
 * @description 零售单礼券流水处理器：每张零售单保存一条礼券流水
 */
public class SaleOrderTicketActionFlowProcessor implements TicketActionFlowProcessor {

    @Override
    public List<TicketActionFlowVO> saveTicketActionFLow(TicketFlowParamVO ticketFlowParamVO) {
        // Ids that match no bill of the form produce no row, so the result can be shorter than the
        // id list. An empty result means nothing was saved.
        QFilter qFilter = new QFilter("id", "in", ticketFlowParamVO.getBillIdList());
        DynamicObjectCollection bills = QueryServiceHelper.query(ticketFlowParamVO.getBillFormId(),
                "id, billno", qFilter.toArray());
        List<TicketActionFlowVO> flowVOs = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("ocdbd_ticketactionflow");
            flow.set("billformid", ticketFlowParamVO.getBillFormId());
            flow.set("billid", bill.getLong("id"));
            flow.set("billno", bill.getString("billno"));
            flow.set("opertype", ticketFlowParamVO.getOperType());
            flow.set("createtime", TimeServiceHelper.now());
            // Each bill's flow is saved on its own call before the next bill is handled.
            SaveServiceHelper.save(new DynamicObject[]{flow});

            // The value object is filled from the flow row, not from the bill, so it carries
            // exactly what was set on the saved record, its id included.
            TicketActionFlowVO flowVO = new TicketActionFlowVO();
            flowVO.setId(flow.getLong("id"));
            flowVO.setBillFormId(flow.getString("billformid"));
            flowVO.setBillId(flow.getLong("billid"));
            flowVO.setBillNo(flow.getString("billno"));
            flowVO.setOperType(flow.getString("opertype"));
            flowVO.setCreateTime(flow.getDate("createtime"));
            flowVOs.add(flowVO);
        }
        return flowVOs;
    }
}
