/*
 * Passes a binder death on to the ChannelListenerEntry it was built with.
 */
package com.hihonor.hwddmp.servicebus;

import android.os.IBinder;

/**
 * Channel listener death recipient.
 *
 */
class ChannelListenerDeathRecipient implements IBinder.DeathRecipient {
    private ChannelListenerEntry entry;

    ChannelListenerDeathRecipient(ChannelListenerEntry entry) {
        this.entry = entry;
    }

    @Override
    public void binderDied() {
        if (this.entry != null) {
            this.entry.onBinderDied();
            // Dropping the entry makes later death calls do nothing.
            this.entry = null;
        }
    }
}
