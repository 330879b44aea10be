/*
 * A Consumer that calls onFinished on each OtaCallback it is given; its int constructor argument
 * is not stored.
 */
package unnamed;

import java.util.function.Consumer;

public final class OtaFinishedNotifier implements Consumer {
    public OtaFinishedNotifier(int i) {
    }

    @Override // java.util.function.Consumer
    public final void accept(Object callback) {
        ((OtaCallback) callback).onFinished();
    }
}
