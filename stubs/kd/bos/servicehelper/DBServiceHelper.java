// Stand-in of the host platform's id service: unique longs within this process.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
  private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

  public static long genGlobalLongId() {
    return NEXT_ID.incrementAndGet();
  }
}
