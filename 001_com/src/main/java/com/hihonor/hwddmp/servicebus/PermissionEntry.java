/*
 * Describes either an access rule or an access request: a caller type, uid, pid, package name and
 * an action bit mask. A rule's checkPermission tests a request in a fixed order, actions then
 * caller type then uid, pid and package, and returns the type code chosen by getPermType, or -2 at
 * the first mismatch. A negative uid or pid and an empty package name on the rule side match any
 * requester. checkGrantedPermission asks the persisted grant table instead of a rule, and
 * checkBusName ties a create-only mask to a package-name prefix.
 */
package com.hihonor.hwddmp.servicebus;

import android.text.TextUtils;

import com.hihonor.hwddmp.utils.LogUtil;

class PermissionEntry {
    private static final String TAG = "PermissionEntry";
    protected int mPermType;
    private int mActions;
    private int mPid;
    private String mPkgName;
    private int mUid;

    protected PermissionEntry(int permType, int uid, int pid, String pkgName, int actions) {
        mPermType = permType;
        mUid = uid;
        mPid = pid;
        mPkgName = pkgName;
        mActions = actions;
    }

    /**
     * Passes this request's uid, pid and package to the grant table, giving 0 when an identical
     * row exists and -1 when none does; an empty bus name or a null entry gives -2 without
     * touching the database.
     */
    protected static int checkGrantedPermission(String busName, PermissionEntry permEntry) {
        if (TextUtils.isEmpty(busName) || permEntry == null) {
            LogUtil.e(TAG, "checkGrantPermission: invalid param");
            return -2;
        }
        PermGrantedDbHelper grantedDb = PermGrantedDbHelper.getInstance();
        return grantedDb.checkPermission(busName, permEntry.mUid,
                permEntry.mPid, permEntry.mPkgName);
    }

    // Returns the matched permission type, or -2 if this entry does not cover the required one.
    private int getPermType(PermissionEntry requiredPerm) {
        // The rule's type decides which request types it covers: self covers only self, native and
        // system each cover system and native, normal covers system, native and normal; e.g. a
        // normal rule given a native request returns 1.
        switch (mPermType) {
            case Permission.SELF_APP:
                if (requiredPerm.mPermType == Permission.SELF_APP) {
                    return requiredPerm.mPermType;
                }
                break;
            case Permission.NATIVE_APP:
                if (requiredPerm.mPermType == Permission.SYSTEM_APP
                        || requiredPerm.mPermType == Permission.NATIVE_APP) {
                    return requiredPerm.mPermType;
                }
                break;
            case Permission.SYSTEM_APP:
                if (requiredPerm.mPermType == Permission.SYSTEM_APP
                        || requiredPerm.mPermType == Permission.NATIVE_APP) {
                    return requiredPerm.mPermType;
                }
                break;
            case Permission.NORMAL_APP:
                if (requiredPerm.mPermType == Permission.SYSTEM_APP
                        || requiredPerm.mPermType == Permission.NATIVE_APP
                        || requiredPerm.mPermType == Permission.NORMAL_APP) {
                    return requiredPerm.mPermType;
                }
                break;
            // A granted rule looks at the exact request mask: create alone from a system, native
            // or normal caller, or open alone from a granted caller, returns GRANTED_APP (4)
            // rather than the request's type; a mask of 3 reaches the error branch.
            case Permission.GRANTED_APP:
                if (requiredPerm.mActions == Permission.ACTION_CREATE) {
                    if (requiredPerm.mPermType == Permission.SYSTEM_APP
                            || requiredPerm.mPermType == Permission.NATIVE_APP
                            || requiredPerm.mPermType == Permission.NORMAL_APP) {
                        return mPermType;
                    }
                } else if (requiredPerm.mActions == Permission.ACTION_OPEN) {
                    if (requiredPerm.mPermType == Permission.GRANTED_APP) {
                        return mPermType;
                    }
                } else {
                    LogUtil.e(TAG, "getPermType: invalid actions=" + requiredPerm.mActions);
                }
                break;
        }
        return -2;
    }

    /**
     * Checks run only when the mask is exactly create: the package must pass PackageUtils for the
     * uid and prefix the bus name, so package com.a may create com.a.x but not org.b.x; any other
     * mask returns true at once.
     */
    protected boolean checkBusName(String busName) {
        if (mActions == Permission.ACTION_CREATE) {
            if (!PackageUtils.isValidPkgName(mUid, mPkgName)) {
                LogUtil.e(TAG, "checkBusName: invalid pkgName");
                return false;
            }
            if (!busName.startsWith(mPkgName)) {
                LogUtil.e(TAG, "checkBusName: invalid busName");
                return false;
            }
        }
        return true;
    }

    protected int checkPermission(PermissionEntry requiredPerm) {
        if (requiredPerm == null) {
            LogUtil.e(TAG, "isAllowed: invalid param");
            return -2;
        }

        // Each requested bit must be present in this rule: rule mask 3 with request 2 gives 3 & 2
        // = 2 and passes, rule mask 1 with request 2 gives 0 and fails; an empty request mask is
        // refused outright.
        if (requiredPerm.mActions == 0
                || (mActions & requiredPerm.mActions) != requiredPerm.mActions) {
            LogUtil.i(TAG, new String[]{"isAllowed: invalid actions " + this.toString() + requiredPerm.toString()});
            return -2;
        }

        int cmpRet = getPermType(requiredPerm);
        if (cmpRet < 0) {
            LogUtil.e(TAG, "isAllowed: permType denied " + this.toString() + requiredPerm.toString());
            return -2;
        }
        // A rule uid or pid of -1 or lower matches any requester; otherwise the request's value
        // must be equal.
        if (mUid > -1 && requiredPerm.mUid != mUid) {
            LogUtil.e(TAG, "isAllowed: uid denied " + this.toString() + requiredPerm.toString());
            return -2;
        }
        if (mPid > -1 && requiredPerm.mPid != mPid) {
            LogUtil.e(TAG, "isAllowed: pid denied " + this.toString() + requiredPerm.toString());
            return -2;
        }

        // A rule without a package name accepts any package once type, uid and pid have matched.
        if (TextUtils.isEmpty(mPkgName)) {
            return cmpRet;
        }

        // The request may leave its package empty or give the rule's own; for system and normal
        // rules the rule's package is then checked with PackageUtils against the request's uid,
        // and a false result refuses the request.
        if (TextUtils.isEmpty(requiredPerm.mPkgName) || mPkgName.equals(requiredPerm.mPkgName)) {
            if (mPermType == Permission.SYSTEM_APP || mPermType == Permission.NORMAL_APP) {
                if (!PackageUtils.isValidPkgName(requiredPerm.mUid, mPkgName)) {
                    LogUtil.e(TAG, "isAllowed: invalid pkgName " + this.toString()
                            + requiredPerm.toString());
                    return -2;
                }
            }
            return cmpRet;
        } else {
            LogUtil.e(TAG, "isAllowed: pkgName denied " + this.toString() + requiredPerm.toString());
            return -2;
        }
    }

    /**
     * Used in the log lines above to show both the rule and the request side by side.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[permType="); sb.append(mPermType);
        sb.append(" uid="); sb.append(mUid);
        sb.append(" pid="); sb.append(mPid);
        sb.append(" pkgName="); sb.append(mPkgName);
        sb.append(" actions="); sb.append(mActions);
        sb.append("]");
        return sb.toString();
    }
}
