// Stand-in of the host platform's log factory.
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {
  public static Log getLog(Class<?> type) {
    return new Log(Logger.getLogger(type.getName()));
  }
}
