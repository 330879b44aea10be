package com.hihonor.devicemanager;

import java.util.function.Consumer;

public final class ModeConsumer implements Consumer<Object> {
    public final int mode;
    public final Object target;

    /**
     * For mode 0, obj is the manager and accept() receives a Device. For other modes, obj is the
     * Service and accept() receives a Property.
     */
    public ModeConsumer(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    // Mode 0 attaches the manager to a device, any other mode adds a property to a service.
    @Override
    public final void accept(Object obj) {
        int i = this.mode;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                ((Device) obj).profileManager = (DeviceManager2) obj2;
                return;
            default:
                Service.addProperty((Service) obj2, (Property) obj);
                return;
        }
    }
}
