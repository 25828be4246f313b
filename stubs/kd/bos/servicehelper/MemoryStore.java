// Stand-in of the host platform's database: each entity's saved objects, kept in memory as
// copies by id. A query runs over one row per row of the entry that its paths reach into.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
  private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();

  private MemoryStore() {
  }

  public static Map<String, Map<Long, DynamicObject>> snapshot() {
    Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
    tables.forEach((entity, table) -> {
      Map<Long, DynamicObject> rows = new LinkedHashMap<>();
      table.forEach((id, object) -> rows.put(id, object.copy()));
      copy.put(entity, rows);
    });
    return copy;
  }

  public static void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
    tables = snapshot;
  }

  /** Gives the object and its entry rows an id where they have none, then stores a copy. */
  public static void save(DynamicObject object) {
    assignIds(object);
    tables.computeIfAbsent(object.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
        .put(object.getLong("id"), object.copy());
  }

  private static void assignIds(DynamicObject object) {
    if (object.getLong("id") == 0) {
      object.set("id", DBServiceHelper.genGlobalLongId());
    }
    object.values().stream().filter(v -> v instanceof DynamicObjectCollection)
        .forEach(rows -> ((DynamicObjectCollection) rows).forEach(MemoryStore::assignIds));
  }

  static DynamicObject find(String entity, Object pk) {
    DynamicObject object = table(entity).get(((Number) pk).longValue());
    return object == null ? null : object.copy();
  }

  /** Copies of the whole objects that have a matching row. */
  static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
    return select(entity, "", filters, orderBy).stream().map(Row::head).distinct()
        .map(DynamicObject::copy).collect(Collectors.toList());
  }

  /** Plain rows keyed by each field as written, or by its alias; a reference gives its id. */
  static DynamicObjectCollection query(String entity, String fields, QFilter[] filters,
      String orderBy) {
    DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity));
    for (Row row : select(entity, fields, filters, orderBy)) {
      DynamicObject plain = result.addNew();
      for (String field : fields.split(",")) {
        String[] nameAlias = nameAlias(field);
        Object value = row.get(nameAlias[0]);
        plain.set(nameAlias[nameAlias.length - 1],
            value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
      }
    }
    return result;
  }

  /** A field as written, split into its path and, after "as", its alias. */
  private static String[] nameAlias(String field) {
    return field.trim().split("(?i)\\s+as\\s+");
  }

  private static Map<Long, DynamicObject> table(String entity) {
    return tables.getOrDefault(entity, Map.of());
  }

  private static List<Row> select(String entity, String fields, QFilter[] filters, String orderBy) {
    List<String> paths = new ArrayList<>();
    for (String field : fields.split(",")) {
      paths.add(nameAlias(field)[0]);
    }
    Arrays.stream(filters).forEach(filter -> paths.addAll(filter.getProperties()));
    // Only the first word is taken as the sort field and the second as its direction, so orderBy
    // names a single field here. The platform's queries sort by each comma-separated field in
    // turn.
    String[] order = orderBy == null ? new String[0] : orderBy.trim().split("\\s+");
    if (order.length > 0) {
      paths.add(order[0]);
    }
    List<Row> result = new ArrayList<>();
    for (DynamicObject head : table(entity).values()) {
      for (Row row : rows(head, paths)) {
        if (Arrays.stream(filters).allMatch(filter -> filter.test(row::get))) {
          result.add(row);
        }
      }
    }
    if (order.length > 0) {
      Comparator<Row> byField = (a, b) -> {
        Integer compared = QFilter.compare(a.get(order[0]), b.get(order[0]));
        return compared == null ? 0 : compared;
      };
      result.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
    }
    return result;
  }

  /** One row per row of the first entry that a path reaches into; one row when there is none. */
  private static List<Row> rows(DynamicObject head, List<String> paths) {
    for (String path : paths) {
      String entry = path.split("\\.")[0];
      if (head.get(entry) instanceof DynamicObjectCollection) {
        DynamicObjectCollection entryRows = head.getDynamicObjectCollection(entry);
        if (entryRows.isEmpty()) {
          return List.of(new Row(head, entry, null));
        }
        return entryRows.stream().map(r -> new Row(head, entry, r)).collect(Collectors.toList());
      }
    }
    return List.of(new Row(head, null, null));
  }

  /** A header and the entry row it is joined with; the entry's own name stands for the row's id. */
  private record Row(DynamicObject head, String entry, DynamicObject entryRow) {
    Object get(String path) {
      int dot = path.indexOf('.');
      if (entry == null || !entry.equalsIgnoreCase(dot < 0 ? path : path.substring(0, dot))) {
        return head.get(path);
      }
      if (entryRow == null) {
        return null;
      }
      return dot < 0 ? entryRow.getPkValue() : entryRow.get(path.substring(dot + 1));
    }
  }
}
