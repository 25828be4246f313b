/*
 * Declares a contract for getting a list of ticket info from a TicketParamVO, split into pre, core
 * and post steps besides the deprecated single call.
 */
package kd.occ.ocdbd.business.processor.ticketinfo;

import java.util.List;

import kd.occ.ocbase.common.pojo.TicketParamVO;
import kd.occ.ocbase.common.pojo.TicketsInfoVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 货权凭证抽象处理器接口：规范【前置处理 → 核心处理 → 后置处理】流程
 */
public interface ITicketInfoProcessor {
   /**
    * 获取票据
    * @param ticketParam 入参
    * @return 返回票据列表
    *
    */
   @SdkDeprecated
   List<TicketsInfoVO> process(TicketParamVO ticketParam);
   /**
    * Returns nothing, so any effect must land on the parameter or the implementer's state.
    */
   void preProcess(TicketParamVO ticketParam);
   /**
    * The only step that returns the tickets.
    */
   List<TicketsInfoVO> doProcess(TicketParamVO ticketParam);
   /**
    * Gets only the parameter, not the list doProcess returned.
    */
   void afterProcess(TicketParamVO ticketParam);
}
