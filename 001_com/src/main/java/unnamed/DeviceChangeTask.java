/*
 * Runs deferred work for device-change delivery. With kind 0 it routes a DeviceChangeNotification
 * received by an observer stub to the matching DeviceObserverHub handler; with any other kind it
 * passes an OtaCallback to a Consumer. For notifications it drops ones without a change type,
 * checks under the hub's executor lock that the executor is still running, and hands ServiceReady
 * to that executor. It dispatches all other types on the current thread by enum ordinal.
 * OTA-related types first check the payload's type before notifying OTA listeners with a notifier
 * built for that event.
 */
package unnamed;

import android.os.Parcelable;

import com.hihonor.devicemanager.notification.DeviceChangeNotification;
import com.hihonor.devicemanager.ota.DeviceVersion;
import com.hihonor.devicemanager.parcelabledata.ParcelableInteger;

import java.util.function.Consumer;

public final class DeviceChangeTask implements Runnable {
    /**
     * Chooses the branch in run: 0 handles a device-change notification, and any other value runs
     * the OTA callback path.
     */
    public final int kind;

    public final Object owner;

    public final Object payload;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DeviceObserverHub.ObserverStub stub = (DeviceObserverHub.ObserverStub) owner;
                DeviceChangeNotification deviceChangeNotification = (DeviceChangeNotification) payload;
                // Calling getClass throws NullPointerException when the stub has no hub, before
                // anything is logged.
                stub.hub.getClass();
                DeviceChangeNotification.DeviceChangeType changType = deviceChangeNotification.a();
                // A notification without a change type is logged and dropped, so no observer hears
                // about it.
                if (changType == null) {
                    DeviceManagerSdkLog.error("Watcher", "changType is null, no need to notify.");
                    return;
                } else {
                    // The id is passed through CloudHelper.maskShortId before it reaches the log.
                    DeviceManagerSdkLog.info("Watcher", "dispatch: recv devChgNtfy, nid:" + CloudHelper.maskShortId(deviceChangeNotification.c())
                            + ", changeType:" + changType);
                    // The executor check and, for ServiceReady, the execute call both happen while
                    // holding executorLock; every other change type is dispatched after the lock
                    // is released, on this thread.
                    synchronized (stub.hub.executorLock) {
                        if (stub.hub.executor == null || stub.hub.executor.isShutdown()) {
                            DeviceManagerSdkLog.error("Watcher", "executorSvc is null or shutdown, return.");
                            return;
                        } else if (changType == DeviceChangeNotification.DeviceChangeType.ServiceReady) {
                            stub.hub.executor.execute(new ServiceReadyRunnable(stub));
                            return;
                        }
                    }

                    // Routes by the change type's ordinal, so reordering the enum constants
                    // changes which handler runs; ordinal 4 and unlisted ordinals match no case
                    // but still reach the completion log.
                    switch (deviceChangeNotification.a().ordinal()) {
                        case 0:
                            DeviceObserverHub.handleOnlineStatusChanged(stub.hub, deviceChangeNotification);
                            break;
                        case 1:
                            DeviceObserverHub.handleDeviceRegistered(stub.hub, deviceChangeNotification);
                            break;
                        case 2:
                            DeviceObserverHub.handleDeviceUnregistered(stub.hub, deviceChangeNotification);
                            break;
                        case 3:
                            DeviceObserverHub.handleProfileChanged(stub.hub, deviceChangeNotification);
                            break;
                        case 5:
                            DeviceObserverHub.handleDeviceNodeChanged(stub.hub, deviceChangeNotification);
                            break;
                        case 6:
                            // OTA cases first check the payload type; a payload of another type,
                            // or none, notifies nobody and falls through to the completion log.
                            Parcelable statusPayload = deviceChangeNotification.d();
                            if (statusPayload instanceof ParcelableInteger) {
                                int otaStatus = ((ParcelableInteger) statusPayload).a();
                                // The same OtaEventNotifier class serves this status case with
                                // second argument 0 and the install case below with 1.
                                DeviceObserverHub.notifyOtaListeners(stub.hub, deviceChangeNotification.c(), otaStatus, new OtaEventNotifier(otaStatus, 0));
                                break;
                            }
                            break;
                        case 7:
                            Parcelable progress = deviceChangeNotification.d();
                            if (progress instanceof ParcelableInteger) {
                                int percent = ((ParcelableInteger) progress).a();
                                // The integer value goes both to notifyOtaListeners and into the
                                // notifier built for it.
                                DeviceObserverHub.notifyOtaListeners(stub.hub, deviceChangeNotification.c(), percent, new OtaFinishedNotifier(percent));
                                break;
                            }
                            break;
                        case 8:
                            Parcelable message = deviceChangeNotification.d();
                            if (message instanceof DeviceVersion) {
                                DeviceObserverHub.notifyOtaListeners(stub.hub, deviceChangeNotification.c(), message, new VersionTask(message));
                                break;
                            }
                            break;
                        case 9:
                            Parcelable data = deviceChangeNotification.d();
                            if (data instanceof DeviceVersion) {
                                // Unlike case 8, the version object is wrapped in a
                                // DispatchConsumer with kind 0.
                                DeviceObserverHub.notifyOtaListeners(stub.hub, deviceChangeNotification.c(), data, new DispatchConsumer(0, data));
                                break;
                            }
                            break;
                        case 10:
                            Parcelable downloadPayload = deviceChangeNotification.d();
                            if (downloadPayload instanceof ParcelableInteger) {
                                int downloadStatus = ((ParcelableInteger) downloadPayload).a();
                                DeviceObserverHub.notifyOtaListeners(stub.hub, deviceChangeNotification.c(), downloadStatus, new IntStateNotifier(downloadStatus));
                                break;
                            }
                            break;
                        case 11:
                            Parcelable installPayload = deviceChangeNotification.d();
                            if (installPayload instanceof ParcelableInteger) {
                                int installStatus = ((ParcelableInteger) installPayload).a();
                                DeviceObserverHub.notifyOtaListeners(stub.hub, deviceChangeNotification.c(), installStatus, new OtaEventNotifier(installStatus, 1));
                                break;
                            }
                            break;
                        case 12:
                            DeviceObserverHub.onDeviceChanged(stub.hub, deviceChangeNotification);
                            break;
                        case 13:
                            DeviceObserverHub.onDeviceStateChanged(stub.hub, deviceChangeNotification);
                            break;
                        case 14:
                            DeviceObserverHub.handleCharacteristicChanged(stub.hub, deviceChangeNotification);
                            break;
                        case 15:
                            DeviceObserverHub.handleLinkStateChanged(stub.hub, deviceChangeNotification);
                            break;
                        case 16:
                            DeviceObserverHub.handleEarphoneCfgChanged(stub.hub, deviceChangeNotification);
                            break;
                        case 17:
                            DeviceObserverHub.notifyDeviceListObservers(stub.hub);
                            break;
                        default:
                            break;
                    }
                    // Logged after every dispatched type, including ones that matched no case or
                    // skipped notification because of a wrong payload.
                    DeviceManagerSdkLog.info("Watcher", "on" + deviceChangeNotification.a() + ", msg send to observers done");
                    return;
                }
            // Every path of case 0 returns, so only a nonzero kind gets here; owner must be a
            // Consumer and payload an OtaCallback, or the cast throws.
            default:
                ((Consumer)owner).accept((OtaCallback)payload);
                return;
        }
    }

    /**
     * Stores the three values unchecked; their types are only checked by the casts in run.
     */
    public DeviceChangeTask(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }
}
