// Stand-in of the host platform's data object: a map of property values, names case-insensitive.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
  private final DynamicObjectType type;
  private final Map<String, Object> values = new LinkedHashMap<>();

  public DynamicObject(DynamicObjectType type) {
    this.type = type;
  }

  public DynamicObjectType getDynamicObjectType() {
    return type;
  }

  /** A dotted name that is not itself a property walks through referenced objects. */
  public Object get(String name) {
    String key = name.trim().toLowerCase();
    int dot = key.indexOf('.');
    if (values.containsKey(key) || dot < 0) {
      return values.get(key);
    }
    Object head = values.get(key.substring(0, dot));
    return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
  }

  public void set(String name, Object value) {
    values.put(name.toLowerCase(), value);
  }

  public Object getPkValue() {
    Object id = get("id");
    return id instanceof Number ? (Object) ((Number) id).longValue() : id;
  }

  public String getString(String name) {
    Object value = get(name);
    return value == null ? null : value.toString();
  }

  public long getLong(String name) {
    Object value = get(name);
    if (value instanceof DynamicObject) {
      value = ((DynamicObject) value).getPkValue();
    }
    return value == null ? 0L : ((Number) value).longValue();
  }

  public int getInt(String name) {
    return (int) getLong(name);
  }

  public BigDecimal getBigDecimal(String name) {
    Object value = get(name);
    return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
  }

  public boolean getBoolean(String name) {
    return Boolean.TRUE.equals(get(name));
  }

  public Date getDate(String name) {
    return (Date) get(name);
  }

  public DynamicObject getDynamicObject(String name) {
    return (DynamicObject) get(name);
  }

  /** An entry not there yet is created empty. */
  public DynamicObjectCollection getDynamicObjectCollection(String name) {
    if (get(name) == null) {
      set(name, new DynamicObjectCollection(new DynamicObjectType(name)));
    }
    return (DynamicObjectCollection) get(name);
  }

  public Collection<Object> values() {
    return values.values();
  }

  /** A deep copy: referenced objects and entry rows are copied too. */
  public DynamicObject copy() {
    DynamicObject copy = new DynamicObject(type);
    values.forEach((key, value) -> copy.values.put(key, copyOf(value)));
    return copy;
  }

  private static Object copyOf(Object value) {
    if (value instanceof DynamicObjectCollection) {
      DynamicObjectCollection rows = (DynamicObjectCollection) value;
      DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType());
      rows.forEach(row -> copy.add(row.copy()));
      return copy;
    }
    return value instanceof DynamicObject ? ((DynamicObject) value).copy() : value;
  }
}
