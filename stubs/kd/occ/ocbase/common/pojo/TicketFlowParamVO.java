// Stand-in of the base module's gift-ticket flow parameter.
package kd.occ.ocbase.common.pojo;

import java.util.List;

public class TicketFlowParamVO {
  private List<Long> billIdList;
  private String billFormId;
  private String operType;

  public List<Long> getBillIdList() {
    return billIdList;
  }

  public void setBillIdList(List<Long> billIdList) {
    this.billIdList = billIdList;
  }

  public String getBillFormId() {
    return billFormId;
  }

  public void setBillFormId(String billFormId) {
    this.billFormId = billFormId;
  }

  public String getOperType() {
    return operType;
  }

  public void setOperType(String operType) {
    this.operType = operType;
  }
}
