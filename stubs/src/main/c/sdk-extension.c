/*
 * Stand-in for the printer plug-in's native library "sdk-extension" (libsdk-extension.so), which
 * can't be had. It holds the JNI methods of
 * jp.co.fenrovex.bsd.ad.sdk.extension.command.setup.SetupExecutorSnmp that the Wi-Fi set-up job
 * calls (fetch the access points the printer sees, send the chosen one, cancel). It talks SNMP v1
 * to the printer in set-up mode at the address of the system property "printer.ap.address"
 * (default 192.168.114.1, the printer's own access point), under private OIDs of the stand-in
 * printer (stubs.printer.StandInPrinter):
 *   AP_LIST  get: one line per access point, "ssid\tchannel\tauth\tencryption"
 *   AP_SEND  set: "ssid\tbssid\tchannel\tauth\tencryption"
 *   CANCEL   set: integer 1 (cancel) or 0
 * Returns 0 on success, -1 when the printer does not answer, else the SNMP error status.
 */
#include <jni.h>
#include <stdio.h>
#include "clss_xml.h"
#include "snmp_v1.h"

#define OID_AP_LIST "1.3.6.1.4.1.1602.1.3.2.100.20.1.0"
#define OID_AP_SEND "1.3.6.1.4.1.1602.1.3.2.100.20.2.0"
#define OID_CANCEL "1.3.6.1.4.1.1602.1.3.2.100.20.3.0"

static int g_request_id;

static int request(JNIEnv *env, int command, const char *oid, int syntax, const char *value, snmp_reply *reply) {
    char *host = system_property(env, "printer.ap.address", "192.168.114.1");
    int result = snmp_request(host, command, ++g_request_id, oid, syntax, (const unsigned char *) value,
            value ? (int) strlen(value) : 0, reply);
    free(host);
    if (result != 0) {
        return -1;
    }
    return reply->error_status;
}

#define SETUP(name) Java_jp_co_fenrovex_bsd_ad_sdk_extension_command_setup_SetupExecutorSnmp_##name

JNIEXPORT jint JNICALL SETUP(jniCancel)(JNIEnv *env, jobject self, jboolean cancel) {
    snmp_reply reply;
    return request(env, SNMP_SET, OID_CANCEL, 0x02, cancel ? "1" : "0", &reply);
}

JNIEXPORT jint JNICALL SETUP(jniFetchApInfoList)(JNIEnv *env, jobject self) {
    snmp_reply reply;
    int result = request(env, SNMP_GET, OID_AP_LIST, 0x05, NULL, &reply);
    if (result != 0) {
        return result;
    }
    if (reply.syntax != 0x04) {
        return -1;
    }
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID addApInfo = (*env)->GetMethodID(env, cls, "addApInfo", "(Ljava/lang/String;III)V");
    if (addApInfo == NULL) {
        return -1;
    }
    char list[sizeof reply.value + 1];
    memcpy(list, reply.value, (size_t) reply.value_len);
    list[reply.value_len] = '\0';
    char *save = NULL;
    for (char *line = strtok_r(list, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char *fields[4] = {0};
        char *field_save = NULL;
        int n = 0;
        for (char *f = strtok_r(line, "\t", &field_save); f && n < 4; f = strtok_r(NULL, "\t", &field_save)) {
            fields[n++] = f;
        }
        if (n == 4) {
            (*env)->CallVoidMethod(env, self, addApInfo, (*env)->NewStringUTF(env, fields[0]),
                    atoi(fields[1]), atoi(fields[2]), atoi(fields[3]));
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL SETUP(jniSendApInfo)(JNIEnv *env, jobject self, jstring essid, jstring bssid, jint channel, jint auth, jint enc) {
    char *ssid = jstring_dup(env, essid);
    char *mac = jstring_dup(env, bssid);
    char value[512];
    snprintf(value, sizeof value, "%s\t%s\t%d\t%d\t%d", ssid ? ssid : "", mac ? mac : "", channel, auth, enc);
    free(ssid);
    free(mac);
    snmp_reply reply;
    return request(env, SNMP_SET, OID_AP_SEND, 0x04, value, &reply);
}
