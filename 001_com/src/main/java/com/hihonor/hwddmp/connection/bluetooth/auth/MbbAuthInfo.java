/*
 * An immutable holder for one authentication exchange: auth type, auth version, a random value, a
 * session id and the peer auth id. Instances are created only through the nested Builder. Its
 * setters return the builder for chaining, and build() copies the current field values into a new
 * object. Fields never set stay 0 or null, and later builder changes do not alter objects already
 * built.
 */
package com.hihonor.hwddmp.connection.bluetooth.auth;

public class MbbAuthInfo {
    private final int mAuthType;
    private final int mAuthVersion;
    private final String mRandomA;
    private final String mSessionId;
    private final String mPeerAuthId;

    public int getAuthType() {
        return mAuthType;
    }

    public int getAuthVersion() {
        return mAuthVersion;
    }

    public String getPeerAuthId() {
        return mPeerAuthId;
    }

    public String getRandomA() {
        return mRandomA;
    }

    public String getSessionId() {
        return mSessionId;
    }

    private MbbAuthInfo(Builder builder) {
        mAuthType = builder.mAuthType;
        mAuthVersion = builder.mAuthVersion;
        mRandomA = builder.mRandomA;
        mSessionId = builder.mSessionId;
        mPeerAuthId = builder.mPeerAuthId;
    }

    /**
     * A builder can be reused: each build() call snapshots the values present at that moment.
     */
    public static class Builder {
        private int mAuthType;

        private int mAuthVersion;

        private String mRandomA;

        private String mSessionId;

        private String mPeerAuthId;

        public MbbAuthInfo build() {
            return new MbbAuthInfo(this);
        }

        public Builder setAuthType(int authType) {
            mAuthType = authType;
            return this;
        }

        public Builder setAuthVersion(int authVersion) {
            mAuthVersion = authVersion;
            return this;
        }

        public Builder setPeerAuthId(String peerAuthId) {
            mPeerAuthId = peerAuthId;
            return this;
        }

        public Builder setRandomA(String randomA) {
            mRandomA = randomA;
            return this;
        }

        public Builder setSessionId(String sessionId) {
            mSessionId = sessionId;
            return this;
        }
    }
}
