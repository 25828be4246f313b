// Stand-in of the base module's channel helper.
package kd.occ.ocbase.common.util.pos;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ChannelUtil {
  /** Adds to the set the ids of every channel class below those already in it. */
  public static void getAllChannelClass(Set<Long> channelClassIds) {
    int size;
    do {
      size = channelClassIds.size();
      QueryServiceHelper.query("ocdbd_channelclass", "id",
          new QFilter("parent", "in", channelClassIds).toArray())
          .forEach(channelClass -> channelClassIds.add(channelClass.getLong("id")));
    } while (channelClassIds.size() > size);
  }
}
