// Stand-in of the host platform's data object type: the entity's or entry's name.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
  private final String name;

  public DynamicObjectType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
