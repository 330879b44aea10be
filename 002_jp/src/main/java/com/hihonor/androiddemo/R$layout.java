/*
 * Resource ID of the single layout, activity_main, assigned at build time.
 */
package com.hihonor.androiddemo;

public final class R$layout {
  public static final int activity_main = 0x7f050000;
}
