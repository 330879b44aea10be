/*
 * Runnable that holds a name and a type and, when run, passes them to
 * AuthManagerProtocolCallback.stopModuleDiscovery, type first.
 */
package com.hihonor.hwddmp.authmanager;

public final class AuthTask implements Runnable {
    public final String name;
    public final int type;

    public AuthTask(String name, int type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public final void run() {
        AuthManagerProtocolCallback.stopModuleDiscovery(this.type, this.name);
    }
}
