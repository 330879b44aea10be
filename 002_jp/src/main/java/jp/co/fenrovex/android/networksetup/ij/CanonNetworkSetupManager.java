/*
 * Drives network setup through the SDK. The static factory loads the native libraries, waits for a
 * version number and builds a SetupExecutorFactory from it; the instance methods then use that
 * factory's executor to list access points and send the chosen one. Exception codes used here: 0
 * for no session, 1 for a failed SDK call and 2 for a null argument. A failure while fetching or
 * sending first calls cancelSetup, so the executor is cancelled before the exception reaches the
 * caller.
 */
package jp.co.fenrovex.android.networksetup.ij;

import android.content.Context;

import java.util.ArrayList;

import jp.co.fenrovex.bsd.ad.sdk.extension.command.setup.ApInfo;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.setup.SetupException;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.setup.SetupExecutor;
import jp.co.fenrovex.bsd.ad.sdk.extension.command.setup.SetupExecutorFactory;

public class CanonNetworkSetupManager {

    public SetupExecutorFactory session = null;

    public CanonNetworkSetupManager(SetupExecutorFactory session) {
        super();
        this.session = session;
    }

    public CanonNetworkSetupManager() {
        super();
    }

    /*
     * statics...
     */
    public static CanonNetworkSetupManager fetchPrinterTypeAndCreateManager(Context cont)
            throws CanonNetworkSetupException {
        // Runs on every call; System.loadLibrary does nothing for a library the same class loader
        // has already loaded.
        System.loadLibrary("subsetup");
        System.loadLibrary("sdk-extension");
        int printerManNo = 0;
        try {
            // Any exception while waiting becomes code 1; the returned number selects the factory
            // created on the next line.
            printerManNo = SetupExecutorFactory.waitForVersion(cont);
        } catch (Exception e) {
            throw new CanonNetworkSetupException(1);
        }
        SetupExecutorFactory sess = SetupExecutorFactory.create(printerManNo);
        return new CanonNetworkSetupManager(sess);
    }

    /*
     * public methods...
     */
    public ArrayList fetchApInfoList() throws CanonNetworkSetupException {
        // Code 0 means the manager came from the no-argument constructor or was given a null
        // factory.
        if (session == null) {
            throw new CanonNetworkSetupException(0);
        }
        ApInfo[] infoList = null;
        try {
            SetupExecutor executor = session.executor;
            if (executor == null) {
                // A missing executor is thrown here so that it takes the same cancel-and-code-1
                // path as an SDK failure.
                throw new SetupException();
            }
            infoList = executor.fetchApInfoList();
        } catch(Exception e) {
            cancelSetup();
            throw new CanonNetworkSetupException(1);
        }
        ArrayList retArray = new ArrayList();
        // A null or empty result gives an empty list, not an error.
        if (infoList == null || 0 == infoList.length) {
            return retArray;
        }
        // Each record is wrapped, not copied, so a later setPassword changes the same record that
        // sendApInfo passes on.
        for (int i = 0, initialCount = infoList.length; i < initialCount; i++) {
            retArray.add(new CanonApInfo(infoList[i]));
        }
        return retArray;
    }

    public void sendApInfo(CanonApInfo aInfo) throws CanonNetworkSetupException {
        if (session == null) {
            throw new CanonNetworkSetupException(0);
        }
        if (aInfo == null) {
            throw new CanonNetworkSetupException(2);
        }
        ApInfo info = aInfo.info;
        try {
            SetupExecutor executor = session.executor;
            if (executor == null) {
                throw new SetupException();
            }
            executor.sendApInfo(info);
        } catch(Exception e) {
            cancelSetup();
            throw new CanonNetworkSetupException(1);
        }
    }

    /**
     * Best effort: it returns quietly without a factory and swallows every failure, so the catch
     * blocks above can call it without replacing their code-1 exception.
     */
    public final void cancelSetup() {
        if (session == null) {
            return;
        }
        try {
            SetupExecutor executor = session.executor;
            if (executor == null) {
                throw new SetupException();
            }
            executor.cancel(true);
        } catch(Exception e) {}
    }
}
