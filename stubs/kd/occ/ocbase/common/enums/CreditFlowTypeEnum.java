// Stand-in of the base module's credit flow types.
package kd.occ.ocbase.common.enums;

public enum CreditFlowTypeEnum {
  CREDIT_RETAIL_COLLECTION("5"),
  CREDIT_RETAIL_REJECT("6"),
  CREDIT_RETAIL_SWAP("7");

  private final String value;

  CreditFlowTypeEnum(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
