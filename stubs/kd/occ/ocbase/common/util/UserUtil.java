// Stand-in of the base module's user helper: the signed-in user belongs to the host, so the id
// is read from the system property occ.userid, 0 when unset.
package kd.occ.ocbase.common.util;

public class UserUtil {
  public static long getUserID() {
    return Long.getLong("occ.userid", 0L);
  }
}
