/*
 * Stand-in for the AI engine's text-recognition result callback (a binder stub, relocated to package
 * "remote"): the engine answers with a result bundle or an error code.
 */
package remote;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public abstract class TextResultCallbackStub extends Binder implements IInterface {
    public abstract void onResult(Bundle result) throws RemoteException;

    public abstract void onError(int errorCode) throws RemoteException;

    @Override
    public IBinder asBinder() {
        return this;
    }
}
