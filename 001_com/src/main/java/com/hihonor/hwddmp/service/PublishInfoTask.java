/*
 * A Runnable that runs one of two calls on the executing thread: kind 0 casts arg to PublishInfo
 * for HeartbeatListener.verifyFoundDevice, and every other kind casts arg to DeviceRepository and
 * calls runClearProfile.
 */
package com.hihonor.hwddmp.service;

import com.hihonor.hwddmp.devicemonitor.PublishInfo;

public final class PublishInfoTask implements Runnable {
    public final int kind;
    public final Object arg;

    public PublishInfoTask(int opcode, Object arg) {
        this.kind = opcode;
        this.arg = arg;
    }

    @Override
    public final void run() {
        Object obj = this.arg;
        switch(this.kind) {
            case 0: {
                MonitorStrategy.HeartbeatListener.verifyFoundDevice((PublishInfo)obj);
                break;
            }
            default: {
                DeviceRepository.runClearProfile((DeviceRepository)obj);
                break;
            }
        }
    }
}
