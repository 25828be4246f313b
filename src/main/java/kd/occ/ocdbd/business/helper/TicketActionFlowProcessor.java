/*
 * The contract for saving voucher action flows for the bills in a parameter. It returns one value
 * object per record saved.
 */
package kd.occ.ocdbd.business.helper;

import java.util.List;

import kd.occ.ocbase.common.pojo.TicketActionFlowVO;
import kd.occ.ocbase.common.pojo.TicketFlowParamVO;

/**
 * @description 礼券流水处理器：按单据保存礼券流水
 */
public interface TicketActionFlowProcessor {
    List<TicketActionFlowVO> saveTicketActionFLow(TicketFlowParamVO ticketFlowParamVO);
}
