// Stand-in of the host platform's log, over java.util.logging.
package kd.bos.logging;

import java.util.logging.Logger;

public class Log {
  private final Logger logger;

  Log(Logger logger) {
    this.logger = logger;
  }

  public void info(String message) {
    logger.info(message);
  }

  public void error(String message) {
    logger.severe(message);
  }
}
