/*
 * Applies each Map.Entry it receives to the response object stored as value, through
 * MbbHandShakeCmd.fillAuthDataResponse.
 */
package unnamed;

import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbHandShakeCmd;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbHiChainResponse;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Fills the captured HiChain response from each TLV entry it is given.
 */
public final class LoadedPrinterInfoConsumer implements Consumer {
    public final int type;

    public final Object value;

    public LoadedPrinterInfoConsumer(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public final void accept(Object item) {
        // value must be an MbbHiChainResponse and each item a Map.Entry, or the casts throw
        // ClassCastException.
        MbbHandShakeCmd.fillAuthDataResponse((MbbHiChainResponse) this.value, (Map.Entry) item);
    }
}
