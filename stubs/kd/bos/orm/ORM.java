// Stand-in of the host platform's ORM over the in-memory store.
package kd.bos.orm;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORM {
  public static ORM create() {
    return new ORM();
  }

  public List<DynamicObject> query(String entity, String fields, QFilter filter) {
    return Arrays.asList(BusinessDataServiceHelper.load(entity, fields, filter.toArray()));
  }
}
