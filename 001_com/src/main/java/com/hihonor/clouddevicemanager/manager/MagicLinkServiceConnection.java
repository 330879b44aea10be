/*
 * Publishes the bound service's binder interface into DeviceConfig.magicLinkApi, where other code
 * reads it under the same lock. On connect it also registers DeviceConfig.deathRecipient on that
 * binder. On disconnect it removes the recipient before clearing the field.
 */
package com.hihonor.clouddevicemanager.manager;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.hihonor.hwddmp.utils.LogUtil;

import java.util.NoSuchElementException;

import unnamed.MagicLinkApi;

/**
 * Keeps DeviceConfig.magicLinkApi in step with the bind state. Both callbacks hold
 * DeviceConfig.magicLinkLock, so this field is never swapped midway through another locked access.
 */
final class MagicLinkServiceConnection implements ServiceConnection {
    final DeviceConfig deviceConfig;

    MagicLinkServiceConnection(DeviceConfig deviceConfig) {
        this.deviceConfig = deviceConfig;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        synchronized (DeviceConfig.magicLinkLock) {
            LogUtil.i("DeviceConfig", new String[]{"MagicLinkAPI connected"});
            // If asInterface yields null, the field stays null and no death link is made.
            this.deviceConfig.magicLinkApi = MagicLinkApi.Stub.asInterface(iBinder);
            if (this.deviceConfig.magicLinkApi == null) {
                LogUtil.e("DeviceConfig", "MagicLinkAPI connected but null");
                return;
            }
            try {
                // linkToDeath throws RemoteException if the remote process has already died. The
                // interface is still kept in that case, but with no death notification.
                this.deviceConfig.magicLinkApi.asBinder().linkToDeath(this.deviceConfig.deathRecipient, 0);
            } catch (RemoteException e) {
                LogUtil.e("DeviceConfig", "linkToDeath RemoteException:" + e.getLocalizedMessage());
            } catch (NoSuchElementException e) {
                LogUtil.e("DeviceConfig", "linkToDeath NoSuchElementException:" + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        synchronized (DeviceConfig.magicLinkLock) {
            LogUtil.i("DeviceConfig", new String[]{"MagicLinkAPI disconnected"});
            // Covers a disconnect after a connect that produced a null interface.
            if (this.deviceConfig.magicLinkApi == null) {
                LogUtil.e("DeviceConfig", "MagicLinkAPI disconnected but null");
                return;
            }
            try {
                // unlinkToDeath throws NoSuchElementException when the recipient was never
                // registered, for example after linkToDeath failed on connect.
                this.deviceConfig.magicLinkApi.asBinder().unlinkToDeath(this.deviceConfig.deathRecipient, 0);
            } catch (NoSuchElementException e) {
                LogUtil.e("DeviceConfig", "unlinkToDeath NoSuchElementException:" + e.getLocalizedMessage());
            }
            // Cleared last and inside the lock, so later locked readers see null rather than a
            // dead interface.
            this.deviceConfig.magicLinkApi = null;
        }
    }
}
