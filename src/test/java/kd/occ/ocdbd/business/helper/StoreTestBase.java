/*
 * Gives every test its own transaction and short builders for objects, entry rows, saves, amounts
 * and dates. begin opens a required transaction before each test. rollback marks it for rollback
 * and closes it afterwards. Nothing a test saves outlives it, so tests can reuse numbers such as
 * S1.
 */
package kd.occ.ocdbd.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Runs each test in a rolled back transaction, so the data a test saves is gone after it. */
public abstract class StoreTestBase {
  private TXHandle tx;

  @BeforeEach
  protected void begin() {
    tx = TX.required("test");
  }

  @AfterEach
  protected void rollback() {
    tx.markRollback();
    tx.close();
  }

  /** A new object of the entity, with pairs of property name and value. */
  protected static DynamicObject object(String entity, Object... keyValues) {
    DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
    // keyValues must hold name and value pairs. An odd count throws ArrayIndexOutOfBoundsException
    // on the last name, and a name that is not a String throws ClassCastException.
    for (int i = 0; i < keyValues.length; i += 2) {
      object.set((String) keyValues[i], keyValues[i + 1]);
    }
    return object;
  }

  /** Adds a row with pairs of property name and value to the head's entry; returns the head. */
  protected static DynamicObject row(DynamicObject head, String entry, Object... keyValues) {
    // The entry name is also used as the row's entity name. Returning the head lets calls nest, as
    // in save(row(object(...), ...)).
    DynamicObject row = object(entry, keyValues);
    head.getDynamicObjectCollection(entry).add(row);
    return head;
  }

  protected static DynamicObject save(DynamicObject object) {
    SaveServiceHelper.save(new DynamicObject[] {object});
    return object;
  }

  protected static BigDecimal amount(long value) {
    return BigDecimal.valueOf(value);
  }

  /** Midnight of today plus the days given. */
  protected static Date day(int days) {
    // Adds whole days in milliseconds, so day(-3) is 3 × 86400000 ms before today's midnight. The
    // long literal keeps the product from overflowing int.
    return new Date(TimeServiceHelper.today().getTime() + days * 86400000L);
  }
}
