/*
 * Maintains the list of devices that share the local account and turns changes to it into group
 * events. The group id is the hex SHA-256 of the user id written as an 8-byte big-endian long. It
 * is recomputed on demand and remembered in curGroupId for logout. Additions and removals post
 * member events to TrustGroupChangeListener. Login posts group creation and then a discovery
 * notice. Logout posts an exit for every other member and then a group removal.
 */
package com.hihonor.hwddmp.trustengine;

import android.util.Log;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class TcisSameIdGroup {
    private static final String TAG = "TcisSameIdGroup";
    /**
     * Static, so it is shared by every instance. Ids are compared by exact string equality, so two
     * spellings of one id in different letter case count as two members.
     */
    private static List<String> tcisSameIdDevices = new ArrayList<String>();
    private static final Object TCIS_SAME_ID_DEVICES_LOCK = new Object();

    /**
     * Last computed group id, kept so logout can post events for the group that was active even
     * after the user id has gone to 0. Null means no group id has been computed since the last
     * logout.
     */
    private static String curGroupId = null;
    private static final Object CUR_GROUP_ID_LOCK = new Object();

    private static class TcisSameIdGroupInnerClass {
        private static final TcisSameIdGroup instance = new TcisSameIdGroup();
    }

    /**
     * Seeds the list with the local device. A null id leaves it out until getGroupMemberList adds
     * it later.
     */
    public TcisSameIdGroup() {
        String deviceId = TrustUtils.getMyDeviceId();
        if (deviceId != null) {
            synchronized(TCIS_SAME_ID_DEVICES_LOCK) {
                if (!tcisSameIdDevices.contains(deviceId)) {
                    tcisSameIdDevices.add(deviceId);
                }
            }
        }
    }

    public static TcisSameIdGroup getInstance() {
        return TcisSameIdGroupInnerClass.instance;
    }

    /**
     * Reads the cached user id without refreshing, so login handling depends on HwIdHandler
     * refreshing first. Example: user id 1 becomes the bytes 00 00 00 00 00 00 00 01 before
     * hashing.
     */
    private Optional<String> getTcisSameIdGroupId() {
        Log.i(TAG, "getTcisSameIdGroupId");

        long userId = HwIdHandler.getCurUserId(false);
        if (HwIdHandler.isDefaultId(userId)) {
            Log.e(TAG, "getTcisSameIdGroupId: return default user id");
            return Optional.empty();
        }

        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(userId);

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "getTcisSameIdGroupId: SHA256 fail");
            return Optional.empty();
        }

        String groupId = TrustUtils.byteArrayToHexStr(digest.digest(buffer.array()));
        if (groupId == null || groupId.length() == 0) {
            Log.e(TAG, "getTcisSameIdGroupId: byteArrayToHexStr fail");
            return Optional.empty();
        }

        // Every successful computation overwrites curGroupId, so logout acts on the group of the
        // most recent account seen.
        synchronized (CUR_GROUP_ID_LOCK) {
            curGroupId = groupId;
        }

        return Optional.of(groupId);
    }

    private void postTcisMemberAddIn(String deviceId) {
        Log.i(TAG, "postTcisMemberAddIn");

        ArrayList<String> deviceList = new ArrayList<>();
        boolean ret = deviceList.add(deviceId);
        if (ret != true) {
            Log.e(TAG, "postTcisMemberAddIn: list add failed!");
            return;
        }

        Optional<String> optional = getTcisSameIdGroupId();
        if (!optional.isPresent()) {
            Log.e(TAG, "postTcisMemberAddIn: groupId is invalid");
            return;
        }

        String groupId = optional.get();

        TrustGroupChangeListener.getInstance().postOnMemberAddedIn(groupId, 0, deviceList);
    }

    /**
     * Unlike postTcisMemberAddIn, the group id comes from the caller. This lets logout use the
     * remembered curGroupId instead of recomputing it from a user id that may already be 0.
     */
    private void postTcisMemberRemove(String groupId, String deviceId) {
        Log.i(TAG, "postTcisMemberRemove");

        if (groupId == null || deviceId == null) {
            Log.e(TAG, "postTcisMemberRemove: invalid parameters");
            return;
        }

        ArrayList<String> deviceList = new ArrayList<>();
        boolean ret = deviceList.add(deviceId);
        if (ret != true) {
            Log.e(TAG, "postTcisMemberRemove: list add failed!");
            return;
        }

        TrustGroupChangeListener.getInstance().postOnMemberExit(groupId, 0, deviceList);
    }

    /**
     * Duplicates are ignored without an event. The event is posted while the list lock is held, so
     * events leave in the same order as the list changes.
     */
    public void addTcisSameIdMember(String deviceId) {
        Log.i(TAG, "addTcisSameIdMember");

        synchronized (TCIS_SAME_ID_DEVICES_LOCK) {
            if (!tcisSameIdDevices.contains(deviceId)) {
                tcisSameIdDevices.add(deviceId);
                postTcisMemberAddIn(deviceId);
            } else {
                Log.i(TAG, "addTcisSameIdMember: id exists!");
            }
        }
    }

    /**
     * Returns one group id, or an empty list when no account is logged in or hashing fails.
     */
    public List<String> getGroupList() {
        Log.i(TAG, "getGroupList");

        List<String> groupList = new ArrayList<String>();

        Optional<String> optional = getTcisSameIdGroupId();
        if (!optional.isPresent()) {
            Log.e(TAG, "getGroupList: groupId is invalid");
        } else {
            String groupId = optional.get();
            groupList.add(groupId);
        }

        Log.i(TAG, "getGroupList: group count:" + groupList.size());

        return groupList;
    }

    /**
     * Re-adds the local device first, since logout clears the list. It then returns a copy taken
     * under the lock, so callers can iterate it while other threads change membership. An empty
     * list means the local device id was unavailable.
     */
    public List<String> getGroupMemberList() {
        Log.i(TAG, "getGroupMemberList");

        String myDeviceId = TrustUtils.getMyDeviceId();
        List<String> tcisSameIdDevicesNotSafe = new ArrayList<String>();

        if (myDeviceId == null || myDeviceId.length() == 0) {
            Log.e(TAG, "getGroupMemberList: myDeviceId fail");
            return tcisSameIdDevicesNotSafe;
        }

        synchronized (TCIS_SAME_ID_DEVICES_LOCK) {
            if (!tcisSameIdDevices.contains(myDeviceId)) {
                tcisSameIdDevices.add(myDeviceId);
            }
            return new ArrayList<String>(tcisSameIdDevices);
        }
    }

    /**
     * Recomputes and stores the group id, then announces group creation before passing the id to
     * discovery.
     */
    public void handleHwIdLogin() {
        Log.i(TAG, "handleHwIdLogin");

        Optional<String> optional = getTcisSameIdGroupId();
        if (!optional.isPresent()) {
            Log.e(TAG, "handleHwIdLogin: get groupId fail");
            return;
        }

        String groupId = optional.get();

        TrustGroupChangeListener.getInstance().postOnGroupCreate(groupId, 0);

        DiscoveryHandler.postHwIdLogin(groupId);
    }

    /**
     * Takes the device-list lock and then the group-id lock inside it; any code that holds both
     * must nest them in this order.
     */
    public void handleHwIdLogout() {
        Log.i(TAG, "handleHwIdLogout");

        String myDeviceId = TrustUtils.getMyDeviceId();
        synchronized (TCIS_SAME_ID_DEVICES_LOCK) {
            synchronized (CUR_GROUP_ID_LOCK) {
                // No group id was computed since the last logout, so no group-scoped events are
                // posted and the list is simply emptied.
                if (curGroupId == null) {
                    Log.i(TAG, "handleHwIdLogout: curGroupId invalid");
                    tcisSameIdDevices.clear();
                    return;
                }
            }

            for (String deviceId : tcisSameIdDevices) {
                if (deviceId == null) {
                    Log.e(TAG, "handleHwIdLogout: peerId is null");
                    continue;
                }

                // The local device gets no exit event; every other member gets one for the
                // remembered group.
                if (!deviceId.equals(myDeviceId)) {
                    synchronized (CUR_GROUP_ID_LOCK) {
                        postTcisMemberRemove(curGroupId, deviceId);
                    }
                }
            }
            tcisSameIdDevices.clear();
        }

        // Posts the removal with the remembered id, then resets it to null, so a second logout
        // with no login in between takes the early clear path.
        synchronized (CUR_GROUP_ID_LOCK) {
            TrustGroupChangeListener.getInstance().postOnGroupRemove(curGroupId, 0);
            curGroupId = null;
        }
    }

    /**
     * Computes the group id before taking the list lock. If no account is logged in, the device
     * stays listed and no event is posted.
     */
    public void removeTcisSameIdMember(String deviceId) {
        Log.i(TAG, "removeTcisSameIdMember");

        Optional<String> optional = getTcisSameIdGroupId();
        if (!optional.isPresent()) {
            Log.e(TAG, "removeTcisSameIdMember: getTcisSameIdGroupId fail");
            return;
        }
        String groupId = optional.get();

        synchronized (TCIS_SAME_ID_DEVICES_LOCK) {
            if (tcisSameIdDevices.contains(deviceId)) {
                tcisSameIdDevices.remove(deviceId);
                postTcisMemberRemove(groupId, deviceId);
            } else {
                Log.i(TAG, "removeTcisSameIdMember: id not exists!");
            }
        }
    }
}
