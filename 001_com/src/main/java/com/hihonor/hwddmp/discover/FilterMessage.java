/*
 * Collects the outcome of one filtering pass: whether the peer shares the account, whether it was
 * awakened, its protocol type, and two counters. Callers bump the counters with increaseCon and
 * increaseNon, then read them as a combined flag through getConFlag.
 */
package com.hihonor.hwddmp.discover;

class FilterMessage {
    private boolean isSameAccount = false;

    private boolean isAwakened = false;

    private int nonNum = 0;

    private int conNum = 0;

    /**
     * Stays UNKNOWN until setProtocolType is called.
     */
    private UniProtocolType protocolType = UniProtocolType.UNKNOWN;

    FilterMessage(boolean sameAccount) {
        isSameAccount = sameAccount;
    }

    public boolean isAwakened() {
        return isAwakened;
    }

    void increaseCon() {
        conNum++;
    }

    void increaseNon() {
        nonNum++;
    }

    int getNonNum() {
        return nonNum;
    }

    int getConNum() {
        return conNum;
    }

    /**
     * Gives 1 when only con counts were recorded, 0 when only non counts were, and -1 when both
     * are zero or both are positive. For example, con 3 and non 0 gives 1, while con 2 and non 1
     * gives -1.
     */
    int getConFlag() {
        int conResult = -1;
        if (conNum > 0 && nonNum == 0) {
            conResult = 1;
        }
        if (conNum == 0 && nonNum > 0) {
            conResult = 0;
        }
        return conResult;
    }

    public void setAwakened(boolean isAwakened) {
        this.isAwakened = isAwakened;
    }

    UniProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(UniProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    public boolean isSameAccount() {
        return isSameAccount;
    }

    public void setSameAccount(boolean sameAccount) {
        isSameAccount = sameAccount;
    }

    /**
     * protocolType is not part of this string.
     */
    @Override
    public String toString() {
        return
            "FilterMessage{"
                    + "isSameAccount="
                    + isSameAccount
                    + ", isAwakened="
                    + isAwakened
                    + ", nonNum="
                    + nonNum
                    + ", conNum="
                    + conNum
                    + '}';
    }
}
