// Stand-in of the host platform's query filter: a conjunction of property conditions that the
// in-memory store evaluates.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
  private final List<Object[]> conditions = new ArrayList<>();

  public QFilter(String property, String cp, Object value) {
    and(property, cp, value);
  }

  public QFilter and(String property, String cp, Object value) {
    conditions.add(new Object[] {property, cp.trim().toLowerCase(), value});
    return this;
  }

  public QFilter and(QFilter filter) {
    conditions.addAll(filter.conditions);
    return this;
  }

  public QFilter[] toArray() {
    return new QFilter[] {this};
  }

  public QFilter recombine() {
    return this;
  }

  public List<String> getProperties() {
    List<String> properties = new ArrayList<>();
    conditions.forEach(condition -> properties.add((String) condition[0]));
    return properties;
  }

  /** Whether the values that field gives for each property meet every condition. */
  public boolean test(Function<String, Object> field) {
    return conditions.stream().allMatch(c -> test(field.apply((String) c[0]), (String) c[1], c[2]));
  }

  private static boolean test(Object value, String cp, Object expected) {
    if (value == null) {
      return false;
    }
    if (cp.endsWith("in")) {
      Collection<?> values = expected instanceof Collection ? (Collection<?>) expected
          : Arrays.asList((Object[]) expected);
      boolean found = values.stream().anyMatch(v -> Integer.valueOf(0).equals(compare(value, v)));
      return cp.startsWith("not") != found;
    }
    Integer result = compare(value, expected);
    if (result == null) {
      return false;
    }
    switch (cp) {
      case "=":
        return result == 0;
      case "<":
        return result < 0;
      case "<=":
        return result <= 0;
      case ">":
        return result > 0;
      case ">=":
        return result >= 0;
      default:
        // Other operators that the platform's QFilter accepts, such as != and like, throw here.
        throw new IllegalArgumentException(cp);
    }
  }

  /**
   * Numbers compare by value, a referenced object by its id, dates by time, other values of one
   * class by their own order; null when the two can't be compared.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Integer compare(Object a, Object b) {
    a = normalize(a);
    b = normalize(b);
    if (a == null || b == null || a.getClass() != b.getClass() || !(a instanceof Comparable)) {
      return null;
    }
    return ((Comparable) a).compareTo(b);
  }

  private static Object normalize(Object value) {
    if (value instanceof DynamicObject) {
      value = ((DynamicObject) value).getPkValue();
    }
    return value instanceof Number ? new BigDecimal(value.toString()) : value;
  }
}
