// Stand-in of the host platform's business data service: whole objects from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
  public static DynamicObject newDynamicObject(String entity) {
    return new DynamicObject(new DynamicObjectType(entity));
  }

  public static DynamicObject loadSingle(Object pk, String entity) {
    return MemoryStore.find(entity, pk);
  }

  public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
    DynamicObject[] objects = load(entity, fields, filters, null, 1);
    return objects.length == 0 ? null : objects[0];
  }

  public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
    return load(entity, fields, filters, null, Integer.MAX_VALUE);
  }

  public static DynamicObject[] load(String entity, String fields, QFilter[] filters,
      String orderBy, int top) {
    // The fields argument is ignored and whole objects come back, whereas the platform's load
    // fills only the named properties.
    List<DynamicObject> objects = MemoryStore.load(entity, filters, orderBy);
    return objects.subList(0, Math.min(top, objects.size())).toArray(new DynamicObject[0]);
  }
}
