package com.hihonor.hwddmp.devicemonitor;

public class MovementMonitor {
}
