// Stand-in of the host platform's transactions over the in-memory store.
package kd.bos.db.tx;

public class TX {
  /**
   * Each call opens its own snapshot scope, whereas the platform's required joins a transaction
   * that is already open.
   */
  public static TXHandle required(String name) {
    return new TXHandle();
  }
}
