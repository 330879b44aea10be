package com.hihonor.hwddmp.client;

public class DeviceManager {
}
