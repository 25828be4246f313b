// Stand-in of the base module's ticket query parameter; only ITicketInfoProcessor names it.
package kd.occ.ocbase.common.pojo;

public class TicketParamVO {
}
