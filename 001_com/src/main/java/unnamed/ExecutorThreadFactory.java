/*
 * One ThreadFactory whose kind, set at construction, decides how each new thread is made. Kinds 0,
 * 2 and 3 and the default branch delegate to static factories on the auth, discovery and printer
 * classes. Kind 1 builds a named thread directly.
 */
package unnamed;

import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.discover.MopriaDiscovery;
import com.hihonor.hwddmp.printer.PrinterManager;
import com.hihonor.hwddmp.printer.PrinterServiceCore;

import java.util.concurrent.ThreadFactory;

public final class ExecutorThreadFactory implements ThreadFactory {
    public final int kind;

    public ExecutorThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0:
                return AuthManager.newThread(runnable);
            case 1:
                // CloudLinkService builds its callback thread in a private method; same name here.
                return new Thread(runnable, "NearbyMqttCallbacks");
            case 2:
                return MopriaDiscovery.createWaitThread(runnable);
            case 3:
                return PrinterManager.createStatusListenerThread(runnable);
            // Kind 4, and any other value including negative ones, lands here and gets the
            // sync-file thread.
            default:
                return PrinterServiceCore.newSyncFileThread(runnable);
        }
    }
}
