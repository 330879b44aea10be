package unnamed;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.devicemanager.DeviceManager2;

import java.util.concurrent.ExecutorService;

/**
 * The binder the device-manager service answers a proxy registration through. The answer
 * (transaction 1: success; 2: failure with code and message) is handed to the caller's
 * RegisterCallback on the manager's executor, or on the binder thread when there is none.
 */
public final class TaskHandler extends Binder {
    private static final int TRANSACTION_SUCCESS = 1;

    private static final int TRANSACTION_FAILURE = 2;

    private final DeviceManager2.RegisterCallback callback;

    private final ExecutorService executor;

    private int errorCode;

    private String message;

    private boolean success;

    public TaskHandler(DeviceManager2.RegisterCallback callback, ExecutorService executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != TRANSACTION_SUCCESS && code != TRANSACTION_FAILURE) {
            return super.onTransact(code, data, reply, flags);
        }
        success = code == TRANSACTION_SUCCESS;
        if (!success) {
            errorCode = data.readInt();
            message = data.readString();
        }
        if (executor != null && !executor.isShutdown()) {
            executor.execute(new ActionRunnable2(2, this));
        } else {
            runScheduled(this);
        }
        return true;
    }

    /**
     * Tells the caller the answer of the service.
     */
    public static void runScheduled(TaskHandler handler) {
        if (handler.callback == null) {
            return;
        }
        if (handler.success) {
            handler.callback.onSuccess();
        } else {
            handler.callback.onFailed(handler.errorCode, handler.message);
        }
    }
}
