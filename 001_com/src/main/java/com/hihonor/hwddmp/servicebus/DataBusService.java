/*
 * Runs an Android bound service whose binder gives other processes the distributed data-bus API:
 * registering bus and channel listeners, opening and closing sessions and channels over several
 * transports, and sending messages over them. Most binder calls first rank the caller through one
 * of four checkPermission overloads, which lead into getPermType and, for bus-name calls,
 * PermissionManager. They then validate their arguments and pass the work to a manager singleton
 * such as ChannelListenerManager, BusManager or a per-transport channel manager. Int results use 0
 * for success and negative codes for denial or bad input, while the other methods answer -1L, null
 * or an empty string. onCreate stores the static application context and block-chain manager that
 * the permission and auth-listener paths read, initialises PermissionManager and the transport
 * managers, and hands the single binder to NearbyInterface and, for the system user, to the
 * service manager.
 */
package com.hihonor.hwddmp.servicebus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.blockchain.BlockChainSyncManager;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.matter.MatterConnectionManager;
import com.hihonor.hwddmp.connection.mqtt.thirddev.ThirdDevManager;
import com.hihonor.hwddmp.connection.vconnection.VManager;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.link.LinkQualityManager;
import com.hihonor.hwddmp.report.ReportHandler;
import com.hihonor.hwddmp.report.TransEventWrapper;
import com.hihonor.hwddmp.servicebus.nstackxchannel.NstackxChannelManager;
import com.hihonor.hwddmp.servicebus.proxychannel.ProxyChannelManager;
import com.hihonor.hwddmp.servicebus.proxychannel.ProxyChannelTransceiver;
import com.hihonor.hwddmp.servicebus.sheerchannel.SheerChannelManager;
import com.hihonor.hwddmp.sessionservice.NearbyInterface;
import com.hihonor.hwddmp.utils.AndroidUtils;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

/**
 * Service shell: onCreate wires up the managers and publishes dataBusBinder, and onBind returns
 * that same binder to every client.
 */
public class DataBusService extends Service {
    private static final String TAG = "DataBusService";

    /**
     * Reported as the string "2" to ReportEvent in onCreate, while openSession and openSessionEx
     * stamp AppInfo and TcpSession with DATA_BUS_VERSION - 1, which is 1.
     */
    private static final int DATA_BUS_VERSION = 2;

    /**
     * Whole-string pattern for bus names: ASCII letters, digits and the characters '.', '|', ':',
     * '+', '-' and '_'. The star would let an empty string through, but isValidBusName rejects
     * empty names first through isValidStr. Example: "com.example.bus+Module" matches, and "com
     * example" fails on the space.
     */
    private static final String BUS_NAME_PATTERN = "^[a-zA-Z0-9\\.|:\\+\\-_]*$";
    /**
     * Bus names that fully match this or the airsharing pattern, for example
     * "com.foo.devicegroupmanage", leave the two- and three-argument checkPermission overloads
     * with the getPermType level, without a PermissionManager.checkPermission call.
     */
    private static final String BUS_NAME_PATTERN_DEVICEGROUP = "com.[a-zA-Z0-9]+.devicegroupmanage";
    /**
     * Example of a full match: "com.foo.android.airsharing+CastPlusDiscoveryModule". The '+' is
     * escaped, so it must appear literally between the two parts.
     */
    private static final String BUS_NAME_PATTERN_AIRSHARING =
            "com.[a-zA-Z0-9]+.android.airsharing\\+CastPlusDiscoveryModule";
    /**
     * Length cap in characters for bus names and peer device ids, applied through isValidStr, and
     * for group ids, applied directly in isValidDeviceInfo.
     */
    private static final int MAX_STR_INFO_LEN = 128;
    /**
     * getPermType tests this first with checkCallingPermission, and a caller holding it ranks as
     * SYSTEM_APP.
     */
    private static final String SYSTEM_APP_PERMISSION = "com.hihonor.hwddmp.servicebus.BIND_SERVICE";
    /**
     * Tested only when SYSTEM_APP_PERMISSION is not granted, and a caller holding it ranks as
     * NORMAL_APP.
     */
    private static final String DANGER_APP_PERMISSION = "com.hihonor.permission.DISTRIBUTED_DATASYNC";
    /**
     * Fixed package name given to the one-argument checkPermission by registerAuthListener,
     * unregisterAuthListener and sendAuthData. Outside the self-process case, the calling uid must
     * therefore own this package and also rank as SYSTEM_APP to pass those methods' gate.
     */
    private static final String BLOCK_CHAIN_PKG_NAME = "com.hihonor.hwblockchain";
    /**
     * One or more ASCII letters or digits with no separators: "abc123" matches and "abc-123" does
     * not.
     */
    private static final String DEVICE_ID_PATTERN = "[a-zA-Z0-9]+";
    private static final String IP_PATTERN = "((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})"
                + "(\\.((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})){3}(:\\d{1,5}){0,1}";
    /**
     * Single binder instance that onBind returns, that onCreate registers with the service manager
     * and that NearbyInterface receives, so all of these callers reach the same object.
     */
    private DataBusBinder dataBusBinder = new DataBusBinder();

    /**
     * Static so that getContext and the whitelist checks inside the binder can read it. It is
     * written in onCreate and stays null until then.
     */
    private static Context context;

    /**
     * Assigned in onCreate. registerAuthListener and unregisterAuthListener return -5 while it is
     * still null.
     */
    private static BlockChainSyncManager bcSyncManager;

    /**
     * Report handler bound to the main looper. onCreate posts message 1 to it with an eight-hour
     * delay.
     */
    private Handler mHandler = new ReportHandler(Looper.getMainLooper());

    /**
     * Returns the context stored by the latest onCreate, or null if none has run.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Ranks a binder caller by pid and uid, trying these tests in order: shell uid, same pid and
     * uid as this process, SYSTEM_APP_PERMISSION, DANGER_APP_PERMISSION, package whitelist, native
     * uid. The first test that matches decides the result, and -2 means denied. Example: uid 1000
     * holding neither permission and not whitelisted falls through to isAllowedNativeUid and gets
     * NATIVE_APP, while uid 10123 in the same state gets -2.
     */
    private int getPermType(int pid, int uid) {
        // -2 is the value returned on both denial paths, so callers detect denial as a negative
        // result.
        int permType = -2;

        // The whitelist branch only raises this flag, and the NORMAL_APP assignment happens after
        // the chain.
        boolean grantPermission = false;
        // the shell uid is always denied
        if (uid == 2000) {
            LogUtil.e(TAG, CommonHelpers.concatIntPair("getPermType: permission denied pid=", pid, " uid=", uid));
            return permType;
        }

        // SELF_APP needs both the pid and the uid to equal this process's own; another process
        // running under the same uid does not match and goes on to the permission tests.
        int currentPid = Process.myPid();
        int currentUid = Process.myUid();
        if (pid == currentPid && uid == currentUid) {
            permType = Permission.SELF_APP;
            LogUtil.i(TAG, new String[]{CommonHelpers.concatIntPair("getPermType: SELF pid=", pid, " uid=", uid)});
        } else if (checkCallingPermission(SYSTEM_APP_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            // checkCallingPermission looks at the process whose binder call is being handled, so
            // this ranking is only meaningful inside a binder call.
            permType = Permission.SYSTEM_APP;
            LogUtil.i(TAG, new String[]{CommonHelpers.concatIntPair(
                    "getPermType: SYSTEM_APP of SYSTEM_APP_PERMISSION pid=", pid, " uid=", uid)});
        } else if (checkCallingPermission(DANGER_APP_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            permType = Permission.NORMAL_APP;
            LogUtil.i(TAG, new String[]{CommonHelpers.concatIntPair(
                    "getPermType: NORMAL_APP of DANGER_APP_PERMISSION pid=", pid, " uid=", uid)});
        } else if (CommonUtils.isPackageInWhiteList(context, uid)) {
            grantPermission = true;
        } else if (isAllowedNativeUid(uid)) {
            permType = Permission.NATIVE_APP;
            LogUtil.i(TAG, new String[]{CommonHelpers.concatIntPair("getPermType: NATIVE_APP pid=", pid, " uid=", uid)});
        } else {
            LogUtil.e(TAG, CommonHelpers.concatIntPair("getPermType: permission denied pid=", pid, " uid=", uid));
            return permType;
        }

        // A whitelisted caller therefore ends as NORMAL_APP, the same level as a holder of
        // DANGER_APP_PERMISSION.
        if (grantPermission) {
            LogUtil.i(TAG, new String[]{"granted white list"});
            permType = Permission.NORMAL_APP;
        }

        return permType;
    }

    /**
     * True for uids from 0 up to Process.FIRST_APPLICATION_UID - 1, except the shell uid 2000. For
     * example, 1000 gives true, while 2000, 10050 and -1 give false.
     */
    private boolean isAllowedNativeUid(int callingid) {
        return callingid > -1 && callingid < Process.FIRST_APPLICATION_UID && callingid != 2000;
    }

    /**
     * Accepts the three elevated levels, while NORMAL_APP and any negative code fail.
     * createDataBus, removeDataBus, openSession, openSessionEx, closeSessionEx, dump and
     * flushDevice gate on this.
     */
    private boolean isSystemOrNativeOrSelfApp(int permType) {
        return permType == Permission.SELF_APP
            || permType == Permission.NATIVE_APP
            || permType == Permission.SYSTEM_APP;
    }

    /**
     * Binder stub serving the IDataBus interface. Most methods pick one checkPermission overload
     * by what they carry (nothing, a package, a bus name plus an action, or both), then validate
     * arguments and call a manager. They report -2 for denial, -1 for bad input, -8 when
     * ChannelListenerManager cannot create an entry and -5 when the block-chain manager is
     * missing.
     */
    private class DataBusBinder extends IDataBus.Stub {
        /**
         * Passes busName as both the package name and the registered bus name, so the
         * three-argument check validates that one string in both roles.
         */
        @Override
        public int addAuthChannelListener(String busName, IAuthChannelListener listener) {
            return addAuthChannelListenerWithBusName(busName, busName, listener);
        }

        /**
         * Only SYSTEM_APP or SELF_APP may register. The test is by equality, so NORMAL_APP,
         * NATIVE_APP and the -1 from an empty name all map to -2. The listener is stored on a
         * ChannelListenerEntry keyed by busName and registeredBusName, with the device-id type
         * that PermissionManager gives for registeredBusName.
         */
        @Override
        public int addAuthChannelListenerWithBusName(
                String busName, String registeredBusName, IAuthChannelListener listener) {
            // 1.permission check
            int permType = checkPermission(busName, registeredBusName, Permission.ACTION_CREATE);
            if (permType != Permission.SYSTEM_APP && permType != Permission.SELF_APP) {
                LogUtil.e(TAG, "addAuthChannelListenerWithBusName: permission denied");
                return -2;
            }

            // 2.parameter validation
            if (listener == null) {
                LogUtil.e(TAG, "addAuthChannelListenerWithBusName: invalid params!");
                return -1;
            }

            // 3.Record the listener registration state
            int devIdType = PermissionManager.getDevIdType(registeredBusName);
            ChannelListenerEntry entry = ChannelListenerManager.getInstance().
                    addEntry(busName, registeredBusName, permType, devIdType);
            if (entry == null) {
                return -8;
            }
            // The listener is attached only after addEntry has returned an entry; on the -8 path
            // nothing is recorded.
            entry.setAuthListener(listener);
            LogUtil.i(TAG, new String[]{CommonHelpers.concatStrings(
                    "addAuthListener: succ, pkgName=", busName, " busName=", registeredBusName)});
            return 0;
        }

        /**
         * Unlike the auth variant, any non-negative level is accepted here, including NORMAL_APP
         * from the whitelist shortcut. The entry flow is the same, but it sets the channel
         * listener.
         */
        @Override
        public int addChannelListener(String pkgName, String busName, IChannelListener listener) {
            // 1.permission check
            int permType = checkPermission(pkgName, busName, Permission.ACTION_CREATE);
            if (permType < 0) {
                LogUtil.e(TAG, "addChannelListener: permission denied");
                return -2;
            }

            // 2.parameter validation
            if (listener == null) {
                LogUtil.e(TAG, "addChannelListener: invalid param");
                return -1;
            }

            // 3.Record the listener registration state
            int devIdType = PermissionManager.getDevIdType(busName);
            ChannelListenerEntry entry = ChannelListenerManager.getInstance().
                    addEntry(pkgName, busName, permType, devIdType);
            if (entry == null) {
                return -8;
            }
            entry.setChannelListener(listener);
            LogUtil.i(TAG, new String[]{CommonHelpers.concatStrings(
                    "addChannelListener: succ, pkgName=", pkgName, " busName=", busName)});
            return 0;
        }

        /**
         * pkgName goes through the one-argument check, which, unless the caller is this process or
         * whitelisted, requires the package to belong to the calling uid. The BusManager result is
         * returned unchanged.
         */
        @Override
        public int closeAuthChannel(String pkgName, long channelId) {
            // 1.permission check
            int permType = checkPermission(pkgName);
            if (permType != Permission.SYSTEM_APP && permType != Permission.SELF_APP) {
                LogUtil.e(TAG, "closeAuthChannel: permission denied");
                return -2;
            }

            // 2.close ordinary session
            return BusManager.closeAuthChannel(channelId);
        }

        /**
         * Only channelKey 2 is accepted; any other value returns -1 once the permission check has
         * passed. The close request carries a SessionAttribute with key 2, a preferred link list
         * of {3} and the calling pid, together with pkgName and peerDevId.
         */
        @Override
        public int closeChannel(String pkgName, String peerDevId, int channelKey) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "closeChannel: permission denied");
                return -2;
            }

            // 2.parameter validation
            if (TextUtils.isEmpty(peerDevId) || channelKey != 2) {
                LogUtil.e(TAG, "closeChannel: invalid param");
                return -1;
            }

            // 3.close p2p channel
            SessionAttribute attr = new SessionAttribute(2);
            attr.setAttribute(SessionAttribute.KEY_PREFERRED_LINK_LIST, new int[] { 3 });
            // Binder.getCallingPid is valid here because this runs inside the incoming binder
            // call.
            int pid = Binder.getCallingPid();
            return ChannelListenerManager.getInstance().closeP2pChannel(pkgName, peerDevId, pid, attr);
        }

        /**
         * inputChannel is not inspected here. It is passed with a SessionAttribute of key 4, and
         * the manager's code is returned unchanged.
         */
        @Override
        public int closeFileChannel(FileChannel inputChannel) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "closeFileChannel: permission denied");
                return -2;
            }

            // 2.close file channel
            SessionAttribute attr = new SessionAttribute(4);
            return ChannelListenerManager.getInstance().closeFileChannel(inputChannel, attr);
        }

        /**
         * Uses the identity-only check, so any non-negative level passes. The close result from
         * MatterConnectionManager is returned unchanged.
         */
        @Override
        public int closeMatterChannel(String localToken) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "closeMatterChannel: permission denied");
                return -2;
            }

            // 2.close Matter channel
            return MatterConnectionManager.getInstance().closeConnection(localToken);
        }

        /**
         * Same pattern as the other transport close methods: identity-only check, then the
         * NstackxChannelManager result for channelId.
         */
        @Override
        public int closeNstackxChannel(long channelId) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "closeNstackxChannel: permission denied");
                return -2;
            }

            // 2.close nstackx channel
            return NstackxChannelManager.getInstance().closeChannel(channelId);
        }

        /**
         * Identity-only check, then ProxyChannelManager.closeChannel for channelId, with its code
         * returned unchanged.
         */
        @Override
        public int closeProxyChannel(long channelId) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "closeProxyChannel: permission denied");
                return -2;
            }

            // 2.close proxy channel
            return ProxyChannelManager.getInstance().closeChannel(channelId);
        }

        /**
         * Needs an elevated level. busName may be empty but not null, and peerDeviceId must be
         * non-empty; once these checks pass the method returns 0.
         */
        @Override
        public int closeSessionEx(IDataBusListener listener, String busName, String peerDeviceId, int sessionKey) {
            int permType = checkPermission();
            if (!isSystemOrNativeOrSelfApp(permType)) {
                LogUtil.e(TAG, "closeSessionEx: permission denied");
                return -2;
            }

            if (listener == null || busName == null || TextUtils.isEmpty(peerDeviceId)) {
                LogUtil.e(TAG, "closeSessionEx: invalid params!");
                return -1;
            }

            return 0;
        }

        /**
         * Identity-only check, then SheerChannelManager.closeChannel, with its code returned
         * unchanged.
         */
        @Override
        public int closeSheerChannel(long channelId) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "closeSheerChannel: permission denied");
                return -2;
            }

            // 2.close sheer channel
            return SheerChannelManager.getInstance().closeChannel(channelId);
        }

        /**
         * Closes by the remote device MAC through ThirdDevManager after the identity-only check.
         */
        @Override
        public int closeThirdDevChannel(String remoteDeviceMac) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "closeThirdDevChannel: permission denied");
                return -2;
            }

            // 2.close third dev channel
            return ThirdDevManager.getInstance().closeConnection(remoteDeviceMac);
        }

        /**
         * Closes by the local MAC through VManager after the identity-only check.
         */
        @Override
        public int closeVChannel(String localMac) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "closeVChannel: permission denied");
                return -2;
            }

            // 2.close v channel
            return VManager.getInstance().closeConnection(localMac);
        }

        /**
         * The permission check runs before validation, so a denied caller with a malformed name
         * gets -2, not -1. The entry is keyed by the package of the calling uid, not by an
         * argument, and uses the fixed device-id type 2; the listener is set only once the entry
         * exists.
         */
        @Override
        public int createDataBus(String busName, IDataBusListener listener) {
            // 1.permission check
            int permType = checkPermission(busName, Permission.ACTION_CREATE);
            if (!isSystemOrNativeOrSelfApp(permType)) {
                LogUtil.e(TAG,
                        CommonHelpers.concatString("createDataBus failed, permission denied, busName=", busName));
                return -2;
            }

            // 2.parameter validation
            if (!isValidBusName(busName) || listener == null) {
                return -1;
            }

            // 3.register the bus listener
            int uid = Binder.getCallingUid();
            // The package name is looked up from the calling uid, so the entry is recorded under
            // the caller's own package.
            String pkgName = PackageUtils.getPkgNameByUid(uid);
            ChannelListenerEntry entry = ChannelListenerManager.getInstance().
                    addEntry(pkgName, busName, permType, 2);
            if (entry == null) {
                return -8;
            }
            entry.setBusListener(listener);
            LogUtil.i(TAG, new String[]{
                    CommonHelpers.concatStrings("addBusListner: succ, pkgName=", pkgName, " busName=", busName)});
            return 0;
        }

        /**
         * Binder.dump override behind dumpsys. A denied caller gets no output at all. Otherwise it
         * writes the service pid and then the state of ChannelListenerManager, BusManager and
         * PermissionManager, in that order, to the same writer.
         */
        @Override
        protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
            int permType = checkPermission();
            if (!isSystemOrNativeOrSelfApp(permType)) {
                LogUtil.e(TAG, "dump: permission denied");
                return;
            }
            writer.println("myPid=" + Process.myPid());
            ChannelListenerManager.getInstance().dump(writer);
            BusManager.dump(writer);
            PermissionManager.dump(writer);
        }

        @Override
        public int flushDevice(String deviceId, boolean isOnline) {
            int permType = checkPermission();
            if (!isSystemOrNativeOrSelfApp(permType)) {
                LogUtil.e(TAG, "flushDevice: permission denied");
                return permType;
            }

            // Maps the BusManager boolean to 1 for true and 0 for false.
            return BusManager.flushDevice(deviceId, isOnline) ? 1 : 0;
        }

        /**
         * Performs no permission check. Returns -1 when LinkQualityManager.getInstance() yields
         * null, otherwise the manager's current figure.
         */
        public int getCurrentMaxThroughputMbps() {
            LinkQualityManager linkQuality = LinkQualityManager.getInstance();
            if (linkQuality == null) {
                LogUtil.e(TAG, "getCurrentMaxThroughputMbps: get LinkQualityManager failed");
                return -1;
            }
            return linkQuality.getCurrentMaxThroughputMbps();
        }

        /**
         * Logs a denial and returns an empty string for every argument and every caller.
         */
        @Override
        public String getIpByDeviceId(String remoteSecurityDeviceId) {
            LogUtil.e(TAG, "getIpByDeviceId: permission denied");
            return "";
        }

        /**
         * Like getIpByDeviceId, this always logs a denial and returns an empty string.
         */
        @Override
        public String getLocalIp() {
            LogUtil.e(TAG, "getLocalIp: permission denied");
            return "";
        }

        /**
         * Needs SYSTEM_APP or SELF_APP on the one-argument check. Returns an empty string when
         * denied.
         */
        @Override
        public String getMyAuthInfo(String pkgName) {
            // 1.permission check
            int permType = checkPermission(pkgName);
            if (permType != Permission.SYSTEM_APP && permType != Permission.SELF_APP) {
                LogUtil.e(TAG, "getMyAuthInfo: permission denied");
                return "";
            }

            // 2.get myAuthInfo
            return BusManager.getMyAuthInfo();
        }

        @Override
        public String getNstackxQoEInfo(long channelId) {
            return NstackxChannelManager.getInstance().getNstackxQoEInfo(channelId);
        }

        /**
         * Returns null, not an empty list, when denied, so callers must check for null before
         * using the result.
         */
        @Override
        public List<String> getOnlineDevices(String pkgName) {
            // 1.permission check
            int permType = checkPermission(pkgName);
            if (permType != Permission.SYSTEM_APP && permType != Permission.SELF_APP) {
                LogUtil.e(TAG, "getOnlineDevices: permission denied");
                return null;
            }

            // 2.get online device list
            return BusManager.getOnlineDevices();
        }

        /**
         * Rejects a negative uid or pid and an empty pkgName with -1; uid 0 and pid 0 are
         * accepted. The ChannelListenerManager result is returned as is.
         */
        @Override
        public int grantPermission(int uid, int pid, String pkgName) {
            if (uid <= -1 || pid < 0 || TextUtils.isEmpty(pkgName)) {
                LogUtil.e(TAG, "grantPermission: invalid param");
                return -1;
            }
            return ChannelListenerManager.getInstance().grantPermission(uid, pid, pkgName);
        }

        /**
         * Returns -1L both for denial and for bad arguments. groupId must be non-empty here,
         * whereas openAuthChannelEx only needs it non-null.
         */
        @Override
        public long openAuthChannel(String busName, String peerDeviceId, String groupId) {
            // 1.permission check
            int permType = checkPermission(busName, Permission.ACTION_OPEN);
            if (permType != Permission.SELF_APP && permType != Permission.SYSTEM_APP) {
                LogUtil.e(TAG, CommonHelpers.concatString("openAuthChannel: permission denied, busName=", busName));
                return -1L;
            }

            // 2.parameter validation
            if (TextUtils.isEmpty(peerDeviceId) || TextUtils.isEmpty(groupId)) {
                LogUtil.e(TAG, "openAuthChannel: invalid param");
                return -1L;
            }

            // 3.open auth channel
            return ChannelListenerManager.getInstance().openAuthChannel(busName, peerDeviceId, groupId);
        }

        /**
         * Needs SELF_APP or SYSTEM_APP on the bus-name check with ACTION_OPEN. connectAddr and
         * groupId need only be non-null, so an empty groupId passes, while deviceId must be
         * non-empty.
         */
        @Override
        public long openAuthChannelEx(String busName, ConnectAddr connectAddr, String deviceId, String groupId) {
            //1.permission check
            int permType = checkPermission(busName, Permission.ACTION_OPEN);
            if (permType != Permission.SELF_APP && permType != Permission.SYSTEM_APP) {
                LogUtil.e(TAG, CommonHelpers.concatString("openAuthChannelEx: permission denied, busName=", busName));
                return -1L;
            }

            //2.parameter validation
            if (connectAddr == null || TextUtils.isEmpty(deviceId) || groupId == null) {
                LogUtil.e(TAG, "openAuthChannelEx: invalid param");
                return -1L;
            }

            //3.open authchannel with connectaddr
            return ChannelListenerManager.getInstance().openAuthChannelEx(busName, connectAddr, deviceId, groupId);
        }

        /**
         * Wraps sessionKey in a SessionAttribute and takes the openChannelEx path.
         */
        @Override
        public long openChannel(String pkgName, String busName, String peerDeviceId, String groupId,
            int sessionKey) {
            SessionAttribute attr = new SessionAttribute(sessionKey);
            return openChannelEx(pkgName, busName, peerDeviceId, groupId, attr);
        }

        /**
         * Checks that pkgName, busName and peerDeviceId are non-empty and that groupId and attr
         * are non-null; an empty groupId is allowed. On success, the channel id from
         * ChannelListenerManager.openChannel is returned, and failures return -1L.
         */
        @Override
        public long openChannelEx(String pkgName, String busName, String peerDeviceId, String groupId,
            SessionAttribute attr) {
            // 2.parameter validation
            if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(busName)
                    || TextUtils.isEmpty(peerDeviceId) || groupId == null || attr == null) {
                LogUtil.e(TAG, "openChannelEx: invalid param");
                return -1L;
            }

            // 3.open channel
            return ChannelListenerManager.getInstance().openChannel(pkgName, busName, peerDeviceId, groupId, attr);
        }

        /**
         * Uses the same argument checks as openChannelEx, and its failure log reads
         * "openChannelEx". mLinkParams is passed as given to the openChannel overload that takes
         * the list.
         */
        @Override
        public long openChannelExMLink(String pkgName, String busName, String peerDeviceId, String groupId, List<MLCharacteristic> mLinkParams, SessionAttribute attr) {
            LogUtil.i(TAG, new String[]{"openChannelExMLink"});
            if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(busName)
                    || TextUtils.isEmpty(peerDeviceId) || groupId == null || attr == null) {
                LogUtil.e(TAG, "openChannelEx: invalid param");
                return -1L;
            }

            // 3.open channel
            return ChannelListenerManager.getInstance().openChannel(pkgName, busName, peerDeviceId, groupId,
                    mLinkParams, attr);
        }

        /**
         * Same argument checks as openChannelEx, but it opens through
         * ChannelListenerManager.openChannelST.
         */
        @Override
        public long openChannelExST(String pkgName, String busName, String peerDeviceId, String groupId,
                                    SessionAttribute attr) {
            // 2.parameter validation
            if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(busName)
                    || TextUtils.isEmpty(peerDeviceId) || groupId == null || attr == null) {
                LogUtil.e(TAG, "openChannelExST: invalid param");
                return -1L;
            }

            // 3.open channel with subtype
            return ChannelListenerManager.getInstance().openChannelST(pkgName, busName, peerDeviceId, groupId, attr);
        }

        /**
         * Wraps channelKey in a SessionAttribute and takes the openChannelExST path.
         */
        @Override
        public long openChannelST(String pkgName, String busName, String peerDeviceId, String groupId, int channelKey) {
            SessionAttribute attr = new SessionAttribute(channelKey);
            return openChannelExST(pkgName, busName, peerDeviceId, groupId, attr);
        }

        /**
         * Uses the fixed attribute key 2, the same key closeChannel requires when it closes a
         * channel.
         */
        @Override
        public long openDirectChannel(String pkgName, String busName, String peerDeviceId, String groupId) {
            SessionAttribute attr = new SessionAttribute(2);
            return openChannelEx(pkgName, busName, peerDeviceId, groupId, attr);
        }

        /**
         * Returns null on denial, bad arguments or a non-zero BusManager result. On success it
         * builds a TcpSession from the peer details that BusManager.openSession left in appInfo,
         * using the fixed session key 1.
         */
        @Override
        public TcpSession openSession(String busName, String peerDeviceId, String groupId) {
            // 1.permission check
            int permType = checkPermission(busName, Permission.ACTION_OPEN);
            if (!isSystemOrNativeOrSelfApp(permType)) {
                LogUtil.e(TAG, CommonHelpers.concatString("openSession failed, permission denied, busName=", busName));
                return null;
            }

            // 2.parameter validation
            if (!isValidBusName(busName) || !isValidDeviceInfo(peerDeviceId, groupId)) {
                LogUtil.e(TAG, "openSession invalid params!");
                return null;
            }

            // 3.open session
            AppInfo appInfo = new AppInfo();
            // Stamps the request with API version 1, the bus name and group, and the caller's uid
            // and pid as read from Binder.
            appInfo.setMyApiVersion(DATA_BUS_VERSION - 1);
            appInfo.setPeerBusName(busName);
            appInfo.setMyUid(Binder.getCallingUid());
            appInfo.setMyPid(Binder.getCallingPid());
            appInfo.setGroupId(groupId);
            // Session key fixed at 1 here, whereas openSessionEx passes the caller's sessionKey.
            // Any non-zero return code becomes null.
            int ret = BusManager.openSession(appInfo, peerDeviceId, 1);
            if (ret != 0) {
                LogUtil.e(TAG, CommonHelpers.concatInt("openSession failed ret=", ret));
                return null;
            }

            // 4.construct tcp session
            TcpSession tcpSession = new TcpSession();
            tcpSession.setAcceptStatus(false);
            tcpSession.setBusName(busName);
            // Device id, session key, route type, uid, pid and fd are read back from appInfo after
            // the open has returned 0. The uid and pid are the peer's, not the caller's.
            tcpSession.setDeviceId(appInfo.getPeerDeviceId());
            tcpSession.setGroupId(groupId);
            tcpSession.setBusVersion(DATA_BUS_VERSION - 1);
            tcpSession.setSessionKey(appInfo.getSessionKey());
            tcpSession.setRouteType(appInfo.getRouteType());
            tcpSession.setUid(appInfo.getPeerUid());
            tcpSession.setPid(appInfo.getPeerPid());
            tcpSession.setFileDescriptor(appInfo.getFd());
            return tcpSession;
        }

        /**
         * Same flow as openSession, but it also needs a non-null listener and pkgName and passes
         * the caller's sessionKey to BusManager.openSession.
         */
        @Override
        public TcpSession openSessionEx(IDataBusListener listener, String pkgName, String busName,
            String peerDeviceId, String groupId, int sessionKey) {

            // 1.permission check
            int permType = checkPermission(busName, Permission.ACTION_OPEN);
            if (!isSystemOrNativeOrSelfApp(permType)) {
                LogUtil.e(TAG,
                        CommonHelpers.concatString("openSessionEx failed, permission denied, busName=", busName));
                return null;
            }

            // 2.parameter validation
            if (listener == null || pkgName == null || !isValidBusName(busName)
                    || !isValidDeviceInfo(peerDeviceId, groupId)) {
                LogUtil.e(TAG, "openSessionEx invalid params!");
                return null;
            }

            // 3.open session
            AppInfo appInfo = new AppInfo();
            appInfo.setMyApiVersion(DATA_BUS_VERSION - 1);
            appInfo.setPeerBusName(busName);
            appInfo.setGroupId(groupId);
            appInfo.setMyUid(Binder.getCallingUid());
            appInfo.setMyPid(Binder.getCallingPid());
            int ret = BusManager.openSession(appInfo, peerDeviceId, sessionKey);
            if (ret != 0) {
                LogUtil.e(TAG, CommonHelpers.concatInt("openSession failed ret=", ret));
                return null;
            }

            // 4.construct tcp session
            TcpSession tcpSession = new TcpSession();
            tcpSession.setAcceptStatus(false);
            tcpSession.setBusName(busName);
            tcpSession.setDeviceId(appInfo.getPeerDeviceId());
            tcpSession.setGroupId(groupId);
            tcpSession.setBusVersion(DATA_BUS_VERSION - 1);
            tcpSession.setSessionKey(appInfo.getSessionKey());
            tcpSession.setRouteType(appInfo.getRouteType());
            tcpSession.setUid(appInfo.getPeerUid());
            tcpSession.setPid(appInfo.getPeerPid());
            tcpSession.setFileDescriptor(appInfo.getFd());
            return tcpSession;
        }

        /**
         * Trace for the gate: this process gets SELF_APP and passes. A whitelisted uid gets
         * NORMAL_APP and fails with -2. Any other caller passes only when getPermType gives
         * SYSTEM_APP or SELF_APP and the calling uid owns BLOCK_CHAIN_PKG_NAME.
         */
        @Override
        public int registerAuthListener(IAuthListener iAuthListener) {
            // 1.permission check
            int permType = checkPermission(BLOCK_CHAIN_PKG_NAME);
            if (permType != Permission.SYSTEM_APP && permType != Permission.SELF_APP) {
                LogUtil.e(TAG, "registerAuthListener failed, permission denied");
                return -2;
            }

            // 2.register authListener
            if (bcSyncManager == null) {
                LogUtil.e(TAG, "can not get the instance of the block chain service");
                return -5;
            }
            return bcSyncManager.registerAuthListener(iAuthListener);
        }

        /**
         * Passes busName as both the package name and the bus name, mirroring
         * addAuthChannelListener.
         */
        @Override
        public int removeAuthChannelListener(String busName) {
            return removeChannelListener(busName, busName);
        }

        /**
         * Any non-negative level may remove. The entry is removed with a null listener and false,
         * so no particular listener object is matched by this call.
         */
        @Override
        public int removeChannelListener(String pkgName, String busName) {
            // 1.permission check
            int permType = checkPermission(pkgName, busName, Permission.ACTION_CREATE);
            if (permType < 0) {
                LogUtil.e(TAG, "removeChannelListener: permission denied");
                return -2;
            }

            // 2.remove listener's entry
            return ChannelListenerManager.getInstance().removeEntry(pkgName, busName, null, false);
        }

        /**
         * Like createDataBus, it keys the removal by the calling uid's package, but it passes the
         * listener to removeEntry. The result is logged and returned unchanged.
         */
        @Override
        public int removeDataBus(String busName, IDataBusListener listener) {
            // 1.permission check
            int permType = checkPermission(busName, Permission.ACTION_CREATE);
            if (!isSystemOrNativeOrSelfApp(permType)) {
                LogUtil.e(TAG,
                        CommonHelpers.concatString("removeDataBus failed, permission denied, busName=", busName));
                return -2;
            }

            // 2.parameter validation
            if (!isValidBusName(busName) || listener == null) {
                return -1;
            }

            // 3.remove listener's entry
            int uid = Binder.getCallingUid();
            String pkgName = PackageUtils.getPkgNameByUid(uid);
            int ret = ChannelListenerManager.getInstance().removeEntry(pkgName, busName, listener, false);
            LogUtil.i(TAG, new String[]{ExceptionFormatter.joinMixed("removeDataBus busName=", busName, " ret=", ret)});
            return ret;
        }

        /**
         * Uses the same block-chain package gate as registerAuthListener, then returns
         * BusManager.sendAuthData's code.
         */
        @Override
        public int sendAuthData(String deviceId, int msgType, byte[] data) {
            // 1.permission check
            int permType = checkPermission(BLOCK_CHAIN_PKG_NAME);
            if (permType != Permission.SYSTEM_APP && permType != Permission.SELF_APP) {
                LogUtil.e(TAG, "sendAuthData: permission denied");
                return -2;
            }

            // 2.send auth data
            return BusManager.sendAuthData(deviceId, msgType, data);
        }

        /**
         * One-argument check on pkgName; only SYSTEM_APP and SELF_APP pass.
         */
        @Override
        public int sendAuthMsg(String pkgName, long channelId, byte[] data) {
            // 1.permission check
            int permType = checkPermission(pkgName);
            if (permType != Permission.SYSTEM_APP && permType != Permission.SELF_APP) {
                LogUtil.e(TAG, "sendAuthMsg: permission denied");
                return -2;
            }

            // 2.send auth message
            return BusManager.sendAuthMsg(channelId, data);
        }

        /**
         * Performs no permission check. It records the rate and byte count with TransEventWrapper
         * and always returns 0.
         */
        @Override
        public int sendDFileRate(int rate, int bytesLen) {
            TransEventWrapper.getInstance().addRecordOfDFileRate(rate, bytesLen);
            return 0;
        }

        /**
         * Identity-only check, then the MatterConnectionManager result for the token, data and
         * channel id.
         */
        @Override
        public int sendMatterMessage(String localToken, byte[] data, long channelId) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "sendMatterMessage: permission denied");
                return -2;
            }

            // 2.send matter message
            return MatterConnectionManager.getInstance().sendMessage(localToken, data, channelId);
        }

        /**
         * Any non-negative level passes the identity-only check, and the SheerChannelManager
         * result is returned unchanged.
         */
        @Override
        public int sendMessage(long channelId, byte[] data, int timeOut) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "sendSheerMessage: permission denied");
                return -2;
            }

            // 2.send sheer message
            return SheerChannelManager.getInstance().sendMessage(channelId, data, 2);
        }

        /**
         * Identity-only check, then the SheerChannelManager overload that also takes mLinkParams.
         */
        @Override
        public int sendMessageExMLink(long channelId, MLCharacteristic mLinkParams, byte[] data, int timeOut) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "sendSheerMessage: permission denied");
                return -2;
            }
            LogUtil.i(TAG, new String[]{"magiclink ble send byte"});
            // 2.send sheer message
            return SheerChannelManager.getInstance().sendMessage(channelId, mLinkParams, data, 2);
        }

        /**
         * Identity-only check. needEncrypt is forwarded to SheerChannelManager.sendMessageEncrypt.
         */
        @Override
        public int sendMessageEncrypt(long channelId, byte[] data, int timeOut, boolean needEncrypt) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "sendSheerMessage: permission denied");
                return -2;
            }

            // 2.send sheer message
            return SheerChannelManager.getInstance().sendMessageEncrypt(channelId, data, 2, needEncrypt);
        }

        /**
         * Identity-only check, then NstackxChannelManager.sendMessage for channelId.
         */
        @Override
        public int sendNstackxMessage(long channelId, StubMessage message) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "sendNstackxMessage: permission denied");
                return -2;
            }

            // 2.send nstackx message
            return NstackxChannelManager.getInstance().sendMessage(channelId, message);
        }

        /**
         * Equivalent to sendProxyMessageEx with the value 2 in the timeOut position.
         */
        @Override
        public int sendProxyMessage(long channelId, StubMessage message) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "sendProxyMessage: permission denied");
                return -2;
            }

            // 2.send proxy message
            return ProxyChannelManager.getInstance().sendMessage(channelId, message, 2);
        }

        /**
         * Passes the caller's timeOut to ProxyChannelManager.sendMessage.
         */
        @Override
        public int sendProxyMessageEx(long channelId, StubMessage message, int timeOut) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "sendProxyMessage: permission denied");
                return -2;
            }

            // 2.send proxy message
            return ProxyChannelManager.getInstance().sendMessage(channelId, message, timeOut);
        }

        /**
         * Reorders the arguments for ThirdDevManager, which takes the MAC first, then the data,
         * then the channel id.
         */
        @Override
        public int sendThirdDevMessage(long channelId, byte[] data, String remoteDeviceMac) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "sendThirdDevMessage: permission denied");
                return -2;
            }

            // 2.send third dev message
            return ThirdDevManager.getInstance().sendMessage(remoteDeviceMac, data, channelId);
        }

        /**
         * Identity-only check, then VManager.sendMessage with the arguments in the same order.
         */
        @Override
        public int sendVMessage(String mac, byte[] data, long id) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "sendVMessage: permission denied");
                return -2;
            }

            // 2.send V message
            return VManager.getInstance().sendMessage(mac, data, id);
        }

        /**
         * Gate on pkgName like sendAuthMsg. pkgName is also passed to BusManager.setAuthResult
         * along with the channel id and data.
         */
        @Override
        public int setAuthResult(String pkgName, long channelId, byte[] data) {
            // 1.permission check
            int permType = checkPermission(pkgName);
            if (permType != Permission.SYSTEM_APP && permType != Permission.SELF_APP) {
                LogUtil.e(TAG, "setAuthResult: permission denied");
                return -2;
            }

            // 2.set auth result
            return BusManager.setAuthResult(pkgName, channelId, data);
        }

        /**
         * Returns 0 once the unbind has been started through SuperAppManager. An empty package
         * name gives -1 after the permission check.
         */
        @Override
        public int unbindRemoteService(String pkgName) {
            // 1.permission check
            int permType = checkPermission();
            if (permType < 0) {
                LogUtil.e(TAG, "unbindRemoteService: permission denied");
                return -2;
            }

            // 2.parameter validation
            if (TextUtils.isEmpty(pkgName)) {
                LogUtil.e(TAG, "unbindRemoteService: invalid param");
                return -1;
            }

            // 3.unbind remote service
            SuperAppManager.getInstance().startUnbindServiceByPackageName(pkgName);
            return 0;
        }

        /**
         * Same gate and null-manager handling as registerAuthListener.
         */
        @Override
        public int unregisterAuthListener(IAuthListener iAuthListener) {
            // 1.permission check
            int permType = checkPermission(BLOCK_CHAIN_PKG_NAME);
            if (permType != Permission.SYSTEM_APP && permType != Permission.SELF_APP) {
                LogUtil.e(TAG, "unregisterAuthListener failed, permission denied");
                return -2;
            }

            // 2.unregister auth listener
            if (bcSyncManager == null) {
                LogUtil.e(TAG, "can not get the instance of the block chain service");
                return -5;
            }
            return bcSyncManager.unregisterAuthListener(iAuthListener);
        }

        /**
         * Package-based check. An empty name gives -1, this process gives SELF_APP, and a
         * whitelisted uid gives NORMAL_APP. Anyone else needs a non-negative getPermType level and
         * must own pkgName, or gets -2. Example: a SYSTEM_APP caller naming another app's package
         * is rejected at the ownership step.
         */
        private int checkPermission(String pkgName) {
            LogUtil.i(TAG, new String[]{CommonHelpers.concatString("checkPermission: 1,pkgName=", pkgName)});
            if (TextUtils.isEmpty(pkgName)) {
                LogUtil.e(TAG, "checkPermission: 1,invalid param");
                return -1;
            }

            // Returns before reading the Binder identity, so the self-process case never reaches
            // getPermType.
            if (SystemUtils.isSelfProcess()) {
                LogUtil.i(TAG, new String[]{"checkPermission: self Process"});
                return Permission.SELF_APP;
            }

            int pid = Binder.getCallingPid();
            int uid = Binder.getCallingUid();
            // Whitelisted uids return here, before getPermType and before the package ownership
            // test.
            if (CommonUtils.isPackageInWhiteList(context, uid)) {
                LogUtil.i(TAG, new String[]{"granted white list"});
                return Permission.NORMAL_APP;
            }

            int permType = getPermType(pid, uid);
            if (permType < 0) {
                LogUtil.e(TAG, CommonHelpers.concatInt("checkPermission: 1,permType=", permType));
                return -2;
            }

            // the package name must belong to the calling uid
            if (!PackageUtils.isValidPkgName(uid, pkgName)) {
                LogUtil.e(TAG, "checkPermission: 1,invalid pkgName");
                return -2;
            }

            LogUtil.i(TAG, new String[]{TextBuilders.buildMessage("checkPermission: 1,uid=", uid, " pid=", pid,
                    " permType=").append(permType).toString()});
            return permType;
        }

        /**
         * Bus-name check. It rejects only an empty busName, not checkWay 0, and builds a
         * PermissionEntry with no package. The airsharing and device-group names keep the
         * getPermType level, while any other name takes the level PermissionManager returns.
         */
        private int checkPermission(String busName, int checkWay) {
            LogUtil.i(TAG, new String[]{
                    ExceptionFormatter.joinMixed("checkPermission: 2,busName=", busName, " action=", checkWay)});
            if (TextUtils.isEmpty(busName)) {
                LogUtil.e(TAG, "checkPermission: 2,invalid param");
                return -1;
            }

            if (SystemUtils.isSelfProcess()) {
                LogUtil.i(TAG, new String[]{"checkPermission: self Process"});
                return Permission.SELF_APP;
            }

            int pid = Binder.getCallingPid();
            int uid = Binder.getCallingUid();
            if (CommonUtils.isPackageInWhiteList(context, uid)) {
                LogUtil.i(TAG, new String[]{"granted white list"});
                return Permission.NORMAL_APP;
            }

            // getPermType only returns -2 on denial, so passing its value through still yields -2.
            int permType = getPermType(pid, uid);
            if (permType < 0) {
                LogUtil.e(TAG, CommonHelpers.concatInt("checkPermission: 2,permType=", permType));
                return permType;
            }

            PermissionEntry perm = new PermissionEntry(permType, uid, pid, null, checkWay);
            // airsharing and device group bus names skip the permission manager check
            if (Pattern.matches(BUS_NAME_PATTERN_AIRSHARING, busName)
                    || Pattern.matches(BUS_NAME_PATTERN_DEVICEGROUP, busName)) {
                LogUtil.i(TAG, new String[]{TextBuilders.buildMessage("checkPermission: 2,uid=", uid, " pid=", pid,
                        " permType=").append(permType).toString()});
                LogUtil.i(TAG, new String[]{CommonHelpers.concatString("checkPermission: 2, busName=", busName)});
                return permType;
            } else {
                // The level from PermissionManager replaces the getPermType level, so the caller
                // may get a different rank than getPermType gave. A negative result becomes -2.
                permType = PermissionManager.checkPermission(busName, perm);
                if (permType < 0) {
                    LogUtil.e(TAG,
                            CommonHelpers.concatInt("checkPermission: 2,perm.checkPermission,permType=", permType));
                    return -2;
                }

                LogUtil.i(TAG, new String[]{TextBuilders.buildMessage("checkPermission: 2,uid=", uid, " pid=", pid,
                        " permType=").append(permType).toString()});
                return permType;
            }
        }

        /**
         * Same as the bus-name overload, but it also rejects checkWay 0 with -1 and puts pkgName
         * into the PermissionEntry given to PermissionManager.
         */
        private int checkPermission(String pkgName, String busName, int checkWay) {
            LogUtil.i(TAG, new String[]{CommonHelpers.newBuilderStrings(
                    "checkPermission: 3,pkgName=", pkgName, " busName=", busName, " action=").
                    append(checkWay).toString()});
            if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(busName)
                    || checkWay == 0) {
                LogUtil.e(TAG, "checkPermission: 3,invalid param");
                return -1;
            }

            if (SystemUtils.isSelfProcess()) {
                LogUtil.i(TAG, new String[]{"checkPermission: self Process"});
                return Permission.SELF_APP;
            }

            int pid = Binder.getCallingPid();
            int uid = Binder.getCallingUid();

            if (CommonUtils.isPackageInWhiteList(context, uid)) {
                LogUtil.i(TAG, new String[]{"granted white list"});
                return Permission.NORMAL_APP;
            }

            int permType = getPermType(pid, uid);
            if (permType < 0) {
                LogUtil.e(TAG, CommonHelpers.concatInt("checkPermission: 3,permType=", permType));
                return permType;
            }

            PermissionEntry perm = new PermissionEntry(permType, uid, pid, pkgName, checkWay);
            // airsharing and device group bus names skip the permission manager check
            if (Pattern.matches(BUS_NAME_PATTERN_AIRSHARING, busName)
                    || Pattern.matches(BUS_NAME_PATTERN_DEVICEGROUP, busName)) {
                LogUtil.i(TAG, new String[]{TextBuilders.buildMessage("checkPermission: 3,uid=", uid, " pid=", pid,
                        " permType=").append(permType).toString()});
                LogUtil.i(TAG, new String[]{CommonHelpers.concatString("checkPermission: 3, busName=", busName)});
                return permType;
            } else {
                permType = PermissionManager.checkPermission(busName, perm);
                if (permType < 0) {
                    LogUtil.e(TAG,
                            CommonHelpers.concatInt("checkPermission: 3,perm.checkPermission,permType=", permType));
                    return -2;
                }

                LogUtil.i(TAG, new String[]{TextBuilders.buildMessage("checkPermission: 3,uid=", uid, " pid=", pid,
                        " permType=").append(permType).toString()});
                return permType;
            }
        }

        /**
         * Identity-only check used by the transport methods. No name is verified; the result is
         * SELF_APP, NORMAL_APP for whitelisted uids, the getPermType level, or -2.
         */
        private int checkPermission() {
            LogUtil.i(TAG, new String[]{"checkPermission: 0,no param"});
            if (SystemUtils.isSelfProcess()) {
                LogUtil.i(TAG, new String[]{"checkPermission: self Process"});
                return Permission.SELF_APP;
            }

            int pid = Binder.getCallingPid();
            int uid = Binder.getCallingUid();

            if (CommonUtils.isPackageInWhiteList(context, uid)) {
                LogUtil.i(TAG, new String[]{"granted white list"});
                return Permission.NORMAL_APP;
            }

            int permType = getPermType(pid, uid);
            if (permType < 0) {
                LogUtil.e(TAG, CommonHelpers.concatInt("checkPermission: 0,permType=", permType));
                return -2;
            }

            LogUtil.i(TAG, new String[]{TextBuilders.buildMessage("checkPermission: 0,uid=", uid, " pid=", pid,
                    " permType=").append(permType).toString()});
            return permType;
        }

        /**
         * Tests the length first (1 to 128 characters), then the character pattern. For example,
         * "bus:main_1" passes, a 129-character name fails the length test, and "bus/main" fails
         * the pattern.
         */
        private boolean isValidBusName(String busName) {
            // check the bus name length
            if (!isValidStr(busName)) {
                LogUtil.e(TAG, "busName is null or its length extends the limit");
                return false;
            }

            // check whether the busName matches the regular rules
            if (!Pattern.matches(BUS_NAME_PATTERN, busName)) {
                LogUtil.e(TAG, "busName contains invalid characters");
                return false;
            }

            return true;
        }

        private boolean isValidDeviceInfo(String peerDeviceId, String groupId) {
            // check the peerDeviceId length
            if (!isValidStr(peerDeviceId)) {
                LogUtil.e(TAG, "deviceId is null or its length extends the limit");
                return false;
            }

            // check the groupId length
            if (groupId == null || groupId.length() > MAX_STR_INFO_LEN) {
                LogUtil.e(TAG, "groupId is null or its length extends the limit");
                return false;
            }

            // check whether the peerDeviceId matches the DEVICE ID rules or the IP rules
            if (!Pattern.matches(DEVICE_ID_PATTERN, peerDeviceId) &&
                    !Pattern.matches(IP_PATTERN, peerDeviceId)) {
                LogUtil.e(TAG, "bad deviceId, please check it");
                return false;
            }

            return true;
        }

        /**
         * Null or empty gives false, and so does a length above MAX_STR_INFO_LEN; lengths 1 to 128
         * give true.
         */
        private boolean isValidStr(String str) {
            if (str == null) {
                return false;
            }
            return str.length() > 0 && str.length() <= MAX_STR_INFO_LEN;
        }
    }

    /**
     * Returns the same binder for every intent, so every client shares one DataBusBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(TAG, "DataBusService onBind: intent= " + intent);
        return dataBusBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first because the permission checks and the later manager init calls read this
        // static context.
        context = getApplicationContext();
        LogUtil.i(TAG, new String[]{"enter DataBusService onCreate"});

        // set report timer for 8 hours，delayMills 8 * 60 * 60 * 1000 = 28800000
        mHandler.sendEmptyMessageDelayed(1, 28800000L);
        // set dfx bus version
        ReportEvent.setBusVersion(String.valueOf(DATA_BUS_VERSION));

        // Initialised before the binder is registered or handed to NearbyInterface, so bus-name
        // checks reaching PermissionManager.checkPermission find it set up.
        PermissionManager.init();

        //add DdmpDataBusService to service manager
        if (SystemUtils.myUserId() == SystemUtils.getSystemUserFeild()) {
            LogUtil.i(TAG, new String[]{"add DdmpDataBusService to service manager"});
            if (AndroidUtils.addServiceToManager("DdmpDataBusService", dataBusBinder) == -1) {
                LogUtil.e(TAG, "add DdmpDataBusService to service manager failed");
                // A failed registration is reported with code 301, and start-up continues without
                // the service manager entry.
                new ReportConstructErrorType().reportDBSInitEvent(301);
            }
        }

        // NearbyInterface gets the same binder instance that external clients use.
        NearbyInterface.getInstance().setLocalDataBus(dataBusBinder);
        // Assigned before init so that the auth-listener methods stop returning -5 from this point
        // on.
        bcSyncManager = BlockChainSyncManager.getInstance();
        bcSyncManager.init(this);
        ProxyChannelTransceiver.getInstance().init();
        LinkQualityManager.getInstance().init(context);
        ConnectionManager.getInstance().init(context);
        SheerChannelManager.getInstance().init(context);
        LogUtil.i(TAG, new String[]{"leave DataBusService onCreate"});
    }

    @Override
    public void onDestroy() {
        // Connection and sheer-channel managers are torn down before super.onDestroy.
        ConnectionManager.getInstance().deInit();
        SheerChannelManager.getInstance().destroy();
        super.onDestroy();
        LogUtil.d(TAG, "BusService onDestroy");
    }

    @Override
    public void onRebind(Intent intent) {
        LogUtil.d(TAG, "BusService onRebind: intent= " + intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "BusService onStartCommand: intent = " + intent);
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.d(TAG, "BusService onUnbind: intent= " + intent);
        // Returning false means the system does not call onRebind when clients bind again.
        return false;
    }
}
