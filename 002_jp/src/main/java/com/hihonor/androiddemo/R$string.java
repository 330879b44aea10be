/*
 * Resource ID of the app_name string, assigned at build time.
 */
package com.hihonor.androiddemo;

public final class R$string {
  public static final int app_name = 0x7f070000;
}
