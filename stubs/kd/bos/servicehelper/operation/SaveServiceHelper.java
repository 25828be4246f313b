// Stand-in of the host platform's save service: writes to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {
  public static void save(DynamicObject[] objects) {
    for (DynamicObject object : objects) {
      MemoryStore.save(object);
    }
  }

  public static void update(DynamicObject[] objects) {
    save(objects);
  }

  public static void update(DynamicObject object) {
    MemoryStore.save(object);
  }
}
