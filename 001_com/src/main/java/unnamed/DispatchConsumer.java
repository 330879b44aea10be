/*
 * A Consumer applied to an OtaCallback listener, with the action chosen by opcode. Opcode 0 calls
 * onCheckComplete, and any other value starts a new thread that runs a DeviceChangeTask built from
 * the payload, cast to Consumer, and the listener.
 */
package unnamed;

import com.hihonor.devicemanager.ota.DeviceVersion;

import java.util.function.Consumer;

public final class DispatchConsumer implements Consumer {
    public final int opcode;
    public final Object payload;

    public DispatchConsumer(int opcode, Object payload) {
        this.opcode = opcode;
        this.payload = payload;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object listener) {
        Object payload = this.payload;
        switch (this.opcode) {
            // Here the payload must be a DeviceVersion or the cast throws ClassCastException; the
            // callback gets no argument.
            case 0: {
                OtaCallback callback = (OtaCallback) listener;
                DeviceVersion version = (DeviceVersion) payload;
                callback.onCheckComplete();
                return;
            }
            // The work runs on a new thread, so accept returns before the task does.
            default: {
                Consumer consumer = (Consumer) payload;
                OtaCallback callback = (OtaCallback) listener;
                new Thread(new DeviceChangeTask(1, consumer, callback)).start();
                return;
            }
        }
    }
}
