/*
 * Consumer that, given an OtaCallback, calls onPrimaryEvent when mode is 0 and onSecondaryEvent
 * for any other mode. Only mode affects the outcome.
 */
package unnamed;

import java.util.function.Consumer;

public final class OtaEventNotifier implements Consumer {
    public final int mode;

    public OtaEventNotifier(int status, int mode) {
        this.mode = mode;
    }

    @Override
    public final void accept(Object callback) {
        switch (this.mode) {
            case 0:
                ((OtaCallback) callback).onPrimaryEvent();
                return;
            default:
                ((OtaCallback) callback).onSecondaryEvent();
                return;
        }
    }
}
