// Stand-in of the host platform's form data model, which the host hands to the form's code.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;

public interface IDataModel {
  void deleteEntryData(String entryKey);

  void beginInit();

  void endInit();

  DynamicObjectCollection getEntryEntity(String entryKey);

  void batchInsertEntryRow(EntryProp entryProp, int index, DynamicObjectCollection rows);
}
