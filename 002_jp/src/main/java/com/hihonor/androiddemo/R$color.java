/*
 * Resource IDs of the app's three theme colors, assigned at build time.
 */
package com.hihonor.androiddemo;

public final class R$color {
  public static final int colorAccent = 0x7f020000;
  public static final int colorPrimary = 0x7f020001;
  public static final int colorPrimaryDark = 0x7f020002;
}
