package com.hihonor.hwddmp.cloudlink;

/**
 * Listener type of CloudLink for received push messages; CloudLink does not support it and only logs, so it
 * declares no members.
 */
public interface ReceiveMessageCallback {
}
