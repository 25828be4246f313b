// Stand-in of the base module's gift-ticket flow record as returned to callers.
package kd.occ.ocbase.common.pojo;

import java.util.Date;

public class TicketActionFlowVO {
  private Long id;
  private String billFormId;
  private Long billId;
  private String billNo;
  private String operType;
  private Date createTime;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getBillFormId() {
    return billFormId;
  }

  public void setBillFormId(String billFormId) {
    this.billFormId = billFormId;
  }

  public Long getBillId() {
    return billId;
  }

  public void setBillId(Long billId) {
    this.billId = billId;
  }

  public String getBillNo() {
    return billNo;
  }

  public void setBillNo(String billNo) {
    this.billNo = billNo;
  }

  public String getOperType() {
    return operType;
  }

  public void setOperType(String operType) {
    this.operType = operType;
  }

  public Date getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }
}
