package com.prolificinteractive.materialcalendarview.b0;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class c_2 implements e_2 {

  private final DateFormat b = new SimpleDateFormat("d", Locale.getDefault());

  @Override
  public String a(com.prolificinteractive.materialcalendarview.b day) {
    // Pattern d gives the day of the month unpadded: the 5th formats as "5".
    return b.format(day.f());
  }
}
