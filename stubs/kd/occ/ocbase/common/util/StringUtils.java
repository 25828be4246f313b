// Stand-in of the base module's string helper.
package kd.occ.ocbase.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {
  public static String join(String separator, Object[] values) {
    return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(separator));
  }
}
