// Stand-in of the base module's null-safe data object helper.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {
  public static Object get(DynamicObject object, String key) {
    return object == null ? null : object.get(key);
  }

  public static String getString(DynamicObject object, String key) {
    return object == null ? null : object.getString(key);
  }

  public static long getLong(DynamicObject object, String key) {
    return object == null ? 0L : object.getLong(key);
  }

  public static BigDecimal getBigDecimal(DynamicObject object, String key) {
    return object == null ? BigDecimal.ZERO : object.getBigDecimal(key);
  }

  public static DynamicObject getDynamicObject(DynamicObject object, String key) {
    return object == null ? null : object.getDynamicObject(key);
  }

  public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject object, String key) {
    return object == null ? null : object.getDynamicObjectCollection(key);
  }

  public static long getPkValue(DynamicObject object) {
    return object == null ? 0L : object.getLong("id");
  }
}
