// Stand-in of the base module's POS date helper.
package kd.occ.ocbase.common.util.pos;

import java.util.Calendar;
import java.util.Date;

public class PosUnit {
  public static Date getDayAfter(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.add(Calendar.DATE, 1);
    return calendar.getTime();
  }
}
