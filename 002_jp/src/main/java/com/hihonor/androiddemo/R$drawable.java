/*
 * Drawable resource IDs assigned by the build; code should use the fields, since the numbers can
 * change.
 */
package com.hihonor.androiddemo;

public final class R$drawable {
  public static final int ic_dashboard_black_24dp = 0x7f030001;
  public static final int ic_home_black_24dp = 0x7f030002;
  public static final int ic_launcher_background = 0x7f030003;
  public static final int ic_launcher_foreground = 0x7f030004;
  public static final int ic_notifications_black_24dp = 0x7f030005;
}
