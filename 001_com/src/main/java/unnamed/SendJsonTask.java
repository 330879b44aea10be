package unnamed;

import com.hihonor.hwddmp.authmanager.IAuthConnection;

import org.json.JSONObject;

/**
 * Posts a JSON message for one module on an auth connection, on the executor that runs it.
 */
public final class SendJsonTask implements Runnable {
    private final int module;

    private final IAuthConnection connection;

    private final JSONObject message;

    public SendJsonTask(int module, IAuthConnection connection, JSONObject message) {
        this.module = module;
        this.connection = connection;
        this.message = message;
    }

    @Override
    public void run() {
        connection.postMessage(module, 0, connection.getSeq(), message);
    }
}
