/*
 * Keeps classic Bluetooth discovery running while any module holds a subscription, and forwards
 * each found device to every subscribed module. startDiscovery and stopDiscovery record
 * subscriptions in two maps under mSubscribeLock, then queue START or STOP messages to a handler
 * on a private HandlerThread. That thread calls UniBrApi.startScan or stopScan with the one shared
 * mUniBrCallback. A broadcast receiver rebuilds the thread and restarts scanning when the adapter
 * turns on, and queues a stop when it turns off; onDestroy tears this down and clears the
 * singleton.
 */
package com.hihonor.hwddmp.discover;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.hihonor.hwddmp.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 经典蓝牙内部封装的统一管理类
 *
 */
public class UniBrManager
{
    private static final String TAG = "UniBrManager";

    /**
     * Message codes handled by UniBrHandler; START_DISCOVERY and RECOVER both lead to startScan.
     */
    private static final int START_DISCOVERY = 100;

    private static final int STOP_DISCOVERY = 101;

    private static final int RECOVER = 102;

    /**
     * volatile so the double-checked locking in getInstance sees a fully built instance; onDestroy
     * sets it back to null.
     */
    private static volatile UniBrManager sSingleton;

    /**
     * Set by the constructor and used to register and unregister mStateChangeReceiver.
     */
    private static Context sContext;

    /**
     * Module name to its subscriptions; the lists are read and changed only while holding
     * mSubscribeLock, and a module's key is removed once its list empties.
     */
    private final ConcurrentHashMap<String, List<SubscribeInfo>> mSubscribeInfoMap
            = new ConcurrentHashMap<>();

    /**
     * One callback per module, so a later startDiscovery for the same module replaces the earlier
     * callback.
     */
    private final ConcurrentHashMap<String, InnerDiscoveryCallback> mDiscoveryCallbackMap
            = new ConcurrentHashMap<>();

    private final Object mSubscribeLock = new Object();

    private UniBrApi mUniBrApi = null;

    /**
     * Created by initHandler only while Bluetooth is on, so thread and handler stay null if the
     * adapter was off at construction, until STATE_ON arrives.
     */
    private HandlerThread mUniBrThread = null;

    private UniBrHandler mUniBrHandler = null;

    private BroadcastReceiver mStateChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (context == null || intent == null)
            {
                Log.e(TAG, "onReceive: input error");
                return;
            }
            String action = intent.getAction();
            if (action == null)
            {
                Log.e(TAG, "onReceive: action is null");
                return;
            }
            switch (action)
            {
                case Intent.ACTION_SCREEN_OFF:
                    Log.i(TAG, "onReceive: ACTION_SCREEN_OFF");
                    break;
                case Intent.ACTION_SCREEN_ON:
                    Log.i(TAG, "onReceive: ACTION_SCREEN_ON");
                    break;
                // The thread and handler are rebuilt first because recover sends through
                // mUniBrHandler; subscriptions kept while Bluetooth was off then restart the scan.
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON)
                    {
                        Log.i(TAG, "onReceive: STATE_ON");
                        initHandler();
                        if (mSubscribeInfoMap.size() > 0)
                        {
                            recover();
                        }
                    } else if (state == BluetoothAdapter.STATE_OFF)
                    {
                        Log.i(TAG, "onReceive: STATE_OFF");
                        reset();
                    } else
                    {
                        Log.i(TAG, "onReceive: do nothing");
                    }
                    break;
                // ACTION_LOCAL_NAME_CHANGED is registered but lands here and is ignored.
                default:
                    break;
            }
        }
    };

    /**
     * Runs on mUniBrThread, so scan starts and stops happen on one thread in the order queued. It
     * holds the manager weakly, so queued messages do not keep it reachable, and drops a message
     * once the manager is gone.
     */
    private static class UniBrHandler extends Handler
    {
        WeakReference<UniBrManager> mReference;

        UniBrHandler(UniBrManager uniBrManager, Looper loop)
        {
            super(loop);
            mReference = new WeakReference<>(uniBrManager);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg == null)
            {
                Log.e(TAG, "handleMessage: msg is null");
                return;
            }

            UniBrManager uniBrManager = mReference.get();
            if (uniBrManager == null)
            {
                Log.e(TAG, "handleMessage: uniBrManager is null");
                return;
            }
            switch (msg.what)
            {
                case START_DISCOVERY:
                    Log.i(TAG, "START_DISCOVERY");
                    uniBrManager.startScan();
                    break;
                case STOP_DISCOVERY:
                    Log.i(TAG, "STOP_DISCOVERY");
                    uniBrManager.stopScan();
                    break;
                case RECOVER:
                    Log.i(TAG, "RECOVER");
                    uniBrManager.startScan();
                    break;
                default:
                    Log.i(TAG, "default");
                    break;
            }
        }
    }

    /**
     * One callback shared by every subscription; UniBrApi receives this same object on both start
     * and stop.
     */
    private IUniBrScanCallback mUniBrCallback = new IUniBrScanCallback()
    {
        @Override
        public void onDeviceFound(BluetoothDevice device)
        {
            if (needReportNDDevice(device))
            {
                // Builds one DeviceInfo with the device name, the address passed through
                // UniBleUtils.shaEncrypt as id, and a BR connect address carrying the raw address.
                DeviceInfo.Builder devInfoBuider = new DeviceInfo.Builder();
                devInfoBuider.setDeviceName(device.getName());
                devInfoBuider.setDeviceIdHash(UniBleUtils.shaEncrypt(device.getAddress()));
                DeviceInfo devInfo = devInfoBuider.build();

                ConnectAddr connectAddr = new ConnectAddr(ConnectType.BR, device.getAddress());
                devInfo.addConnectAddr(connectAddr);
                // Delivered once per module, not per subscription: a module with three
                // subscription ids gets one onDeviceFound call. The lock keeps the maps from
                // changing during the loop.
                synchronized (mSubscribeLock)
                {
                    for (Map.Entry<String, List<SubscribeInfo>> entry : mSubscribeInfoMap
                            .entrySet())
                    {
                        String moduleName = entry.getKey();
                        LogUtil.e(TAG, "onDeviceFound br, deviceinfo is "
                                + devInfo.toString());
                        mDiscoveryCallbackMap.get(moduleName).onDeviceFound(devInfo);
                    }
                }
            }
        }
    };

    /**
     * The thread and handler are set up before the receiver is registered; an early STATE_ON then
     * finds the thread alive and does not start a second one.
     */
    private UniBrManager(Context context)
    {
        mUniBrApi = UniBrApi.getInstance(context);
        sContext = context;
        initHandler();
        registerReceiver();
    }

    /**
     * Quits the looper and drops both references; the next initHandler call with Bluetooth on
     * creates fresh ones.
     */
    private void freeHandler()
    {
        Log.i(TAG, "freeHandler: ");
        if (mUniBrThread != null)
        {
            mUniBrThread.quit();
            mUniBrThread = null;
        }
        if (mUniBrHandler != null)
        {
            mUniBrHandler = null;
        }
    }

    /**
     * getInstance
     *
     * @param context 上下文
     * @return UniBrManager
     */
    public static UniBrManager getInstance(Context context)
    {
        // Only the first caller's context is used; later calls return the same instance until
        // onDestroy clears it.
        if (sSingleton == null)
        {
            synchronized (UniBrManager.class)
            {
                if (sSingleton == null)
                {
                    sSingleton = new UniBrManager(context);
                }
            }
        }
        return sSingleton;
    }

    private void initHandler()
    {
        // With Bluetooth off no thread is created and mUniBrHandler keeps its old value.
        if (!UniBleUtils.checkAdapterStateOn())
        {
            Log.i(TAG, "initHandler: BT is off");
            return;
        }
        Log.i(TAG, "initHandler: ");
        // A live thread is reused, so repeated STATE_ON broadcasts add no threads; a thread that
        // has quit is replaced along with its handler.
        if (mUniBrThread == null || !mUniBrThread.isAlive())
        {
            mUniBrThread = new HandlerThread(TAG);
            mUniBrThread.start();
            Log.i(TAG, "new mUniBrHandler");
            mUniBrHandler = new UniBrHandler(this, mUniBrThread.getLooper());
        }
    }

    private boolean needReportNDDevice(BluetoothDevice device)
    {
        if (device == null)
        {
            Log.d(TAG, "needReportNDDevice in, device is null, not report");
            return false;
        }
        // LE-only devices are skipped; classic and dual-mode devices pass, but only if they report
        // a name.
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE)
        {
            Log.d(TAG, "needReportNDDevice in, but current device is ble");
            return false;
        }
        if (device.getName() == null)
        {
            Log.d(TAG, "needReportNDDevice in, current device name is null");
            return false;
        }
        return true;
    }

    /**
     * Reached only from STATE_ON right after initHandler, which has just ensured a handler exists
     * while Bluetooth is on.
     */
    private void recover()
    {
        Message msg = Message.obtain();
        msg.what = START_DISCOVERY;
        msg.obj = mUniBrCallback;
        mUniBrHandler.sendMessage(msg);
    }

    private void registerReceiver()
    {
        Log.i(TAG, "registerReceiver: ");
        if (sContext == null)
        {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
        sContext.registerReceiver(mStateChangeReceiver, intentFilter);
    }

    /**
     * Queues STOP_DISCOVERY without touching the subscription maps, so a later recover can restart
     * the same subscriptions.
     */
    private void reset()
    {
        Log.e(TAG, "reset");
        Message msg = Message.obtain();
        msg.what = STOP_DISCOVERY;
        if (mUniBrHandler == null)
        {
            Log.e(TAG, "reset: mUniBrHandler is null");
            return;
        }
        mUniBrHandler.sendMessage(msg);
    }

    private void startScan()
    {
        mUniBrApi.startScan(mUniBrCallback);
    }

    private void stopScan()
    {
        mUniBrApi.stopScan(mUniBrCallback);
    }

    private void unregisterReceiver()
    {
        Log.i(TAG, "unregisterReceiver: ");
        if (sContext == null)
        {
            return;
        }
        try
        {
            // IllegalArgumentException, which Android throws for a receiver that is not
            // registered, is logged and swallowed so onDestroy carries on.
            sContext.unregisterReceiver(mStateChangeReceiver);
        } catch (IllegalArgumentException e)
        {
            Log.e(TAG, "unregisterReceiver: " + e.getMessage());
        }
    }

    /**
     * Clearing sSingleton last lets the next getInstance build a new manager with its own receiver
     * and thread.
     */
    void onDestroy()
    {
        Log.i(TAG, "onDestroy");
        mUniBrApi.onDestroy();
        unregisterReceiver();
        freeHandler();
        sSingleton = null;
    }

    /**
     * startDiscovery
     *
     * @param moduleName        模块名称
     * @param subscribeInfo     订阅信息
     * @param discoveryCallback 发现回调
     * @return 成功、失败
     */
    public int startDiscovery(String moduleName, SubscribeInfo subscribeInfo,
            InnerDiscoveryCallback discoveryCallback)
    {
        // subscribeInfo must be non-null, since its toString is called before any check.
        Log.e(TAG, "startDiscovery SubscribeInfo is " + subscribeInfo.toString());
        synchronized (mSubscribeLock)
        {
            // Ids must be unique within a module: if module a already holds id 1, adding id 1
            // again returns -2, while adding id 2 appends it and goes on to queue a start.
            if (mSubscribeInfoMap.containsKey(moduleName))
            {
                Log.e(TAG, "startDiscovery has modulename");
                List<SubscribeInfo> subscribeList = mSubscribeInfoMap.get(moduleName);
                // A key present with a null list is treated as broken: the entry is dropped and -2
                // is returned.
                if (subscribeList == null)
                {
                    Log.e(TAG, "startDiscovery: mSubscribeInfoMap error");
                    mSubscribeInfoMap.remove(moduleName);
                    return -2;
                }
                // 判断业务是否已订阅,有则直接返回失败
                for (SubscribeInfo info : subscribeList)
                {
                    int subscribeId = subscribeInfo.getSubscribeId();
                    if (subscribeId == info.getSubscribeId())
                    {
                        LogUtil.i(TAG, new String[]{"startDiscovery: moduleName: " + moduleName
                                + " subscribeId: " + subscribeId + " has started"});
                        return -2;
                    }
                }
                subscribeList.add(subscribeInfo);
            } else
            {
                Log.e(TAG, "startDiscovery new list");
                List<SubscribeInfo> list = new ArrayList<>();
                list.add(subscribeInfo);
                Log.e(TAG, "startDiscovery start put");
                mSubscribeInfoMap.put(moduleName, list);
                Log.e(TAG, "startDiscovery put end");
            }
            mDiscoveryCallbackMap.put(moduleName, discoveryCallback);
        }
        // If Bluetooth was off the subscription stays recorded even though -2 is returned, and the
        // STATE_ON handler later starts the scan through recover.
        if (mUniBrHandler == null)
        {
            LogUtil.e(TAG, "startDiscovery: mUniBrHandler is null");
            return -2;
        }
        // Each successful call queues another START_DISCOVERY, whether or not earlier
        // subscriptions already started one; the single scan serves all modules.
        Message msg = Message.obtain();
        msg.what = START_DISCOVERY;
        mUniBrHandler.sendMessage(msg);

        return 0;
    }

    /**
     * stopDiscovery
     *
     * @param moduleName 模块名称
     * @param subscribeId 订阅ID
     * @return 成功、失败
     */
    public int stopDiscovery(String moduleName, int subscribeId)
    {
        Log.e(TAG, "stopDiscovery " + moduleName + " id is " + subscribeId);
        synchronized (mSubscribeLock)
        {
            // Returns -2 when the module has no subscriptions or the id is not among them.
            if (!mSubscribeInfoMap.containsKey(moduleName))
            {
                Log.e(TAG, "stopDiscovery: moduleName: " + moduleName + " subscribeId: "
                        + subscribeId + " has stopped");
                return -2;
            }
            List<SubscribeInfo> subscribeList = mSubscribeInfoMap.get(moduleName);
            if (subscribeList == null)
            {
                Log.e(TAG, "stopDiscovery: moduleName: " + moduleName + " subscribeId: " + subscribeId
                        + " has stopped");
                mSubscribeInfoMap.remove(moduleName);
                return -2;
            }
            boolean removeSubscrible = false;
            // Removes only the first entry with a matching id; startDiscovery rejects duplicate
            // ids per module, so there is at most one.
            Iterator<SubscribeInfo> it = subscribeList.iterator();
            while (it.hasNext())
            {
                SubscribeInfo subscribeInfo = it.next();
                Log.e(TAG, "stopDiscovery  subscribeInfo is " + subscribeInfo);
                if (subscribeInfo.getSubscribeId() == subscribeId)
                {
                    Log.e(TAG, "stopDiscovery remove subscribeId" + subscribeId);
                    it.remove();
                    removeSubscrible = true;
                    break;
                }
            }
            if (!removeSubscrible)
            {
                Log.e(TAG, "stopDiscovery: moduleName: " + moduleName + " subscribeId: " + subscribeId
                        + " has stopped");
                return -2;
            }
            // Example: with a{1} and b{2}, stop(a,1) empties a's list, drops both of a's map
            // entries, and returns 0 below because b remains, so scanning continues.
            if (subscribeList.isEmpty())
            {
                mSubscribeInfoMap.remove(moduleName);
                mDiscoveryCallbackMap.remove(moduleName);
            }
            if (!mSubscribeInfoMap.isEmpty())
            {
                return 0;
            }
        }
        Log.i(TAG, "stopDiscovery: moduleName: " + moduleName + " subscribeId: " + subscribeId);
        // The stop is queued only when no subscriptions remain.
        Message msg = Message.obtain();
        msg.what = STOP_DISCOVERY;
        if (mUniBrHandler == null)
        {
            Log.e(TAG, "stopDiscovery: mUniBrHandler is null");
            return -2;
        }
        mUniBrHandler.sendMessage(msg);
        return 0;
    }

    /**
     * stopDiscovery
     *
     * @param moduleName 模块名称
     * @return 成功、失败
     */
    public int stopDiscovery(String moduleName)
    {
        Log.i(TAG, "stopDiscovery: moduleName: " + moduleName);
        // Drops all of the module's subscriptions at once, whether or not it had any; if the map
        // is empty afterwards a stop is queued, even when the module was unknown.
        synchronized (mSubscribeLock)
        {
            Log.e(TAG, "stopDiscovery: remove: " + moduleName);
            mSubscribeInfoMap.remove(moduleName);
            mDiscoveryCallbackMap.remove(moduleName);
            if (!mSubscribeInfoMap.isEmpty())
            {
                return 0;
            }
        }
        Message msg = Message.obtain();
        msg.what = STOP_DISCOVERY;
        // As in the id-specific overload, -2 is returned only when no handler exists; the maps
        // have already been updated.
        if (mUniBrHandler == null)
        {
            Log.e(TAG, "stopDiscovery: mUniBrHandler is null");
            return -2;
        }
        mUniBrHandler.sendMessage(msg);
        return 0;
    }
}
