package com.hihonor.hwddmp.devicemonitor;

public class HiPlayMonitor {
}
