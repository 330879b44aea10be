/*
 * Stand-in for the printer plug-in's native library "subsetup" (libsubsetup.so), which can't be
 * had. It holds the JNI methods of
 * jp.co.fenrovex.bsd.ad.SnmpCommLib.SnmpCommunication.SnmpCommunicator that the Wi-Fi set-up job
 * calls: the calls build one request packet step by step, comm() sends it and the getters read the
 * answer. The stand-in speaks SNMP v1 (community "public") to the address the Java side gives;
 * there is no SNMP v3 user security here, so discoveryV3 has nothing to discover and succeeds.
 */
#include <jni.h>
#include <stdio.h>
#include "snmp_v1.h"

/* the packet being built and the last answer; the Java side issues one request at a time */
static int g_msg_id;
static int g_command;
static char g_oid[128];
static int g_syntax;
static unsigned char g_value[512];
static int g_value_len;
static char g_send_ip[64];
static snmp_reply g_reply;
static int g_have_reply;

#define SNMP(name) Java_jp_co_fenrovex_bsd_ad_SnmpCommLib_SnmpCommunication_SnmpCommunicator_##name

/* calls the private static int setter of the Java class */
static void set_out(JNIEnv *env, jobject self, const char *setter, int value) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID id = (*env)->GetStaticMethodID(env, cls, setter, "(I)V");
    if (id != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, id, value);
    }
}

JNIEXPORT void JNICALL SNMP(createPacket)(JNIEnv *env, jobject self, jint version) {
    g_msg_id = 0;
    g_command = 0;
    g_oid[0] = '\0';
    g_syntax = 0x05;
    g_value_len = 0;
    g_have_reply = 0;
}

JNIEXPORT jboolean JNICALL SNMP(createCommInstance)(JNIEnv *env, jobject self, jstring sendIP, jstring hostIP, jint nicIndex) {
    if (sendIP == NULL) {
        return JNI_FALSE;
    }
    const char *ip = (*env)->GetStringUTFChars(env, sendIP, NULL);
    snprintf(g_send_ip, sizeof g_send_ip, "%s", ip);
    (*env)->ReleaseStringUTFChars(env, sendIP, ip);
    return JNI_TRUE;
}

/* one interface: the host's default route */
JNIEXPORT jint JNICALL SNMP(getNicIndex)(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL SNMP(setMsgId)(JNIEnv *env, jobject self, jint msgId) {
    g_msg_id = msgId;
    return 0;
}

JNIEXPORT jint JNICALL SNMP(enableReportableFlag)(JNIEnv *env, jobject self, jboolean reportable) {
    return 0;
}

/* 160 get, 163 set: the SNMP PDU tags */
JNIEXPORT jint JNICALL SNMP(setCommand)(JNIEnv *env, jobject self, jint command) {
    if (command != SNMP_GET && command != SNMP_SET) {
        return -1;
    }
    g_command = command;
    return 0;
}

JNIEXPORT jint JNICALL SNMP(addOid)(JNIEnv *env, jobject self, jstring oid, jint syntax, jstring value, jint length) {
    if (oid == NULL) {
        return -1;
    }
    const char *o = (*env)->GetStringUTFChars(env, oid, NULL);
    snprintf(g_oid, sizeof g_oid, "%s", o);
    (*env)->ReleaseStringUTFChars(env, oid, o);
    g_syntax = syntax;
    g_value_len = 0;
    if (value != NULL) {
        const char *v = (*env)->GetStringUTFChars(env, value, NULL);
        g_value_len = snprintf((char *) g_value, sizeof g_value, "%s", v);
        (*env)->ReleaseStringUTFChars(env, value, v);
    }
    return 0;
}

JNIEXPORT jint JNICALL SNMP(discoveryV3)(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL SNMP(comm)(JNIEnv *env, jobject self) {
    g_have_reply = snmp_request(g_send_ip, g_command, g_msg_id, g_oid, g_syntax,
            g_value_len > 0 ? g_value : NULL, g_value_len, &g_reply) == 0;
    return g_have_reply ? 0 : -1;
}

JNIEXPORT jint JNICALL SNMP(getMsgId)(JNIEnv *env, jobject self) {
    if (!g_have_reply) {
        return -1;
    }
    set_out(env, self, "setOutMsgId", g_reply.request_id);
    return 0;
}

JNIEXPORT jint JNICALL SNMP(getErrorStatus)(JNIEnv *env, jobject self) {
    if (!g_have_reply) {
        return -1;
    }
    set_out(env, self, "setOutErrorStatus", g_reply.error_status);
    return 0;
}

JNIEXPORT jint JNICALL SNMP(getErrorIndex)(JNIEnv *env, jobject self) {
    if (!g_have_reply) {
        return -1;
    }
    set_out(env, self, "setOutErrorIndex", g_reply.error_index);
    return 0;
}

JNIEXPORT jint JNICALL SNMP(getOidCount)(JNIEnv *env, jobject self) {
    return g_have_reply ? g_reply.varbinds : 0;
}

JNIEXPORT jint JNICALL SNMP(getOid)(JNIEnv *env, jobject self, jint index) {
    return (g_have_reply && index == 0 && g_reply.varbinds == 1) ? 0 : -1;
}

JNIEXPORT jstring JNICALL SNMP(getOidStr)(JNIEnv *env, jobject self) {
    return g_have_reply ? (*env)->NewStringUTF(env, g_reply.oid) : NULL;
}

/* the BER tag of the answer's value: 2 integer, 4 octet string, 128/129 no such object/instance */
JNIEXPORT jint JNICALL SNMP(getOidSyntax)(JNIEnv *env, jobject self) {
    return g_have_reply ? g_reply.syntax : -1;
}

JNIEXPORT jstring JNICALL SNMP(getOidValue)(JNIEnv *env, jobject self) {
    if (!g_have_reply) {
        return NULL;
    }
    char text[sizeof g_reply.value + 1];
    memcpy(text, g_reply.value, (size_t) g_reply.value_len);
    text[g_reply.value_len] = '\0';
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jint JNICALL SNMP(octetsToInt)(JNIEnv *env, jobject self) {
    if (!g_have_reply || g_reply.syntax != 0x02) {
        return -1;
    }
    set_out(env, self, "setOutIntValue", (int) ber_int_value(g_reply.value, g_reply.value_len));
    return 0;
}
