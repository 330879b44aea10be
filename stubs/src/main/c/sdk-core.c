/*
 * Stand-in for the printer plug-in's native library "sdk-core" (libsdk-core.so), which can't be
 * had. It holds only the JNI methods of jp.co.fenrovex.bsd.ad.sdk.core.clss.* that the plug-in's
 * jobs call: it builds the CLSS command documents the plug-in sends and parses the answers of the
 * stand-in printer (stubs.printer.StandInPrinter). The documents are plain XML: a <cmd> element
 * whose child elements are named after the Java fields they carry. A request carries an odd
 * <operationID>; the printer answers with the next even one (GetCapability 1 -> 2, ...,
 * GetStatus 13 -> 14), the numbers the plug-in's Java checks.
 */
#include "clss_xml.h"

#define OP_GET_CAPABILITY 1
#define OP_GET_CONFIGURATION 3
#define OP_SET_CONFIGURATION 5
#define OP_START_JOB 7
#define OP_END_JOB 9
#define OP_SEND_DATA 11
#define OP_GET_STATUS 13
#define OP_MODE_SHIFT 21
#define OP_SET_JOB_CONFIGURATION 23
#define OP_SET_PAGE_CONFIGURATION 25
#define OP_CANCEL_JOB 15
#define OP_POWER_OFF 17
#define OP_RESUME_ERROR 19

#define UNSET 65535

/* <cmd><operation>name</operation><operationID>op</operationID> + param's fields + extra */
static jstring make_command(JNIEnv *env, const char *name, int op, jobject param, int serviceType, const char *extra) {
    sbuf b = {0};
    sb_str(&b, "<?xml version=\"1.0\" encoding=\"utf-8\"?><cmd><operation>");
    sb_str(&b, name);
    sb_str(&b, "</operation><operationID>");
    sb_int(&b, op);
    sb_str(&b, "</operationID>");
    if (serviceType >= 0) {
        sb_str(&b, "<serviceType>");
        sb_int(&b, serviceType);
        sb_str(&b, "</serviceType>");
    }
    emit_object(env, param, &b);
    if (extra != NULL) {
        sb_str(&b, extra);
    }
    sb_str(&b, "</cmd>");
    jstring out = (*env)->NewStringUTF(env, b.data);
    free(b.data);
    return out;
}

/* the UTF-8 text of s (caller frees), NULL for null */
static char *text(JNIEnv *env, jstring s) {
    return jstring_dup(env, s);
}

/* binds the <cmd> of xml into obj; -1 when xml holds no <cmd> */
static int bind_cmd(JNIEnv *env, jobject obj, jstring xmlDoc, int *set) {
    char *xml = text(env, xmlDoc);
    const char *body;
    size_t len;
    if (xml == NULL || !xml_find(xml, xml + strlen(xml), "cmd", &body, &len)) {
        free(xml);
        return -1;
    }
    int n = bind_object(env, obj, body, body + len);
    if (set != NULL) {
        *set = n;
    }
    free(xml);
    return 0;
}

#define CLSS(name) Java_jp_co_fenrovex_bsd_ad_sdk_core_clss_##name

/* ----- CLSSMakeCommand ----- */

JNIEXPORT jstring JNICALL CLSS(CLSSMakeCommand_WrapperCLSSMakeCommandGetCapability)(JNIEnv *env, jobject self, jint serviceType) {
    return make_command(env, "GetCapability", OP_GET_CAPABILITY, NULL, serviceType, NULL);
}

JNIEXPORT jstring JNICALL CLSS(CLSSMakeCommand_WrapperCLSSMakeCommandGetConfiguration)(JNIEnv *env, jobject self, jint serviceType) {
    return make_command(env, "GetConfiguration", OP_GET_CONFIGURATION, NULL, serviceType, NULL);
}

JNIEXPORT jstring JNICALL CLSS(CLSSMakeCommand_WrapperCLSSMakeCommandGetStatus)(JNIEnv *env, jobject self, jobject param) {
    return make_command(env, "GetStatus", OP_GET_STATUS, param, -1, NULL);
}

JNIEXPORT jstring JNICALL CLSS(CLSSMakeCommand_WrapperCLSSMakeCommandStartJob)(JNIEnv *env, jobject self, jobject param) {
    return make_command(env, "StartJob", OP_START_JOB, param, -1, NULL);
}

JNIEXPORT jstring JNICALL CLSS(CLSSMakeCommand_WrapperCLSSMakeCommandEndJob)(JNIEnv *env, jobject self, jobject param) {
    return make_command(env, "EndJob", OP_END_JOB, param, -1, NULL);
}

JNIEXPORT jstring JNICALL CLSS(CLSSMakeCommand_WrapperCLSSMakeCommandModeShift)(JNIEnv *env, jobject self, jobject param) {
    return make_command(env, "ModeShift", OP_MODE_SHIFT, param, -1, NULL);
}

JNIEXPORT jstring JNICALL CLSS(CLSSMakeCommand_WrapperCLSSMakeCommandSendData)(JNIEnv *env, jobject self, jobject param) {
    return make_command(env, "SendData", OP_SEND_DATA, param, -1, NULL);
}

JNIEXPORT jstring JNICALL CLSS(CLSSMakeCommand_WrapperCLSSMakeCommandSetConfiguration)(JNIEnv *env, jobject self, jobject param, jint source, jstring capabilityXml) {
    if (param == NULL) {
        return NULL;
    }
    sbuf extra = {0};
    sb_str(&extra, "<source>");
    sb_int(&extra, source);
    sb_str(&extra, "</source>");
    jstring out = make_command(env, "SetConfiguration", OP_SET_CONFIGURATION, param, -1, extra.data);
    free(extra.data);
    return out;
}

JNIEXPORT jstring JNICALL CLSS(CLSSMakeCommand_WrapperCLSSMakeCommandSetJobConfiguration)(JNIEnv *env, jobject self, jobject param, jstring capabilityXml) {
    if (param == NULL) {
        return NULL;
    }
    return make_command(env, "SetJobConfiguration", OP_SET_JOB_CONFIGURATION, param, -1, NULL);
}

JNIEXPORT jstring JNICALL CLSS(CLSSMakeCommand_WrapperCLSSMakeCommandCancelJob)(JNIEnv *env, jobject self, jobject param) {
    return make_command(env, "CancelJob", OP_CANCEL_JOB, param, -1, NULL);
}

JNIEXPORT jstring JNICALL CLSS(CLSSMakeCommand_WrapperCLSSMakeCommandSetPageConfiguration)(JNIEnv *env, jobject self, jobject param) {
    if (param == NULL) {
        return NULL;
    }
    return make_command(env, "SetPageConfiguration", OP_SET_PAGE_CONFIGURATION, param, -1, NULL);
}

JNIEXPORT jstring JNICALL CLSS(CLSSMakeCommand_WrapperCLSSMakeCommandPowerOff)(JNIEnv *env, jobject self) {
    return make_command(env, "PowerOff", OP_POWER_OFF, NULL, 1, NULL);
}

JNIEXPORT jstring JNICALL CLSS(CLSSMakeCommand_WrapperCLSSMakeCommandResumeError)(JNIEnv *env, jobject self) {
    return make_command(env, "ResumeError", OP_RESUME_ERROR, NULL, 1, NULL);
}

/* ----- responses ----- */

JNIEXPORT jint JNICALL CLSS(CLSSResponseCommon_WrapperCLSSParseResponseCommon)(JNIEnv *env, jobject self, jstring xmlDoc) {
    char *xml = text(env, xmlDoc);
    const char *body;
    size_t len;
    /* a response without an operation is no CLSS response */
    int ok = xml != NULL && xml_find(xml, xml + strlen(xml), "operationID", &body, &len);
    free(xml);
    return ok ? bind_cmd(env, self, xmlDoc, NULL) : -1;
}

JNIEXPORT jint JNICALL CLSS(CLSSCapabilityResponsePrint_WrapperCLSSParseCapabilityResponsePrint)(JNIEnv *env, jobject self, jstring xmlDoc, jint source) {
    return bind_cmd(env, self, xmlDoc, NULL);
}

JNIEXPORT jint JNICALL CLSS(CLSSCapabilityResponsePrint_WrapperCLSSCapabilityHasHostApplication)(JNIEnv *env, jobject self, jstring xmlDoc, jint serviceType, jstring application) {
    char *xml = text(env, xmlDoc);
    char *app = text(env, application);
    int found = app != NULL && xml_list_has(xml, "hostApplication", app);
    free(xml);
    free(app);
    return found;
}

/* int field of settings by name */
static int settings_int(JNIEnv *env, jobject settings, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, settings);
    jfieldID id = (*env)->GetFieldID(env, cls, name, "I");
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        return UNSET;
    }
    return (*env)->GetIntField(env, settings, id);
}

JNIEXPORT jint JNICALL CLSS(CLSSCapabilityResponsePrint_WrapperCLSSIsPrintableSettings)(JNIEnv *env, jobject self, jstring xmlDoc, jobject settings, jint source, jstring deviceCapability) {
    /* setting field, capability list, result code when the list lacks the value */
    static const struct { const char *field; const char *list; int conflict; } checks[] = {
        {"papersize", "availableSizeSettings", -24},
        {"mediatype", "availableMediaSettings", -23},
        {"borderlessprint", "availableBorderSettings", -19},
        {"colormode", "availableColorSettings", -20},
        {"duplexprint", "availableDuplexSettings", -21},
        {"quality", "availableQualitySettings", -22},
    };
    if (xmlDoc == NULL) {
        return -26;
    }
    if (settings == NULL) {
        return -27;
    }
    char *xml = text(env, xmlDoc);
    int result = 0;
    for (size_t i = 0; i < sizeof checks / sizeof checks[0] && result == 0; i++) {
        int value = settings_int(env, settings, checks[i].field);
        const char *body;
        size_t len;
        if (value == UNSET || !xml_find(xml, xml + strlen(xml), checks[i].list, &body, &len)) {
            continue; /* not set, or the printer names no limit */
        }
        char tmp[16];
        snprintf(tmp, sizeof tmp, "%d", value);
        if (!xml_list_has(xml, checks[i].list, tmp)) {
            result = checks[i].conflict;
        }
    }
    free(xml);
    return result;
}

JNIEXPORT jint JNICALL CLSS(CLSSConfigurationResponsePrint_WrapperCLSSParseConfigurationResponsePrint)(JNIEnv *env, jobject self, jstring xmlDoc, jstring query, jint source) {
    return bind_cmd(env, self, xmlDoc, NULL);
}

JNIEXPORT jint JNICALL CLSS(CLSSConfigurationResponseDevice_WrapperCLSSParseConfigurationResponseDevice)(JNIEnv *env, jobject self, jstring xmlDoc) {
    char *xml = text(env, xmlDoc);
    const char *body;
    size_t len;
    int ok = xml != NULL && xml_find(xml, xml + strlen(xml), "cmd", &body, &len);
    free(xml);
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL CLSS(CLSSCapabilityResponseDevice_WrapperCLSSParseCapabilityResponseDevice)(JNIEnv *env, jobject self, jstring xmlDoc) {
    return bind_cmd(env, self, xmlDoc, NULL);
}

/* ----- status ----- */

JNIEXPORT jint JNICALL CLSS(CLSSStatusResponsePrint_WrapperCLSSParseStatusResponsePrint)(JNIEnv *env, jobject self, jstring xmlDoc, jstring jobUuid, jint source) {
    char *xml = text(env, xmlDoc);
    const char *cmd;
    size_t cmdLen;
    if (xml == NULL || !xml_find(xml, xml + strlen(xml), "cmd", &cmd, &cmdLen)) {
        free(xml);
        return -1;
    }
    /* the job list is read separately below, so only the part before it is bound here */
    const char *jobs;
    size_t jobsLen;
    int hasJobs = xml_find(cmd, cmd + cmdLen, "jobs", &jobs, &jobsLen);
    const char *scalarEnd = hasJobs ? jobs : cmd + cmdLen;
    bind_object(env, self, cmd, scalarEnd);
    if (jobUuid != NULL) {
        /* the job id is the one of the job entry with this UUID, or none */
        char *uuid = text(env, jobUuid);
        jclass cls = (*env)->GetObjectClass(env, self);
        jfieldID jobID = (*env)->GetFieldID(env, cls, "jobID", "Ljava/lang/String;");
        jstring found = NULL;
        const char *item;
        size_t itemLen;
        for (int i = 0; hasJobs && xml_item(jobs, jobs + jobsLen, i, &item, &itemLen); i++) {
            const char *v;
            size_t vLen;
            if (xml_find(item, item + itemLen, "uuid", &v, &vLen) && vLen == strlen(uuid) && strncmp(v, uuid, vLen) == 0
                    && xml_find(item, item + itemLen, "jobID", &v, &vLen)) {
                char *id = xml_copy(v, vLen);
                found = (*env)->NewStringUTF(env, id);
                free(id);
                break;
            }
        }
        if (jobID != NULL) {
            (*env)->SetObjectField(env, self, jobID, found);
        }
        free(uuid);
    }
    free(xml);
    return 0;
}

/* the <inks> section of xml */
static int inks_of(const char *xml, const char **body, size_t *len) {
    return xml != NULL && xml_find(xml, xml + strlen(xml), "inks", body, len);
}

JNIEXPORT jint JNICALL CLSS(CLSSStatusResponsePrint_WrapperCLSSGetInkCount)(JNIEnv *env, jobject self, jstring xmlDoc) {
    char *xml = text(env, xmlDoc);
    const char *body;
    size_t len;
    int count = inks_of(xml, &body, &len) ? xml_count_items(body, body + len) : 0;
    free(xml);
    return count;
}

JNIEXPORT jint JNICALL CLSS(CLSSStatusResponsePrint_WrapperCLSSParseInkInfo)(JNIEnv *env, jobject self, jstring xmlDoc, jint index, jobject info) {
    char *xml = text(env, xmlDoc);
    const char *body;
    const char *item;
    size_t len;
    size_t itemLen;
    int result = -1;
    if (info != NULL && inks_of(xml, &body, &len) && xml_item(body, body + len, index, &item, &itemLen)) {
        bind_object(env, info, item, item + itemLen);
        result = 0;
    }
    free(xml);
    return result;
}

JNIEXPORT jint JNICALL CLSS(CLSSStatusResponsePrint_WrapperCLSSParseBatteryInfo)(JNIEnv *env, jobject self, jstring xmlDoc, jobject info) {
    char *xml = text(env, xmlDoc);
    const char *body;
    size_t len;
    int result = 0;
    if (info != NULL && xml != NULL && xml_find(xml, xml + strlen(xml), "battery", &body, &len)) {
        result = bind_object(env, info, body, body + len);
    }
    free(xml);
    return result;
}

/* ----- CLSSUtility ----- */

/*
 * The protocol named by an IEEE 1284 device ID: 2 when its command set lists CHMP, 1 for the
 * other Canon IVEC printers, -1 when it is no such ID.
 */
JNIEXPORT jint JNICALL CLSS(CLSSUtility_WrapperCLSSGetProtocol)(JNIEnv *env, jclass cls, jstring deviceId) {
    char *id = text(env, deviceId);
    int result = -1;
    if (id != NULL) {
        char *cmd = strstr(id, "CMD:");
        if (strstr(id, "MFG:") != NULL && cmd != NULL) {
            char *end = strchr(cmd, ';');
            size_t n = end ? (size_t) (end - cmd) : strlen(cmd);
            char *set = strndup(cmd, n);
            result = strstr(set, "CHMP") != NULL ? 2 : 1;
            free(set);
        }
    }
    free(id);
    return result;
}


/*
 * The tray the settings feed from: the multi-purpose tray type (1 to 3) when the settings name
 * one, else 65535.
 */
JNIEXPORT jint JNICALL CLSS(CLSSUtility_WrapperCLSSGetTray)(JNIEnv *env, jclass cls, jobject settings) {
    if (settings == NULL) {
        return UNSET;
    }
    jclass type = (*env)->GetObjectClass(env, settings);
    jfieldID id = (*env)->GetFieldID(env, type, "multitraytype", "I");
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        return UNSET;
    }
    jint tray = (*env)->GetIntField(env, settings, id);
    return tray >= 1 && tray <= 3 ? tray : UNSET;
}
