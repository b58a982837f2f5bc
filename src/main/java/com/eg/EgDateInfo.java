package com.eg;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The current date and time as text.
 */
public class EgDateInfo {

  /**
   * Default time zone, to the second; a new formatter each call, as SimpleDateFormat isn't
   * thread-safe.
   */
  public String egetDate()
  {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
  }
}
