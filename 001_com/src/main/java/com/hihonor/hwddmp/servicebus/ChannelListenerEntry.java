/*
 * Holds one client's registered listener of one of three kinds, with the caller's pid, uid,
 * package and bus name, and ties its lifetime to that listener's remote binder. Each setter
 * records the kind and links a death recipient to the listener's binder. If the remote process
 * dies, onBinderDied asks ChannelListenerManager to remove the entry by package and bus name.
 * unlinkToDeath closes auth connections and notifies the proxy and sheer channel managers for the
 * same package and bus pair, then detaches the recipient. Set the package and bus name before the
 * listener, so a failed link removes and logs the right entry.
 */
package com.hihonor.hwddmp.servicebus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.hihonor.android.util.HwLogEx;
import com.hihonor.hwddmp.authmanager.WifiAuthManager;
import com.hihonor.hwddmp.servicebus.proxychannel.ProxyChannelManager;
import com.hihonor.hwddmp.servicebus.sheerchannel.SheerChannelManager;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.PrintWriter;

class ChannelListenerEntry {

    /**
     * Values of type; getBinder uses the current type to pick which listener field supplies the
     * binder.
     */
    public static final int AUTH_LISTENER = 0;

    public static final int BUS_LISTENER = 1;

    public static final int CHANNEL_LISTENER = 2;

    private static final String TAG = "ChannelListenerEntry";

    // Record the listener interface of authmanager module
    private IAuthChannelListener authListener = null;

    // Record only the existing dataBusListener interface objects
    private IDataBusListener busListener = null;

    private IChannelListener channelListener = null;

    // Clean up listener objects after the listening process exits
    private ChannelListenerDeathRecipient death = null;

    private int devIdType;

    // Channel permission type, -1 when unset
    private int permType = -1;

    // business name
    private String myBusName = null;

    // Process id of the caller that registered the listener
    private int myPid = Binder.getCallingPid();

    // UID of the caller that registered the listener
    private int myUid = Binder.getCallingUid();

    // Package name of the caller that registered the listener
    private String myPkgName = null;

    // listener type: auth, bus or channel listener
    private int type;

    /**
     * Private, so createEntry is the only way to build an entry.
     */
    private ChannelListenerEntry() {
    }

    /**
     * All three cleanups are keyed only by package and bus name, not by listener kind.
     */
    private void clearResources() {
        WifiAuthManager.getInstance().closeConns(myPkgName, myBusName);
        ProxyChannelManager.getInstance().onBinderDied(myPkgName, myBusName);
        SheerChannelManager.getInstance().onBinderDied(myPkgName, myBusName);
    }

    public static ChannelListenerEntry createEntry() {
        return new ChannelListenerEntry();
    }

    /**
     * Returns null when the listener for the current type was set to null, or when no setter has
     * run (type then defaults to AUTH_LISTENER while authListener is still null).
     */
    private IBinder getBinder() {
        switch (type) {
            case AUTH_LISTENER:
                if (authListener != null) {
                    return authListener.asBinder();
                }
                break;
            case BUS_LISTENER:
                if (busListener != null) {
                    return busListener.asBinder();
                }
                break;
            case CHANNEL_LISTENER:
                if (channelListener != null) {
                    return channelListener.asBinder();
                }
                break;
            default:
                break;
        }
        LogUtil.e(TAG, "getBinder: no listener");
        return null;
    }

    /**
     * The recipient is created once per entry; while it exists, later setter calls do not link
     * again.
     */
    private void linkToDeath() {
        if (death == null) {
            death = new ChannelListenerDeathRecipient(this);
            IBinder binder = getBinder();
            try {
                // With a null binder the recipient still stays assigned, so unlinkToDeath will
                // look for a binder again later.
                if (binder != null) {
                    binder.linkToDeath(death, 0);
                } else {
                    LogUtil.e(TAG, "linkToDeath: binder is null " + myBusName);
                }
            } catch (RemoteException e) {
                LogUtil.e(TAG, "linkToDeath, error: " + e.getMessage());
                onBinderDied();
            }
            LogUtil.i(TAG, "linkToDeath:" + myBusName);
        }
    }

    /**
     * Writes all identifying fields on one line for diagnostics.
     */
    public void dump(PrintWriter fout) {
        StringBuilder ret = new StringBuilder();
        ret.append("permType=").append(permType);
        ret.append(" type=").append(type);
        ret.append(" pid=").append(myPid);
        ret.append(" uid=").append(myUid);
        ret.append(" pkgName=").append(myPkgName);
        ret.append(" busName=").append(myBusName);
        ret.append(" devIdType=").append(devIdType);
        fout.println(ret);
    }

    public IAuthChannelListener getAuthListener() {
        return authListener;
    }

    public IDataBusListener getBusListener() {
        return busListener;
    }

    public IChannelListener getChannelListener() {
        return channelListener;
    }

    public int getDevIdType() {
        return devIdType;
    }

    public String getMyBusName() {
        return myBusName;
    }

    public int getMyPid() {
        return myPid;
    }

    public String getMyPkgName() {
        return myPkgName;
    }

    public int getMyUid() {
        return myUid;
    }

    public int getPermType() {
        return permType;
    }

    public int getType() {
        return type;
    }

    protected boolean hasDataBusListener(IDataBusListener listener) {
        if (listener == null) {
            LogUtil.e(TAG, "hasDataBusListener: invalid param");
            return false;
        }

        if (busListener == null) {
            LogUtil.e(TAG, "hasDataBusListener: entry has no busListener");
            return false;
        }

        // Compares the underlying binders rather than the wrapper objects, so two wrappers of the
        // same remote listener match.
        return listener.asBinder() == busListener.asBinder();
    }

    public void onBinderDied() {
        ChannelListenerManager manager = ChannelListenerManager.getInstance();
        LogUtil.i(TAG,
                "binderDied:" + "myPid=" + myPid + " myPkgName=" + myPkgName + " myBusName=" + myBusName);
        // busListener is null for auth and channel entries, so removal then relies on package and
        // bus name.
        manager.removeEntry(myPkgName, myBusName, busListener, true);
        HwLogEx.dubaid("DUBAI_TAG_DIST_BUS_CLEAN_SESSION",
                "uid=" + myUid + " pid=" + myPid);
    }

    public void setAuthListener(IAuthChannelListener listener) {
        type = AUTH_LISTENER;
        authListener = listener;
        linkToDeath();
    }

    // Cache dataBusListener objects
    public void setBusListener(IDataBusListener listener) {
        type = BUS_LISTENER;
        busListener = listener;
        linkToDeath();
    }

    public void setChannelListener(IChannelListener listener) {
        type = CHANNEL_LISTENER;
        channelListener = listener;
        linkToDeath();
    }

    public void setDevIdType(int type) {
        devIdType = type;
    }

    public void setMyBusName(String name) {
        myBusName = name;
    }

    public void setMyPkgName(String name) {
        myPkgName = name;
    }

    public void setPermType(int type) {
        permType = type;
    }

    /**
     * clearResources runs on every call, even when no recipient was ever linked. Clearing death
     * afterwards lets a later setter link a new recipient.
     */
    public void unlinkToDeath() {
        clearResources();
        if (death != null) {
            IBinder binder = getBinder();
            if (binder != null) {
                binder.unlinkToDeath(death, 0);
            } else {
                LogUtil.e(TAG, "unlinkToDeath: binder is null " + myBusName);
            }
            death = null;
            LogUtil.i(TAG, "unlinkToDeath:" + myBusName);
        }
    }
}
