// Stand-in of the host platform's query service: plain rows from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
  public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
    return query(entity, fields, filters, null);
  }

  public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters,
      String orderBy) {
    return MemoryStore.query(entity, fields, filters, orderBy);
  }

  public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
    DynamicObjectCollection rows = query(entity, fields, filters);
    return rows.isEmpty() ? null : rows.get(0);
  }

  public static boolean exists(String entity, QFilter[] filters) {
    return queryOne(entity, "id", filters) != null;
  }

  public static boolean exists(String entity, Object pk) {
    return MemoryStore.find(entity, pk) != null;
  }
}
