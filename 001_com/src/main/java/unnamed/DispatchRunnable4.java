/*
 * Holds a deferred call: run() invokes one of five static methods on owner with the two stored
 * arguments, chosen by mode, so different components can hand a single Runnable type to an
 * executor.
 */
package unnamed;

import com.hihonor.clouddevicemanager.manager.DeviceConfig;
import com.hihonor.clouddevicemanager.service.IOperationCallback;
import com.hihonor.clouddevicemanager.service.IRequestCallback;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.commom.bluetooth.status.CallbackManager;
import com.hihonor.hwddmp.discover.commom.bluetooth.status.constants.SwitchStatusConstants;
import com.hihonor.print.PrinterId;
import com.hihonor.print.service.share.DeviceManagerCommunicator;
import com.hihonor.print.service.wrapper.NearbyDeviceWrapper;

import java.util.List;

public final class DispatchRunnable4
    implements Runnable
{

    /**
     * Selects the call in run(): 0 and 1 target DeviceConfig, 2 targets CallbackManager, 3 targets
     * DeviceManagerCommunicator, and any other value targets NearbyDeviceWrapper.
     */
    public final int mode;
    public final Object owner;
    public final Object firstArg;
    public final Object secondArg;

    @Override
    public final void run()
    {
        // Each case casts owner and both arguments to the types its call needs. A mode that does
        // not match the stored objects fails with ClassCastException here, not at construction.
        switch (mode)
        {
        default:
            NearbyDeviceWrapper.invokeVerifyDevice((NearbyDeviceWrapper)owner, (DeviceInfo)secondArg, (NearbyDeviceWrapper.OnVerifyCallback)firstArg);
            return;

        case 0:
            DeviceConfig.sendCloudRequest((DeviceConfig)owner, (String)secondArg, (IOperationCallback)firstArg);
            return;

        case 1:
            DeviceConfig.registerStDeviceFunc((DeviceConfig)owner, (IRequestCallback)firstArg, (String)secondArg);
            return;

        case 2:
            CallbackManager.dispatchSwitchStatus((CallbackManager)owner, (List)secondArg, (SwitchStatusConstants)firstArg);
            return;

        case 3:
            DeviceManagerCommunicator.notifyPrinter((DeviceManagerCommunicator)owner, (PrinterId)firstArg, (String)secondArg);
            break;
        }
    }

    /**
     * Fixes mode at 3, so run() notifies the printer with this id and message.
     */
    public DispatchRunnable4(DeviceManagerCommunicator devicemanagercommunicator, PrinterId printerid, String message)
    {
        mode = 3;
        owner = devicemanagercommunicator;
        firstArg = printerid;
        secondArg = message;
    }

    /**
     * Parameter order differs from field order: second is stored before first, and kind becomes
     * mode.
     */
    public DispatchRunnable4(Object target, Object second, Object first, int kind)
    {
        mode = kind;
        owner = target;
        secondArg = second;
        firstArg = first;
    }
}
