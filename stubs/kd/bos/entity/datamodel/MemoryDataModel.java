// Stand-in of the host platform's form model: holds the entries of one form in memory.
package kd.bos.entity.datamodel;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MemoryDataModel implements IDataModel {
  private final DynamicObject form = new DynamicObject(new DynamicObjectType("form"));

  @Override
  public void deleteEntryData(String entryKey) {
    getEntryEntity(entryKey).clear();
  }

  /**
   * Empty here. The platform's model stops raising property-change events until endInit, and this
   * model raises none.
   */
  @Override
  public void beginInit() {
  }

  @Override
  public void endInit() {
  }

  @Override
  public DynamicObjectCollection getEntryEntity(String entryKey) {
    return form.getDynamicObjectCollection(entryKey);
  }

  /** Inserts at the index the rows that the entry does not hold yet. */
  @Override
  public void batchInsertEntryRow(EntryProp entryProp, int index, DynamicObjectCollection rows) {
    DynamicObjectCollection entry = getEntryEntity(entryProp.getName());
    entry.addAll(index, rows.stream().filter(row -> !entry.contains(row)).collect(Collectors.toList()));
  }
}
