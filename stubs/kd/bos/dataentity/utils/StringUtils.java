// Stand-in of the host platform's string helper.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {
  public static String join(Object[] values, String separator) {
    return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(separator));
  }
}
