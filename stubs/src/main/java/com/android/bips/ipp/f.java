/*
 * Stand-in for the built-in print service's job status (obfuscated name "f"): m the IPP job state,
 * l the result of a finished job, j its error code, h the blocked reason and i its text.
 */
package com.android.bips.ipp;

import android.content.Context;

public class f {
    private final String state;

    private final String result;

    private final int errorCode;

    private final int blockedReason;

    public f(String state, String result, int errorCode, int blockedReason) {
        this.state = state;
        this.result = result;
        this.errorCode = errorCode;
        this.blockedReason = blockedReason;
    }

    public String m() {
        return state;
    }

    public String l() {
        return result;
    }

    public int j() {
        return errorCode;
    }

    public int h() {
        return blockedReason;
    }

    public String i(Context context) {
        return blockedReason == 0 ? "" : "printer blocked (" + blockedReason + ")";
    }
}
