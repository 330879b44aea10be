package unnamed;

import com.hihonor.devicemanager.DeviceManager2;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.dexmanage.LocalResourceManager;
import com.hihonor.hwddmp.service.DeviceMonitorService;

/**
 * Runs one deferred call on target, chosen by kind: 2 clears a device manager's service, 3 runs
 * a log writer's loop, 4 deletes expired local resources and 7 ticks an offline BLE node out.
 * The target must have the matching type.
 */
public final class LogEventLoopTask implements Runnable {
    private final int kind;
    private final Object target;

    public LogEventLoopTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                DeviceManager2.clearService((DeviceManager2) target);
                return;
            case 3:
                LogEventWriter.runLoop((LogEventWriter) target);
                return;
            case 4:
                LocalResourceManager.runDeleteTask((LocalResourceManager) target);
                return;
            case 7:
                DeviceMonitorService.lambdaDoTickoutOfflineNode((DeviceInfo) target);
                return;
            default:
                throw new IllegalArgumentException("unknown kind " + kind);
        }
    }
}
