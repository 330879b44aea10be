package com.hihonor.hwddmp.authmanager.bluetooth;

public class BTAuthManager {
}
