package unnamed;

import com.hihonor.devicemanager.ota.DeviceVersion;

import java.util.function.Consumer;

/**
 * Dispatches on opcode; the consumed object is cast to OtaCallback in both branches.
 */
public final class DispatchConsumer implements Consumer {
    public final int opcode;
    public final Object payload;

    public DispatchConsumer(int i, Object obj) {
        this.opcode = i;
        this.payload = obj;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        int opcode = this.opcode;
        Object payload = this.payload;
        switch (opcode) {
            case 0: {
                OtaCallback callback = (OtaCallback) obj;
                DeviceVersion version = (DeviceVersion) payload;
                callback.onCheckComplete();
                return;
            }
            // Any nonzero opcode runs the change task on a new thread, so accept returns without
            // waiting for it.
            default: {
                Consumer consumer = (Consumer) payload;
                OtaCallback callback = (OtaCallback) obj;
                new Thread(new DeviceChangeTask(1, consumer, callback)).start();
                return;
            }
        }
    }
}
