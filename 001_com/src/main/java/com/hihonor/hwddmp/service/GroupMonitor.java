package com.hihonor.hwddmp.service;

public class GroupMonitor {
}
