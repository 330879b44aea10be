package com.hihonor.hwddmp.cloudlink;

/**
 * Listener type of CloudLink for push-token events; CloudLink does not support it and only logs, so it
 * declares no members.
 */
public interface PushTokenCallback {
}
