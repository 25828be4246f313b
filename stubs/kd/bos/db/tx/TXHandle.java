// Stand-in of the host platform's transaction scope: a rolled back scope puts the in-memory store
// back as it was when the scope began.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class TXHandle {
  private final Map<String, Map<Long, DynamicObject>> snapshot = MemoryStore.snapshot();
  private boolean rollback;

  TXHandle() {
  }

  public void markRollback() {
    rollback = true;
  }

  public void close() {
    if (rollback) {
      MemoryStore.restore(snapshot);
    }
  }
}
