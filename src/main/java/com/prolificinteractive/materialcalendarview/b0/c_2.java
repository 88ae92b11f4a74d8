/*
 * Formats a calendar day as its day of the month with no leading zero, for example 5 rather than
 * 05, using the default locale read when the formatter is created.
 */
package com.prolificinteractive.materialcalendarview.b0;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.format.DayFormatter;

public class c_2 implements DayFormatter {

  /**
   * One SimpleDateFormat is created per instance and reused by every format call.
   */
  private final DateFormat b = new SimpleDateFormat("d", Locale.getDefault());

  @Override
  public String format(CalendarDay day) {
    return b.format(day.getDate());
  }
}
