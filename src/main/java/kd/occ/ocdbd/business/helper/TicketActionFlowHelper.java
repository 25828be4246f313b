/*
 * Validates a gift-ticket flow request and hands it to the processor that TicketActionFlowFactory
 * returns for the bill form id, returning that processor's result list. Each failed check throws
 * KDBizException with a localized message instead of returning.
 */
package kd.occ.ocdbd.business.helper;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.occ.ocbase.common.pojo.TicketActionFlowVO;
import kd.occ.ocbase.common.pojo.TicketFlowParamVO;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
* @description 礼券流水保存帮助类
*/
public class TicketActionFlowHelper {


    /**
     * @description 统一保存礼券流水
     * @param ticketFlowParamVO 参数实体
     * @return java.util.List<TicketActionFlowVO>
     */
    @SdkDeprecated
    public static List<TicketActionFlowVO> saveTicketActionFLow(TicketFlowParamVO ticketFlowParamVO) {
        // 校验参数
        if (ticketFlowParamVO.getBillIdList() == null || ticketFlowParamVO.getBillIdList().size() == 0 ||
                StringUtils.isEmpty(ticketFlowParamVO.getBillFormId())) {
            // A null or empty bill id list or an empty bill form id is rejected before any
            // processor lookup.
            throw new KDBizException(ResManager.loadKDString("请检查礼券流水参数","TicketActionFlowHelper_0", "occ-ocdbd-business",  new Object[0]));
        }
        if (ticketFlowParamVO.getOperType() == null) {
            throw new KDBizException(ResManager.loadKDString("请检查礼券流水参数","TicketActionFlowHelper_0", "occ-ocdbd-business" , new Object[0]));
        }
        // 通过实体编码获取流水处理器
        TicketActionFlowProcessor processor = TicketActionFlowFactory.getService(ticketFlowParamVO.getBillFormId());
        // A form id with no processor is an error, not an empty result.
        if (processor == null) {
            throw new KDBizException(ResManager.loadKDString("没有礼券流水处理器","TicketActionFlowHelper_1", "occ-ocdbd-business" , new Object[0]));
        }
        return  processor.saveTicketActionFLow(ticketFlowParamVO);
    }
}
