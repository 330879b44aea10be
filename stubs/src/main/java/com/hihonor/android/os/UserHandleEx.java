/*
 * Stand-in for the vendor framework's UserHandleEx: the user id of this process.
 */
package com.hihonor.android.os;

import android.os.UserHandle;

public class UserHandleEx {
    private UserHandleEx() {
    }

    public static int myUserId() {
        return UserHandle.myUserId();
    }
}
