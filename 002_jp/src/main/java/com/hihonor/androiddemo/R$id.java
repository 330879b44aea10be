/*
 * View resource IDs, one per demo action: network config, status, starting and stopping discovery,
 * and printing.
 */
package com.hihonor.androiddemo;

public final class R$id {
  public static final int config_net = 0x7f040000;
  public static final int get_status = 0x7f040001;
  public static final int start_discovery = 0x7f040002;
  public static final int start_print = 0x7f040003;
  public static final int stop_discovery = 0x7f040004;
}
