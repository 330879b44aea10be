/*
 * Resource IDs of the square and round launcher icons, set by the build.
 */
package com.hihonor.androiddemo;

public final class R$mipmap {
  public static final int ic_launcher = 0x7f060000;
  public static final int ic_launcher_round = 0x7f060001;
}
