// Stand-in of the base module's ticket information; only ITicketInfoProcessor names it.
package kd.occ.ocbase.common.pojo;

public class TicketsInfoVO {
}
