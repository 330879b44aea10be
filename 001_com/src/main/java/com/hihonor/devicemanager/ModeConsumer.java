package com.hihonor.devicemanager;

import java.util.function.Consumer;

public final class ModeConsumer implements Consumer<Object> {
    public final int mode;
    public final Object target;

    /**
     * For mode 0, target is the manager and accept() receives a Device. For other modes, target is the
     * Service and accept() receives a Property.
     */
    public ModeConsumer(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    // Mode 0 attaches the manager to a device, any other mode adds a property to a service.
    @Override
    public final void accept(Object item) {
        switch (this.mode) {
            case 0:
                ((Device) item).profileManager = (DeviceManager2) this.target;
                return;
            default:
                Service.addProperty((Service) this.target, (Property) item);
                return;
        }
    }
}
