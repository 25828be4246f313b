// Stand-in of the host platform's entry property of a form.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp {
  private final String name;

  public EntryProp(String name, DynamicObjectType type) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
