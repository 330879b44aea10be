/*
 * Groups two small result holders for key operations: an operation result with extra info bytes,
 * and a public key result with key info and signature bytes. Both keep their byte arrays behind
 * copies. Setters and the two-argument constructor clone the input, getters return a clone, and
 * null input is stored as an empty array. Callers therefore never receive null, and changing a
 * returned array leaves the stored one untouched. The result code starts at 1 until set.
 */
package com.hihonor.deviceauthengine.structs;

public class KeyStructs {
    /**
     * operation return result
     */
    public static class OpResult {
        /**
         * operation result
         */
        private int mResult = 1;

        /**
         * additional information
         */
        private byte[] mAdditionalInfo = new byte[0];

        public OpResult() {
            // empty parameters
        }

        /**
         * For example, new OpResult(0, null) holds result 0 and a zero-length info array rather
         * than null.
         */
        public OpResult(int resultInput, byte[] infoInput) {
            this.mResult = resultInput;
            if (infoInput != null) {
                this.mAdditionalInfo = infoInput.clone();
            } else {
                this.mAdditionalInfo = new byte[0];
            }
        }

        public byte[] getAdditionalInfo() {
            // The null branch cannot be reached through the setters or constructors, which replace
            // null with an empty array.
            if (this.mAdditionalInfo != null) {
                return this.mAdditionalInfo.clone();
            }
            return new byte[0];
        }

        public int getResult() {
            return mResult;
        }

        public void setAdditionalInfo(byte[] additionalInfo) {
            if (additionalInfo != null) {
                this.mAdditionalInfo = additionalInfo.clone();
            } else {
                this.mAdditionalInfo = new byte[0];
            }
        }

        public void setResult(int result) {
            this.mResult = result;
        }
    }

    /**
     * public key information structure.
     */
    public static class PubKeyInfo {
        /**
         * operation result
         */
        private int mResult = 1;

        /**
         * public key info
         */
        private byte[] mInfo = new byte[0];

        /**
         * public key signature byte array
         */
        private byte[] mPublicKeySig = new byte[0];

        /**
         * Result defaults to 1 and both arrays to zero length until the setters fill them.
         */
        public PubKeyInfo() {
            // doing nothing
        }

        public byte[] getInfo() {
            if (this.mInfo != null) {
                return this.mInfo.clone();
            }
            return new byte[0];
        }

        public byte[] getPublicKeySig() {
            if (this.mPublicKeySig != null) {
                return this.mPublicKeySig.clone();
            }
            return new byte[0];
        }

        public int getResult() {
            return mResult;
        }

        public void setInfo(byte[] info) {
            if (info != null) {
                this.mInfo = info.clone();
            } else {
                this.mInfo = new byte[0];
            }
        }

        public void setPublicKeySig(byte[] publicKeySig) {
            if (publicKeySig != null) {
                this.mPublicKeySig = publicKeySig.clone();
            } else {
                this.mPublicKeySig = new byte[0];
            }
        }

        public void setResult(int result) {
            this.mResult = result;
        }
    }
}
