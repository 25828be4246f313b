// Stand-in of the base module's string helper.
package kd.occ.ocbase.common.util;

public class StringUtils {
  public static String join(String separator, Object[] values) {
    return kd.bos.dataentity.utils.StringUtils.join(values, separator);
  }
}
