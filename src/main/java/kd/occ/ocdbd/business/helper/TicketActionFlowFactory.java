/*
 * Finds the voucher flow processor for a bill form. Only "ocpos_saleorder" has one, and all
 * callers share its single instance.
 */
package kd.occ.ocdbd.business.helper;

import java.util.Collections;
import java.util.Map;

/**
 * @description 礼券流水处理器工厂：按单据实体编码取处理器
 */
public class TicketActionFlowFactory {

    /**
     * The map is immutable, so adding a form means changing this declaration, not calling put at
     * run time.
     */
    private static final Map<String, TicketActionFlowProcessor> PROCESSORS =
            Collections.singletonMap("ocpos_saleorder", new SaleOrderTicketActionFlowProcessor());

    /**
     * @return the processor registered for the bill form, null for any other form
     */
    public static TicketActionFlowProcessor getService(String billFormId) {
        // Any form other than "ocpos_saleorder", including null, gets null.
        return PROCESSORS.get(billFormId);
    }
}
