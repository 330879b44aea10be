/*
 * Decides whether a device name belongs to one product by testing it against that product's name
 * patterns under a single match rule fixed at construction. Patterns are tried in list order, and
 * the first one that hits returns true.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager;

import androidx.annotation.NonNull;

import java.util.List;

public class DiscoverConfiguration {
    private final String mProductId;

    private final List<String> mMatchPatternList;

    private final String mMatchRule;

    /**
     * Returned unchanged by getDiscoveryType; ProductsConfiguration turns 1 into mode 2 and 16
     * into mode 3, and any other value into -1.
     */
    private final int mDiscoveryType;

    public DiscoverConfiguration(@NonNull String productId, @NonNull List<String> matchPatternList,
            @NonNull String matchRule, int discoveryType) {
        this.mProductId = productId;
        this.mMatchPatternList = matchPatternList;
        this.mMatchRule = matchRule;
        this.mDiscoveryType = discoveryType;
    }

    public int getDiscoveryType() {
        return mDiscoveryType;
    }

    /**
     * The rule string is compared case-sensitively, so any rule other than exactly EXACT, PREFIX
     * or CONTAIN gives false, as does an empty pattern list. Example: with patterns ["AB"], the
     * name "AB-01" passes PREFIX and CONTAIN but fails EXACT.
     */
    public boolean isExpected(@NonNull String realDeviceName) {
        boolean returnValue = false;
        switch (mMatchRule) {
            case "EXACT":
                returnValue = matchByExact(realDeviceName);
                break;
            case "PREFIX":
                returnValue = matchByPrefix(realDeviceName);
                break;
            case "CONTAIN":
                returnValue = matchByContain(realDeviceName);
                break;
            default:
                // Do nothing
        }
        return returnValue;
    }

    private boolean matchByExact(@NonNull String realDeviceName) {
        for (String matchPattern : mMatchPatternList) {
            if (realDeviceName.equals(matchPattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * String.startsWith is true for an empty pattern, so an empty string in the list matches every
     * name here and under CONTAIN.
     */
    private boolean matchByPrefix(String realDeviceName) {
        for (String matchPattern : mMatchPatternList) {
            if (realDeviceName.startsWith(matchPattern)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchByContain(@NonNull String realDeviceName) {
        for (String matchPattern : mMatchPatternList) {
            if (realDeviceName.contains(matchPattern)) {
                return true;
            }
        }
        return false;
    }
}
