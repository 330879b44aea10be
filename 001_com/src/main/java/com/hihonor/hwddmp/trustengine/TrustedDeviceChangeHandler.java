/*
 * Keeps one process-wide registry of callbacks for three trust events from HichainAuthManager: a
 * device no longer trusted, a device unbound from a group, and a device's last group deleted. The
 * first add call of any kind registers one internal wrapper with the manager through initListener;
 * each add then stores the caller's listener and calls TrustUtils.setMyContext and
 * HwIdHandler.registerHwIdReceiver. When the manager reports an event, the wrapper checks its
 * arguments and calls every listener in the matching list while holding that list's lock. Group
 * queries reach the manager's getGroupInfo and getRelatedGroupInfo by reflection and treat each
 * returned string as a JSON group record.
 */
package com.hihonor.hwddmp.trustengine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.android.security.deviceauth.HichainAuthManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;

/**
 * TrustedDeviceChangeHandler: Handler for changes in trusted devices
 *
 */
public class TrustedDeviceChangeHandler {
    /**
     * Listener notified when a device is no longer trusted
     */
    public interface IDeviceNotTrustedListener {
        /**
         * Receives the peer device id as the manager reported it; empty ids are dropped before
         * dispatch.
         */
        void onDeviceNotTrusted(String peerDeviceId);
    }

    /**
     * Listener notified when a device is unbound from a group
     */
    public interface IDeviceUnboundListener {
        /**
         * groupInfo is the group id when the manager's text contained a "groupId" field, otherwise
         * the manager's text unchanged.
         */
        void onDeviceUnbound(String peerUdid, String groupInfo);
    }

    /**
     * Listener notified when the last group of a device is deleted
     */
    public interface ILastGroupDeletedListener {
        /**
         * udid is never empty here; groupType is passed on from the manager without checking.
         */
        void onLastGroupDeleted(String udid, int groupType);
    }

    /**
     * get groupInfo
     *
     * @param context   context info
     * @param udid      udid info
     * @return String list, containing group information
     */
    private List<String> getGroupInfoHook(Context context, String udid) {
        Log.i(TAG, "getGroupInfoHook");
        if (context == null || TextUtils.isEmpty(udid)) {
            Log.e(TAG, "getGroupInfoHook: invalid parameters");
            return new ArrayList<String>();
        }

        List<String> groupInfo;
        try {
            HichainAuthManager manager = HichainAuthManager.getInstance(context);

            // getDeclaredMethod looks only at methods declared on the manager's runtime class, not
            // inherited ones; a missing method, any other reflection failure, or a result that is
            // not a List all lead to an empty list.
            Method method = manager.getClass().getDeclaredMethod("getGroupInfo", String.class);
            Object result = method.invoke(manager, udid);
            if (!(result instanceof List)) {
                Log.e(TAG, "getGroupInfoHook: obj not instanceof List");
                return new ArrayList<String>();
            }
            // Only the List type is checked here, not the element type, so callers meet any
            // non-String entry when they read it.
            groupInfo = (List<String>) result;
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            Log.e(TAG, "getGroupInfoHook: reflect fail " + e.getMessage());
            return new ArrayList<String>();
        }
        return groupInfo;
    }

    /**
     * The holder class builds the instance on first call; the JVM runs that class initialiser
     * once, so all callers share one object.
     */
    public static TrustedDeviceChangeHandler getInstance() {
        return TrustedDeviceChangeHandlerInnerClass.INSTANCE;
    }

    /**
     * get relatedGroupInfo
     *
     * @param context   context info
     * @param udid      udid info
     * @return String list, containing groupInfo information
     */
    private List<String> getRelatedGroupInfoHook(Context context, String udid) {
        Log.i(TAG, "getRelatedGroupInfoHook");
        if (context == null || TextUtils.isEmpty(udid)) {
            Log.e(TAG, "getRelatedGroupInfoHook: parameter is invalid");
            return new ArrayList<String>();
        }

        List<String> groupInfo;
        try {
            HichainAuthManager manager = HichainAuthManager.getInstance(context);

            // Same reflective path as getGroupInfoHook but for getRelatedGroupInfo;
            // checkDeviceInGroup expects this list to hold JSON records with a "groupId" field.
            Method method = manager.getClass().getDeclaredMethod("getRelatedGroupInfo", String.class);
            Object result = method.invoke(manager, udid);
            if (!(result instanceof List)) {
                Log.e(TAG, "getRelatedGroupInfoHook: obj not instanceof List");
                return new ArrayList<String>();
            }
            groupInfo = (List<String>) result;
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            Log.e(TAG, "getRelatedGroupInfoHook: reflect fail " + e.getMessage());
            return new ArrayList<String>();
        }
        return groupInfo;
    }

    private void initListener(Context context) {
        // Checking and setting the flag under INIT_FLAG_LOCK makes the wrapper register once
        // however many add calls race; only the first caller's context is used for it, and since
        // the flag is never cleared the wrapper stays registered after every listener is removed.
        synchronized (INIT_FLAG_LOCK) {
            if (!initFlag) {
                Log.i(TAG, "initListener: listener has not been initialized");
                HichainAuthManager manager = HichainAuthManager.getInstance(context);
                manager.addDeviceChangeListener(mTrustedDeviceChangeListener);
                initFlag = true;
            }
        }
    }

    /**
     * add device not trusted listener
     *
     * @param context       context info
     * @param notTrustedListener   IDeviceNotTrustedListener not trusted listener, function to be called back by onDeviceNotTrusted()
     * @return true indicates as expected
     * 			false indicates abnormal
     */
    public boolean addDeviceNotTrustedListener(Context context, IDeviceNotTrustedListener notTrustedListener) {
        Log.i(TAG, "addDeviceNotTrustedListener");
        if (context == null || notTrustedListener == null) {
            Log.e(TAG, "addDeviceNotTrustedListener: invalid parameters");
            return false;
        }

        // initListener runs before storing, so the manager is already reporting events by the time
        // this listener joins the list.
        initListener(context);

        synchronized (DEVICE_NOT_TRUSTED_LISTENER_LOCK) {
            if (deviceNotTrustedListenerList.add(notTrustedListener) != true) {
                Log.e(TAG, "addDeviceNotTrustedListener: add listener failed!");
                return false;
            }
        }
        // Every successful add, in each of the three add methods, refreshes the shared context and
        // device id and repeats the receiver registration.
        TrustUtils.setMyContext(context);
        HwIdHandler.registerHwIdReceiver();
        return true;
    }

    /**
     * add device unbound listener
     *
     * @param context       context info
     * @param unboundListener   IDeviceUnboundListener unbound listener, function to be called back by onDeviceUnbound()
     * @return true indicates as expected
     * 			false indicates abnormal
     */
    public boolean addDeviceUnboundListener(Context context, IDeviceUnboundListener unboundListener) {
        Log.i(TAG, "addDeviceUnboundListener");
        if (context == null || unboundListener == null) {
            Log.e(TAG, "addDeviceUnboundListener: invalid parameters");
            return false;
        }

        initListener(context);

        synchronized (DEVICE_UNBOUND_LISTENER_LOCK) {
            if (deviceUnboundListenerList.add(unboundListener) != true) {
                Log.e(TAG, "addDeviceUnboundListener: add listener failed!");
                return false;
            }
        }
        TrustUtils.setMyContext(context);
        HwIdHandler.registerHwIdReceiver();
        return true;
    }

    /**
     * add last group deleted listener
     *
     * @param context       context info
     * @param deletedListener   ILastGroupDeletedListener group deleted listener
     * @return true indicates as expected
     * 			false indicates abnormal
     */
    public boolean addLastGroupDeletedListener(Context context, ILastGroupDeletedListener deletedListener) {
        Log.i(TAG, "addLastGroupDeletedListener");
        if (context == null || deletedListener == null) {
            Log.e(TAG, "addLastGroupDeletedListener: invalid parameters");
            return false;
        }

        initListener(context);

        synchronized (LAST_GROUP_DELETED_LISTENER_LOCK) {
            if (lastGroupDeletedListenerList.add(deletedListener) != true) {
                Log.e(TAG, "addLastGroupDeletedListener: add listener failed!");
                return false;
            }
        }
        TrustUtils.setMyContext(context);
        HwIdHandler.registerHwIdReceiver();
        return true;
    }

    /**
     * check device in group
     *
     * @param context  context info
     * @param groupId  groupId of checking group
     * @param deviceId checked deviceId
     * @return true indicates as expected
     * 			false indicates abnormal
     */
    public boolean checkDeviceInGroup(Context context, String groupId, String deviceId) {
        Log.i(TAG, "checkDeviceInGroup");
        if (context == null || TextUtils.isEmpty(groupId) || TextUtils.isEmpty(deviceId)) {
            Log.e(TAG, "checkDeviceInGroup: parameter is invalid");
            return false;
        }
        boolean result = false;
        // deviceId is passed as the udid; an empty list, from bad input or a reflection failure,
        // means false.
        List<String> groupInfoList = getRelatedGroupInfoHook(context, deviceId);
        if (groupInfoList == null || groupInfoList.isEmpty()) {
            Log.e(TAG, "checkDeviceInGroup: getRelatedGroupInfoHook failed");
            return false;
        }
        // Returns true at the first record whose "groupId" equals groupId: for records
        // {"groupId":"a"} and {"groupId":"b"} and groupId "b", the first is skipped and the second
        // returns true. Empty strings are skipped.
        for (String groupInfo : groupInfoList) {
            if (TextUtils.isEmpty(groupInfo)) {
                continue;
            }

            try {
                JSONObject groupObj = new JSONObject(groupInfo);
                String groupIdStr = groupObj.getString(GROUP_ID);
                if (TextUtils.isEmpty(groupIdStr) || !groupIdStr.equals(groupId)) {
                    continue;
                }

                result = true;
                Log.d(TAG, "checkDeviceInGroup: check success");
                return result;
            } catch (JSONException e) {
                CommonHelpers.logJsonError(e, new StringBuilder("checkDeviceInGroup: json fail: "), TAG);
                // A parse failure, or an entry with no "groupId", skips that entry and the scan
                // goes on.
                continue;
            }
        }
        Log.d(TAG, "checkDeviceInGroup: check fail");
        return result;
    }

    /**
     * get group info
     *
     * @param context context info
     * @param udid    udid info
     * @return group information string list
     */
    public List<String> getGroupInfo(Context context, String udid) {
        // getGroupInfoHook repeats this same check, so either one alone gives an empty list for a
        // null context or empty udid.
        if (context == null || TextUtils.isEmpty(udid)) {
            Log.e(TAG, "getRelatedGroupInfo: invalid parameters");
            return new ArrayList<String>();
        }
        return getGroupInfoHook(context, udid);
    }

    /**
     * inform device offline
     *
     * @param context context info
     * @param udid    udid info
     */
    public void informDeviceOffline(Context context, String udid) {
        Log.i(TAG, "informDeviceOffline");
        if (context == null || TextUtils.isEmpty(udid)) {
            Log.e(TAG, "informDeviceOffline: parameter is invalid");
            return;
        }
        // Unlike the group queries, this calls the manager directly rather than by reflection, and
        // reports no result.
        HichainAuthManager manager = HichainAuthManager.getInstance(context);
        manager.informDeviceDisconnection(udid);
    }

    /**
     * remove device not trusted listener
     *
     * @param notTrustedListener   IDeviceNotTrustedListener not trusted listener, function to be called back by onDeviceNotTrusted()
     * @return true indicates as expected
     * 			false indicates abnormal
     */
    public boolean removeDeviceNotTrustedListener(IDeviceNotTrustedListener notTrustedListener) {
        Log.i(TAG, "removeDeviceNotTrustedListener");
        if (notTrustedListener == null) {
            Log.e(TAG, "removeDeviceNotTrustedListener: invalid parameters");
            return false;
        }

        synchronized (DEVICE_NOT_TRUSTED_LISTENER_LOCK) {
            // The contains check only separates an absent listener from a removal failure in the
            // log; remove then drops the first equal entry, so a listener added twice needs two
            // removals.
            if (deviceNotTrustedListenerList.contains(notTrustedListener) == false) {
                Log.e(TAG, "removeDeviceNotTrustedListener: listener not exist!");
                return false;
            }

            if (deviceNotTrustedListenerList.remove(notTrustedListener) != true) {
                Log.e(TAG, "removeDeviceNotTrustedListener: remove listener failed!");
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * remove device unbound listener
     *
     * @param unboundListener   IDeviceUnboundListener unbound listener, function to be called back by onDeviceUnbound()
     * @return true indicates as expected
     * 			false indicates abnormal
     */
    public boolean removeDeviceUnboundListener(IDeviceUnboundListener unboundListener) {
        Log.i(TAG, "removeDeviceUnboundListener");
        if (unboundListener == null) {
            Log.e(TAG, "removeDeviceUnboundListener: invalid parameters");
            return false;
        }

        synchronized (DEVICE_UNBOUND_LISTENER_LOCK) {
            if (deviceUnboundListenerList.contains(unboundListener) == false) {
                Log.e(TAG, "removeDeviceUnboundListener: listener not exist!");
                return false;
            }

            if (deviceUnboundListenerList.remove(unboundListener) != true) {
                Log.e(TAG, "removeDeviceUnboundListener: remove listener failed!");
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * remove last group deleted listener
     *
     * @param deletedListener   ILastGroupDeletedListener group deleted listener
     * @return true indicates as expected
     * 			false indicates abnormal
     */
    public boolean removeLastGroupDeletedListener(ILastGroupDeletedListener deletedListener) {
        Log.i(TAG, "removeLastGroupDeletedListener");
        if (deletedListener == null) {
            Log.e(TAG, "removeLastGroupDeletedListener: invalid parameters");
            return false;
        }

        synchronized (LAST_GROUP_DELETED_LISTENER_LOCK) {
            if (lastGroupDeletedListenerList.contains(deletedListener) == false) {
                Log.e(TAG, "removeLastGroupDeletedListener: listener not exist!");
                return false;
            }
            if (lastGroupDeletedListenerList.remove(deletedListener) != true) {
                Log.e(TAG, "removeLastGroupDeletedListener: remove listener failed!");
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Holder for the lazily created singleton; with the private constructor, no other instance can
     * be made.
     */
    private static class TrustedDeviceChangeHandlerInnerClass {
        private static final TrustedDeviceChangeHandler INSTANCE = new TrustedDeviceChangeHandler();
    }

    /**
     * The one object registered with HichainAuthManager; bound, group created, group deleted and
     * trusted-count changes are only logged, while the other three events are forwarded to the
     * lists.
     */
    private class TrustedDeviceChangeListenerWrapper implements HichainAuthManager.TrustedDeviceChangeListener {
        @Override
        public void onDeviceBound(final String peerDeviceId, final String groupInfo) {
            Log.d(TAG, "onDeviceBound do nothing");
        }

        @Override
        public void onDeviceNotTrusted(final String peerDeviceId) {
            Log.i(TAG, "onDeviceNotTrusted");
            if (TextUtils.isEmpty(peerDeviceId)) {
                Log.e(TAG, "onDeviceNotTrusted: invalid parameters");
                return;
            }
            // The list lock is held while each listener runs, so a slow listener delays add and
            // remove for this list, and a listener must not add or remove on this same list from
            // its callback, as changing the ArrayList during iteration throws
            // ConcurrentModificationException.
            synchronized (DEVICE_NOT_TRUSTED_LISTENER_LOCK) {
                for (IDeviceNotTrustedListener listener : deviceNotTrustedListenerList) {
                    listener.onDeviceNotTrusted(peerDeviceId);
                }
            }
        }

        @Override
        public void onDeviceUnbound(final String peerUdid, final String groupInfo) {
            Log.i(TAG, "onDeviceUnbound");
            if (TextUtils.isEmpty(peerUdid) || TextUtils.isEmpty(groupInfo)) {
                Log.e(TAG, "onDeviceUnbound: invalid parameters");
                return;
            }

            String strGroupInfo = groupInfo;
            // Text containing "groupId" is taken as a JSON record and reduced to its id, so
            // {"groupId":"g1"} becomes "g1"; other text is passed on as it is. If parsing fails or
            // the key is missing, no listener hears of the unbind.
            if (strGroupInfo.contains(GROUP_ID)) {
                try {
                    JSONObject groupObj = new JSONObject(strGroupInfo);
                    strGroupInfo = groupObj.getString(GROUP_ID);
                } catch (JSONException e) {
                    CommonHelpers.logJsonError(e, new StringBuilder("onDeviceUnbound: create json fail: "), TAG);
                    return;
                }
            }

            synchronized (DEVICE_UNBOUND_LISTENER_LOCK) {
                for (IDeviceUnboundListener listener : deviceUnboundListenerList) {
                    listener.onDeviceUnbound(peerUdid, strGroupInfo);
                }
            }
        }

        @Override
        public void onGroupCreated(final String groupId) {
            Log.d(TAG, "onGroupCreated do nothing");
        }

        @Override
        public void onGroupDeleted(final String groupId) {
            Log.d(TAG, "onGroupDeleted do nothing");
        }

        @Override
        public void onLastGroupDeleted(final String udid, final int groupType) {
            Log.i(TAG, "onLastGroupDeleted");
            if (TextUtils.isEmpty(udid)) {
                Log.e(TAG, "onLastGroupDeleted: invalid parameters");
                return;
            }
            // Listeners run under this list's lock in the order they were added, the same as in
            // onDeviceNotTrusted.
            synchronized (LAST_GROUP_DELETED_LISTENER_LOCK) {
                for (ILastGroupDeletedListener listener : lastGroupDeletedListenerList) {
                    listener.onLastGroupDeleted(udid, groupType);
                }
            }
        }

        @Override
        public void onTrustedDeviceNumChanged(final int curTrustedDeviceNum) {
            Log.i(TAG, "onTrustedDeviceNumChanged");
            Log.d(TAG, "onTrustedDeviceNumChanged do nothing");
        }

    }

    private static final String TAG = "TrustedDeviceChangeHandler";

    /**
     * Listener lists are plain ArrayLists, so duplicates are kept and each copy is called; every
     * read and write goes through the matching lock below.
     */
    private List<IDeviceNotTrustedListener> deviceNotTrustedListenerList = new ArrayList<>();

    /**
     * A separate lock per list keeps events of one kind from blocking registration of another
     * kind.
     */
    private final Object DEVICE_NOT_TRUSTED_LISTENER_LOCK = new Object();

    private List<IDeviceUnboundListener> deviceUnboundListenerList = new ArrayList<>();

    private final Object DEVICE_UNBOUND_LISTENER_LOCK = new Object();

    private List<ILastGroupDeletedListener> lastGroupDeletedListenerList = new ArrayList<>();

    private final Object LAST_GROUP_DELETED_LISTENER_LOCK = new Object();

    /**
     * JSON key read from group records in checkDeviceInGroup and onDeviceUnbound; onDeviceUnbound
     * also uses it as a plain substring test.
     */
    private final String GROUP_ID = "groupId";

    private final TrustedDeviceChangeListenerWrapper mTrustedDeviceChangeListener =
            new TrustedDeviceChangeListenerWrapper();

    /**
     * Set once by initListener; read and written only under INIT_FLAG_LOCK.
     */
    private boolean initFlag = false;

    private final Object INIT_FLAG_LOCK = new Object();

    private TrustedDeviceChangeHandler() {
    }
}
