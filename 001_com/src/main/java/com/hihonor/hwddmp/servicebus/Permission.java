/*
 * Holds the access policy for one bus name: a security level, a device-id type and a list of
 * PermissionEntry rules guarded by a lock. Rules come either as text, a caller type such as
 * system_app plus a comma-separated action list, or as ready-made entries. checkPermission tests a
 * request against the rules in insertion order and returns the result of the first rule that
 * accepts it. A level string of public or protected selects that level; any other value, null
 * included, selects private.
 */
package com.hihonor.hwddmp.servicebus;

import android.text.TextUtils;

import com.hihonor.hwddmp.utils.LogUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

class Permission {
    /**
     * Action bits, OR-ed into an entry's action mask, so a rule allowing both create and open
     * holds 3.
     */
    public static final int ACTION_CREATE = 1;
    public static final int ACTION_OPEN = 2;
    /**
     * Caller type codes stored in PermissionEntry; which rule type covers which request type is
     * decided in PermissionEntry.getPermType.
     */
    public static final int GRANTED_APP = 4;
    public static final int NATIVE_APP = 1;
    public static final int NORMAL_APP = 3;

    /**
     * Level codes the constructor picks from the level string; only public and protected have
     * query methods.
     */
    public static final int SEC_LEVEL_PRIVATE = 0;
    public static final int SEC_LEVEL_PROTECTED = 2;
    public static final int SEC_LEVEL_PUBLIC = 1;

    public static final int SELF_APP = 0;
    public static final int SYSTEM_APP = 2;
    private static final String STR_CREATE = "create";
    private static final String STR_GRANTED_APP = "granted_app";
    private static final String STR_NATIVE_APP = "native_app";
    private static final String STR_NORMAL_APP = "normal_app";
    private static final String STR_OPEN = "open";
    private static final String STR_PROTECTED = "protected";
    private static final String STR_PUBLIC = "public";
    private static final String STR_SELF_APP = "self_app";
    private static final String STR_SYSTAM_APP = "system_app";
    private static final String TAG = "Permission";
    private String busName;
    /**
     * Guards permEntryList across adding, checking and dumping, so a check never sees the list
     * change while it walks it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private List<PermissionEntry> permEntryList = new ArrayList<>();
    private int secLevel;
    private int devIdType;

    /**
     * devIdType is stored as given and only read back through getDevIdType and dump.
     */
    protected Permission(String busName, String secLevel, int devIdType) {
        this.busName = busName;
        if (STR_PUBLIC.equals(secLevel)) {
            this.secLevel = SEC_LEVEL_PUBLIC;
        } else if (STR_PROTECTED.equals(secLevel)) {
            this.secLevel = SEC_LEVEL_PROTECTED;
        } else {
            this.secLevel = SEC_LEVEL_PRIVATE;
        }
        this.devIdType = devIdType;
    }

    /**
     * uid and pkgName go into the rule unchanged and its pid is set to -1, which PermissionEntry
     * treats as matching any pid.
     */
    protected boolean addPermissionEntry(String type, int uid, String pkgName, String allowedAction) {
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(allowedAction)) {
            LogUtil.e(TAG, "addPermissionEntry: invalid param");
            return false;
        }
        int permType;
        if (STR_SYSTAM_APP.equals(type)) {
            permType = SYSTEM_APP;
        } else if (STR_NATIVE_APP.equals(type)) {
            permType = NATIVE_APP;
        } else if (STR_NORMAL_APP.equals(type)) {
            permType = NORMAL_APP;
        } else if (STR_SELF_APP.equals(type)) {
            permType = SELF_APP;
        } else if (STR_GRANTED_APP.equals(type)) {
            permType = GRANTED_APP;
        } else {
            LogUtil.e(TAG, "addPermissionEntry: invalid type=" + type);
            return false;
        }

        // Unknown action words are logged and skipped instead of rejecting the rule:
        // "create,open,x" gives 1 | 2 = 3, "create, open" gives only 1 because " open" keeps its
        // space, and "x" alone gives 0 and is refused below.
        String[] allowedActions = allowedAction.split(",");
        if (allowedActions == null) {
            LogUtil.e(TAG, "addPermissionEntry: invalid actions=" + allowedAction);
            return false;
        }
        int actions = 0;
        for (int i = 0; i < allowedActions.length; i++) {
            if (STR_CREATE.equals(allowedActions[i])) {
                actions |= ACTION_CREATE;
            } else if (STR_OPEN.equals(allowedActions[i])) {
                actions |= ACTION_OPEN;
            } else {
                LogUtil.w(TAG, "addPermissionEntry: invalid action=" + allowedActions[i]);
            }
        }
        if (actions == 0) {
            LogUtil.e(TAG, "addPermissionEntry: empty actions=" + allowedAction);
            return false;
        }
        return addPermissionEntry(new PermissionEntry(permType, uid, -1, pkgName, actions));
    }

    /**
     * Returns a caller type code of 0 or more from the first accepting rule, or -2 for a null
     * request, an empty list or when no rule accepts.
     */
    protected int checkPermission(PermissionEntry requiredPermEntry) {
        if (requiredPermEntry == null) {
            LogUtil.e(TAG, "checkPermission: invalid param");
            return -2;
        }

        lock.lock();
        try {
            for (PermissionEntry permEntry : permEntryList) {
                if (permEntry != null) {
                    int ret = permEntry.checkPermission(requiredPermEntry);
                    // The first match wins, so when several rules accept, the order in which they
                    // were added decides which type code is returned.
                    if (ret >= 0) {
                        return ret;
                    }
                }
            }
            return -2;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Writes one line per rule with the bus-wide name, level and device-id type appended, holding
     * the lock for the whole walk.
     */
    protected void dump(PrintWriter writer) {
        lock.lock();
        try {
            for (PermissionEntry permEntry : permEntryList) {
                if (permEntry != null) {
                    writer.println(permEntry.toString()
                            + " busName=" + busName
                            + " secLevel=" + secLevel
                            + " devIdType=" + devIdType);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    protected String getBusName() {
        return busName;
    }

    protected int getDevIdType() {
        return devIdType;
    }

    protected boolean isSecLevelProtected() {
        return secLevel == SEC_LEVEL_PROTECTED;
    }

    protected boolean isSecLevelPublic() {
        return secLevel == SEC_LEVEL_PUBLIC;
    }

    /**
     * Rules are appended without any duplicate check; adding the same rule twice keeps both
     * copies, and the earlier one is tested first.
     */
    protected boolean addPermissionEntry(PermissionEntry permEntry) {
        if (permEntry == null) {
            LogUtil.e(TAG, "addPermissionEntry: invalid param");
            return false;
        }
        lock.lock();
        try {
            permEntryList.add(permEntry);
            return true;
        } finally {
            lock.unlock();
        }
    }
}
