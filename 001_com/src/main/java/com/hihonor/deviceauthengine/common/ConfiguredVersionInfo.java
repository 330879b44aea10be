package com.hihonor.deviceauthengine.common;

/**
 * A protocol version written "major.0.algorithms": the auth protocol version and the bit set of
 * the algorithms it supports. "1.0.0" is the oldest version a peer may have.
 */
public class ConfiguredVersionInfo {
    private static final String MIN_VERSION = "1.0.0";

    private final int mHichainVersion;

    private final int mSupportAlgorithms;

    public ConfiguredVersionInfo(int hichainVersion, int supportAlgorithms) {
        mHichainVersion = hichainVersion;
        mSupportAlgorithms = supportAlgorithms;
    }

    public ConfiguredVersionInfo(String version) {
        String[] parts = version.split("\\.");
        mHichainVersion = parse(parts, 0);
        mSupportAlgorithms = parse(parts, 2);
    }

    private static int parse(String[] parts, int index) {
        if (parts.length <= index) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[index]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getHichainVersion() {
        return mHichainVersion;
    }

    public int getSupportAlgorithms() {
        return mSupportAlgorithms;
    }

    public String getLocalVersion() {
        return mHichainVersion + ".0." + mSupportAlgorithms;
    }

    public String getMinVersion() {
        return MIN_VERSION;
    }
}
