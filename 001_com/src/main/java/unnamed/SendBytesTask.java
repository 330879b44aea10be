package unnamed;

import com.hihonor.hwddmp.authmanager.IAuthConnection;

/**
 * Posts bytes for one module on an auth connection, on the executor that runs it.
 */
public final class SendBytesTask implements Runnable {
    private final int module;

    private final IAuthConnection connection;

    private final byte[] data;

    public SendBytesTask(int module, IAuthConnection connection, byte[] data) {
        this.module = module;
        this.connection = connection;
        this.data = data;
    }

    @Override
    public void run() {
        connection.postBytes(module, 0, connection.getSeq(), data);
    }
}
