/*
 * Android resource ID for the ips array; code should use the field, not the number.
 */
package com.hihonor.androiddemo;

public final class R$array {
  public static final int ips = 0x7f010000;
}
