/*
 * Stand-in for the analytics SDK's instance configuration (obfuscated name "a"): collector URL and
 * device id. Built by a_2: e sets the URL, d the device id, c builds.
 */
package com.hihonor.hianalytics.process;

public class a {
    final String collectUrl;

    final String deviceId;

    a(String collectUrl, String deviceId) {
        this.collectUrl = collectUrl;
        this.deviceId = deviceId;
    }

    public static class a_2 {
        private String url;

        private String id;

        public a_2 e(String collectUrl) {
            url = collectUrl;
            return this;
        }

        public a_2 d(String deviceId) {
            id = deviceId;
            return this;
        }

        public a c() {
            return new a(url, id);
        }
    }
}
