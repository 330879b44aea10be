package unnamed;

import java.util.function.Consumer;

public final class ResultConsumer2 implements Consumer {
    public final int mode;

    /**
     * The first argument is ignored; only the second sets the mode.
     */
    public ResultConsumer2(int i, int i1) {
        this.mode = i1;
    }

    /**
     * Mode 0 fires the primary event; any other mode fires the secondary one.
     */
    @Override
    public final void accept(Object obj) {
        switch (this.mode) {
            case 0:
                ((OtaCallback) obj).onPrimaryEvent();
                return;
            default:
                ((OtaCallback) obj).onSecondaryEvent();
                return;
        }
    }
}
