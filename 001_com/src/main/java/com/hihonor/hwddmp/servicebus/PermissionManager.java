/*
 * Loads session permission rules from a JSON config into two in-memory maps, one keyed by exact
 * session name and one by regular-expression pattern, and answers permission, security-level and
 * device-id-type queries against them. init has to run first: it parses the config file and then
 * clears the granted-permission database the first time the device starts. Bus names that begin
 * with DBinder, except DBinderService itself, skip the config and are checked, granted and revoked
 * through PermGrantedDbHelper instead. One ReentrantLock guards map writes, lookups and the dump
 * of both maps.
 */
package com.hihonor.hwddmp.servicebus;

import android.text.TextUtils;

import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

class PermissionManager {

    private static final String TAG = "PermissionManager";

    /**
     * Default config path, used when the config property below is not set.
     */
    private static final String CONFIG_FILE = "/system/etc/communication/HwNearby/permission.json";

    /**
     * A setting that points the config at another file, for a device whose system image has none.
     */
    private static final String CONFIG_FILE_PROPERTY = "nearby.permission.config";

    /**
     * Reading more than this many lines throws an IOException, so nothing from that file is
     * loaded.
     */
    private static final int MAX_CONFIG_LINES = 10000;

    private static final String PROP_NEARBY_INITED = "msc.nearby.inited";

    private static final String DBINDER_BUS_NAME_PREFIX = "DBinder";
    private static final String DBINDER_SERVICE_NAME = "DBinderService";
    private static final String DBINDER_PKG_NAME = "DBinderBus";

    /**
     * Only printed by dump; no check reads it.
     */
    private static final boolean ENFORCING = true;

    private static final String STR_UUID = "UUID";
    private static final String STR_UDID = "UDID";

    /**
     * Keyed by the exact SESSION_NAME, looked up first by getPermission.
     */
    private static final Map<String, Permission> STRICT_MAP = new ConcurrentHashMap<>();
    /**
     * Keyed by a pattern string; getPermission matches each entry's getBusName() against the whole
     * bus name.
     */
    private static final Map<String, Permission> REGEXP_MAP = new ConcurrentHashMap<>();

    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * A second entry with the same SESSION_NAME replaces the first, so the later one in the config
     * file wins. The result is always 0, which processPermEntry passes back as success.
     */
    private static int addPermission(String busName, boolean isRegexp, Permission perm) {
        lock.lock();
        try {
            if (isRegexp) {
                REGEXP_MAP.put(busName, perm);
            } else {
                STRICT_MAP.put(busName, perm);
            }
        } finally {
            lock.unlock();
        }
        return 0;
    }

    /**
     * Return codes are -1 for bad arguments and -2 for a denial. Otherwise the result is 4 for a
     * granted DBinder bus, the non-negative result of Permission.checkPermission for a configured
     * bus, or the entry's own permType.
     */
    protected static int checkPermission(String busName, PermissionEntry permEntry) {
        if (TextUtils.isEmpty(busName) || (permEntry == null)) {
            LogUtil.e(TAG, "checkPermission: invalid param");
            return -1;
        }

        LogUtil.i(TAG, "checkPermission: busName=" + busName + permEntry.toString());

        int result;
        int permType = permEntry.mPermType;
        // DBinder buses are checked only against the granted-permission database; config entries
        // are never consulted for them.
        if (isDBinderBusName(busName)) {
            result = PermissionEntry.checkGrantedPermission(busName, permEntry);
            if (result != 0) {
                LogUtil.e(TAG, TextBuilders.concatInt("checkPermission: checkGrantedPermission,permType=", permType));
                return -2;
            }
            return 4;
        }

        // outside the own system, permission type 0 is accepted for the app itself
        if (!SystemUtils.isOwnSystem() && (permType == 0)) {
            LogUtil.i(TAG, "checkPermission: out of the device, self app");
            return permType;
        }

        // Worked case: with no config entry, permType 3 falls through to checkBusName and returns
        // 3 if it passes, while permType 1 returns -2 straight away.
        Permission perm = getPermission(busName);
        if (perm != null) {
            result = perm.checkPermission(permEntry);
            if (result < 0) {
                LogUtil.e(TAG, TextBuilders.concatInt("checkPermission: perm.checkPermission,result=", result));
                return -2;
            }
            return result;
        } else {
            // without a configured entry only permission type 3 is checked by bus name
            if (permType != 3) {
                LogUtil.e(TAG, TextBuilders.concatString("checkPermission: no entry for busName=", busName));
                return -2;
            }
            if (!permEntry.checkBusName(busName)) {
                LogUtil.e(TAG, TextBuilders.concatString("checkPermission: checkBusName failed, busName=", busName));
                return -2;
            }
        }

        return permType;
    }

    /**
     * Returns true for the same bus, for two configured buses that are both public, or for two
     * that share a protected permission. If either bus has no config entry the result is false.
     */
    protected static boolean checkSecLevel(String clientBus, String serverBus) {
        if (TextUtils.isEmpty(clientBus) || TextUtils.isEmpty(serverBus)) {
            LogUtil.e(TAG, "checkSecLevel: invalid param");
            return false;
        }
        if (clientBus.equals(serverBus)) {
            return true;
        }
        Permission clientPerm = getPermission(clientBus);
        Permission serverPerm = getPermission(serverBus);
        if (clientPerm != null && serverPerm != null) {
            // if both SEC_LEVEL == PUBLIC
            if (clientPerm.isSecLevelPublic() && serverPerm.isSecLevelPublic()) {
                return true;
            }
            // else if both share the same permission and SEC_LEVEL == PROTECT
            if (clientPerm.equals(serverPerm) && clientPerm.isSecLevelProtected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lock covers only the two maps; the database dump runs after the lock is released.
     */
    protected static void dump(PrintWriter pw) {
        lock.lock();
        try {
            pw.println("ENFORCING=" + ENFORCING);

            pw.println("----Strict Permissions-------");
            for (Map.Entry<String, Permission> map : STRICT_MAP.entrySet()) {
                Permission perm = map.getValue();
                if (perm != null) {
                    perm.dump(pw);
                }
            }
            pw.println("----Regexp Permissions-------");
            for (Map.Entry<String, Permission> map : REGEXP_MAP.entrySet()) {
                Permission perm = map.getValue();
                if (perm != null) {
                    perm.dump(pw);
                }
            }
        } finally {
            lock.unlock();
        }

        PermGrantedDbHelper db = PermGrantedDbHelper.getInstance();
        db.dump(pw);
        pw.println("-----------------------------");
    }

    /**
     * An empty name or a bus with no config entry gives 1, the same default that processPermEntry
     * uses when DEVID is absent.
     */
    protected static int getDevIdType(String busName) {
        if (TextUtils.isEmpty(busName)) {
            return 1;
        }

        Permission perm = getPermission(busName);
        if (perm == null) {
            return 1;
        }

        return perm.getDevIdType();
    }

    /**
     * An exact match takes precedence; after that the first regexp entry whose pattern matches
     * wins. ConcurrentHashMap iteration order is unspecified, so when two patterns match, either
     * one may be returned.
     */
    private static Permission getPermission(String busName) {
        Permission perm;

        lock.lock();
        try {
            perm = STRICT_MAP.get(busName);
            if (perm != null) {
                return perm;
            }
            for (Map.Entry<String, Permission> map : REGEXP_MAP.entrySet()) {
                perm = map.getValue();
                if (perm != null) {
                    String pattern = perm.getBusName();
                    // Pattern.matches needs the whole string to match: the pattern "a\\..*"
                    // matches "a.b" but not "xa.b".
                    if (!TextUtils.isEmpty(pattern) && Pattern.matches(pattern, busName)) {
                        return perm;
                    }
                }
            }
        } finally {
            lock.unlock();
        }

        return null;
    }

    /**
     * uid and status must be non-negative, and only DBinder bus names are accepted. The grant is
     * stored under DBINDER_PKG_NAME and the database helper's result is returned.
     */
    protected static int grantPermission(int uid, int status, String busName) {
        if (uid <= -1 || (status < 0) || TextUtils.isEmpty(busName)) {
            LogUtil.e(TAG, "grantPermission: invalid param");
            return -1;
        }

        if (!isDBinderBusName(busName)) {
            LogUtil.e(TAG, "grantPermission: invalid busName");
            return -1;
        }

        PermGrantedDbHelper dbHelper = PermGrantedDbHelper.getInstance();
        return dbHelper.addEntry(busName, uid, status, DBINDER_PKG_NAME);
    }

    protected static void init() {
        // This is a Java system property, with CONFIG_FILE as the fallback. The config is read
        // before the granted permissions are handled.
        readConfig(System.getProperty(CONFIG_FILE_PROPERTY, CONFIG_FILE));

        readGrantedPerms();
    }

    /**
     * For example, "DBinderFoo" gives true, "DBinderService" gives false and "MyDBinder" gives
     * false.
     */
    private static boolean isDBinderBusName(String busName) {
        if (TextUtils.isEmpty(busName)) {
            return false;
        }

        if (DBINDER_SERVICE_NAME.equals(busName)) {
            return false;
        }

        return busName.startsWith(DBINDER_BUS_NAME_PREFIX);
    }

    /**
     * Returns 0 once the entry has been added, or -1 if it is malformed, in which case no
     * Permission is stored. Each APP_INFO element also registers a SuperAppEntry as it is read, so
     * elements handled before a later parse error stay registered even though the permission
     * itself is dropped.
     */
    private static int processPermEntry(JSONArray permTable, int idx) {
        String sesName;
        boolean isRegexp;
        String devId;
        String secLevel;
        Permission perm;

        try {
            JSONObject permEntry = permTable.getJSONObject(idx);
            if (permEntry == null) {
                LogUtil.e(TAG, "processPermEntry: no json object");
                return -1;
            }

            // A missing key falls back to null, which counts as empty and rejects the entry.
            sesName = permEntry.optString("SESSION_NAME", null);
            if (TextUtils.isEmpty(sesName)) {
                LogUtil.e(TAG, "processPermEntry: invalid SESSION_NAME");
                return -1;
            }
            isRegexp = permEntry.optBoolean("REGEXP", false);
            secLevel = permEntry.optString("SEC_LEVEL", null);
            devId = permEntry.optString("DEVID", null);

            JSONArray appInfo = permEntry.getJSONArray("APP_INFO");
            if (appInfo == null) {
                LogUtil.e(TAG, "processPermEntry: no APP_INFO array");
                return -1;
            }

            // device id type: 1 by default, 2 for UUID, 3 for UDID
            int idType = 1;
            // Any other DEVID value, including a missing one, leaves the type at 1.
            if (STR_UUID.equals(devId)) {
                idType = 2;
            } else if (STR_UDID.equals(devId)) {
                idType = 3;
            }
            perm = new Permission(sesName, secLevel, idType);

            for (int j = 0; j < appInfo.length(); j += 1) {
                JSONObject appEntry = appInfo.getJSONObject(j);
                String entryType = appEntry.optString("TYPE", null);
                // Missing fields take the fallbacks -1 for UID and SEQ, null for the strings, and
                // "" for the version.
                int uid = appEntry.optInt("UID", -1);
                String pkgName = appEntry.optString("PKG_NAME", null);
                String action = appEntry.optString("ACTIONS", null);

                int superAppSeq = appEntry.optInt("SEQ", -1);
                String serviceName =  appEntry.optString("SERVICE_NAME", null);
                String supportVersion = appEntry.optString("NSTACKX_SUPPORT_VERSION", "");
                SuperAppEntry superAppEntry = new SuperAppEntry(superAppSeq, pkgName, serviceName, supportVersion);
                SuperAppManager.getInstance().superAppMap.put(superAppEntry);
                perm.addPermissionEntry(entryType, uid, pkgName, action);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.appendException(e, new StringBuilder("processPermEntry: ")));
            return -1;
        }

        // Reached only when every APP_INFO element has parsed.
        return addPermission(sesName, isRegexp, perm);
    }

    /**
     * A failing entry is logged and skipped while the other entries still load. An unreadable
     * file, too many lines or invalid JSON loads nothing; these errors are only logged.
     */
    private static void readConfig(String fileName) {
        BufferedReader reader = null;
        try {
            reader = Files.newBufferedReader(Paths.get(fileName), StandardCharsets.UTF_8);
            StringBuilder builder = new StringBuilder();
            String line;
            int lineCount = 0;
            while ((line = reader.readLine()) != null) {
                lineCount++;
                if (lineCount > MAX_CONFIG_LINES) {
                    throw new IOException("lines exceeds limit " + MAX_CONFIG_LINES);
                }
                // Lines are joined with no separator; JSON treats newlines only as whitespace, so
                // parsing does not need them.
                builder.append(line);
            }
            JSONArray jsonArray = new JSONArray(builder.toString());
            for (int i = 0; i < jsonArray.length(); i += 1) {
                int result = processPermEntry(jsonArray, i);
                if (result != 0) {
                    LogUtil.e(TAG, "processPermEntry: failed i=" + i);
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "readFile: " + e.getMessage());
        } catch (JSONException e) {
            LogUtil.e(TAG, "readFile: " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, CommonHelpers.appendIoError(e, new StringBuilder("close reader execption: ")));
                }
            }
        }
    }

    /**
     * On first start (property unset or false) it wipes every stored grant and then sets the
     * property, so grants survive later restarts. If setting the property throws, the database has
     * already been cleared and the next start clears it again.
     */
    private static void readGrantedPerms() {
        LogUtil.i(TAG, "readGrantedPerms begin");

        PermGrantedDbHelper dbHelper = PermGrantedDbHelper.getInstance();
        boolean inited = SystemUtils.getSystemProperty(PROP_NEARBY_INITED, false);
        if (!inited) {
            dbHelper.removeAllEntries();
            try {
                SystemUtils.setSystemProperty(PROP_NEARBY_INITED, "true");
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "failed to set prop " + e.getMessage());
                return;
            }
        }
        LogUtil.i(TAG, CommonHelpers.concatBoolean("readGrantedPerms OK, inited=", inited));
    }

    /**
     * A pkgName that differs from DBINDER_PKG_NAME only logs a warning. The entry is removed by
     * bus name alone; uid and status are validated but not used for the removal.
     */
    protected static int revokePermission(int uid, int status, String busName, String pkgName) {
        if ((uid <= -1) || (status < 0) || TextUtils.isEmpty(busName)) {
            LogUtil.e(TAG, "revokePermission: invalid param");
            return -1;
        }

        if (!isDBinderBusName(busName)) {
            return -1;
        }

        if (!DBINDER_PKG_NAME.equals(pkgName)) {
            LogUtil.w(TAG, TextBuilders.concatString("revokePermission: invalid pkgName=", pkgName));
        }

        PermGrantedDbHelper dbHelper = PermGrantedDbHelper.getInstance();
        return dbHelper.removeEntry(busName);
    }

}
