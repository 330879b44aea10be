/*
 * Stand-in support code for the printer plug-in's native libraries (sdk-core, sdk-extension,
 * subsetup), which can't be had. Shared by the three stand-in libraries: it reads and writes the
 * plain XML that the stand-in printer (stubs.printer.StandInPrinter) speaks, by binding tags to the
 * public fields of the Java objects the plug-in hands in (tag name = field name), and it holds a
 * small SNMP v1 client over UDP. Plain C, no architecture specifics.
 */
#ifndef CLSS_XML_H
#define CLSS_XML_H

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---------- growable text buffer ---------- */

typedef struct {
    char *data;
    size_t len;
    size_t cap;
} sbuf;

static inline void sb_add(sbuf *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->len + n + 1) {
            cap *= 2;
        }
        b->data = (char *) realloc(b->data, cap);
        b->cap = cap;
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = '\0';
}

static inline void sb_str(sbuf *b, const char *s) {
    sb_add(b, s, strlen(s));
}

static inline void sb_int(sbuf *b, long long v) {
    char tmp[32];
    snprintf(tmp, sizeof tmp, "%lld", v);
    sb_str(b, tmp);
}

/* text with the XML special characters escaped */
static inline void sb_text(sbuf *b, const char *s) {
    for (; *s; s++) {
        switch (*s) {
            case '<': sb_str(b, "&lt;"); break;
            case '>': sb_str(b, "&gt;"); break;
            case '&': sb_str(b, "&amp;"); break;
            default: sb_add(b, s, 1); break;
        }
    }
}

/* ---------- reading tags ---------- */

/*
 * Finds the first element <name>...</name> inside [xml, end); sets *body and *body_len to its
 * content. Returns 1 when found.
 */
static inline int xml_find(const char *xml, const char *end, const char *name, const char **body, size_t *body_len) {
    size_t n = strlen(name);
    const char *p = xml;
    while (p && p < end) {
        const char *open = strstr(p, "<");
        if (open == NULL || open >= end) {
            return 0;
        }
        if ((size_t) (end - open) > n + 1 && strncmp(open + 1, name, n) == 0 && open[n + 1] == '>') {
            const char *start = open + n + 2;
            /* the matching close tag, counting nested elements of the same name */
            int depth = 1;
            const char *q = start;
            while (q < end) {
                const char *t = strstr(q, "<");
                if (t == NULL || t >= end) {
                    return 0;
                }
                if (t[1] == '/' && strncmp(t + 2, name, n) == 0 && t[n + 2] == '>') {
                    if (--depth == 0) {
                        *body = start;
                        *body_len = (size_t) (t - start);
                        return 1;
                    }
                } else if (strncmp(t + 1, name, n) == 0 && t[n + 1] == '>') {
                    depth++;
                }
                q = t + 1;
            }
            return 0;
        }
        p = open + 1;
    }
    return 0;
}

/* unescaped, NUL-terminated copy of [s, s+n) (caller frees) */
static inline char *xml_copy(const char *s, size_t n) {
    char *out = (char *) malloc(n + 1);
    size_t o = 0;
    for (size_t i = 0; i < n; i++) {
        if (s[i] == '&') {
            if (strncmp(s + i, "&lt;", 4) == 0) { out[o++] = '<'; i += 3; continue; }
            if (strncmp(s + i, "&gt;", 4) == 0) { out[o++] = '>'; i += 3; continue; }
            if (strncmp(s + i, "&amp;", 5) == 0) { out[o++] = '&'; i += 4; continue; }
        }
        out[o++] = s[i];
    }
    out[o] = '\0';
    return out;
}

/* the index-th <item> inside [xml, end) */
static inline int xml_item(const char *xml, const char *end, int index, const char **body, size_t *body_len) {
    const char *p = xml;
    for (int i = 0; p < end; i++) {
        if (!xml_find(p, end, "item", body, body_len)) {
            return 0;
        }
        if (i == index) {
            return 1;
        }
        p = *body + *body_len + 7; /* past </item> */
    }
    return 0;
}

static inline int xml_count_items(const char *xml, const char *end) {
    const char *body;
    size_t len;
    int count = 0;
    while (xml_item(xml, end, count, &body, &len)) {
        count++;
    }
    return count;
}

/* whether the comma-separated list in <name> holds value */
static inline int xml_list_has(const char *xml, const char *name, const char *value) {
    const char *body;
    size_t len;
    if (xml == NULL || !xml_find(xml, xml + strlen(xml), name, &body, &len)) {
        return 0;
    }
    char *list = xml_copy(body, len);
    int found = 0;
    for (char *tok = strtok(list, ","); tok; tok = strtok(NULL, ",")) {
        while (*tok == ' ') {
            tok++;
        }
        if (strcmp(tok, value) == 0) {
            found = 1;
            break;
        }
    }
    free(list);
    return found;
}

/* ---------- Java field reflection ---------- */

typedef void (*field_fn)(JNIEnv *env, jobject obj, jfieldID id, const char *name, const char *type, jclass typeClass, void *arg);

static inline char *jstring_dup(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return NULL;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* calls fn for every non-static field of obj's class and its superclasses */
static inline void for_each_field(JNIEnv *env, jobject obj, field_fn fn, void *arg) {
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jclass fieldClass = (*env)->FindClass(env, "java/lang/reflect/Field");
    jmethodID getDeclaredFields = (*env)->GetMethodID(env, classClass, "getDeclaredFields", "()[Ljava/lang/reflect/Field;");
    jmethodID getClassName = (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;");
    jmethodID getName = (*env)->GetMethodID(env, fieldClass, "getName", "()Ljava/lang/String;");
    jmethodID getType = (*env)->GetMethodID(env, fieldClass, "getType", "()Ljava/lang/Class;");
    jmethodID getModifiers = (*env)->GetMethodID(env, fieldClass, "getModifiers", "()I");
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jclass cls = (*env)->GetObjectClass(env, obj);
    while (cls != NULL && !(*env)->IsSameObject(env, cls, objectClass)) {
        jobjectArray fields = (jobjectArray) (*env)->CallObjectMethod(env, cls, getDeclaredFields);
        jsize count = fields ? (*env)->GetArrayLength(env, fields) : 0;
        for (jsize i = 0; i < count; i++) {
            jobject field = (*env)->GetObjectArrayElement(env, fields, i);
            jint modifiers = (*env)->CallIntMethod(env, field, getModifiers);
            if ((modifiers & 0x0008) == 0) { /* not static */
                char *name = jstring_dup(env, (jstring) (*env)->CallObjectMethod(env, field, getName));
                jclass typeClass = (jclass) (*env)->CallObjectMethod(env, field, getType);
                char *type = jstring_dup(env, (jstring) (*env)->CallObjectMethod(env, typeClass, getClassName));
                jfieldID id = (*env)->FromReflectedField(env, field);
                fn(env, obj, id, name, type, typeClass, arg);
                free(name);
                free(type);
                (*env)->DeleteLocalRef(env, typeClass);
            }
            (*env)->DeleteLocalRef(env, field);
        }
        jclass super = (*env)->GetSuperclass(env, cls);
        (*env)->DeleteLocalRef(env, cls);
        cls = super;
    }
}

/* ---------- XML -> fields ---------- */

typedef struct {
    const char *xml;
    const char *end;
    int set;
} bind_arg;

static inline int bind_object(JNIEnv *env, jobject obj, const char *xml, const char *end);

static inline jobject new_instance(JNIEnv *env, jclass cls) {
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    if (ctor == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return (*env)->NewObject(env, cls, ctor);
}

static inline void bind_field(JNIEnv *env, jobject obj, jfieldID id, const char *name, const char *type, jclass typeClass, void *a) {
    bind_arg *arg = (bind_arg *) a;
    const char *body;
    size_t len;
    if (strcmp(name, "xml") == 0 || !xml_find(arg->xml, arg->end, name, &body, &len)) {
        return;
    }
    char *value = xml_copy(body, len);
    if (strcmp(type, "int") == 0) {
        (*env)->SetIntField(env, obj, id, (jint) strtol(value, NULL, 10));
    } else if (strcmp(type, "long") == 0) {
        (*env)->SetLongField(env, obj, id, (jlong) strtoll(value, NULL, 10));
    } else if (strcmp(type, "boolean") == 0) {
        (*env)->SetBooleanField(env, obj, id, strcmp(value, "1") == 0 || strcmp(value, "true") == 0);
    } else if (strcmp(type, "java.lang.String") == 0) {
        (*env)->SetObjectField(env, obj, id, (*env)->NewStringUTF(env, value));
    } else if (strcmp(type, "[I") == 0 || strcmp(type, "[J") == 0) {
        int count = 0;
        long long items[256];
        char *copy = strdup(value);
        for (char *tok = strtok(copy, ","); tok && count < 256; tok = strtok(NULL, ",")) {
            items[count++] = strtoll(tok, NULL, 10);
        }
        free(copy);
        if (type[1] == 'I') {
            jintArray array = (*env)->NewIntArray(env, count);
            for (int i = 0; i < count; i++) {
                jint v = (jint) items[i];
                (*env)->SetIntArrayRegion(env, array, i, 1, &v);
            }
            (*env)->SetObjectField(env, obj, id, array);
        } else {
            jlongArray array = (*env)->NewLongArray(env, count);
            for (int i = 0; i < count; i++) {
                jlong v = (jlong) items[i];
                (*env)->SetLongArrayRegion(env, array, i, 1, &v);
            }
            (*env)->SetObjectField(env, obj, id, array);
        }
    } else if (type[0] == '[' && type[1] == 'L') {
        jclass classClass = (*env)->FindClass(env, "java/lang/Class");
        jmethodID getComponentType = (*env)->GetMethodID(env, classClass, "getComponentType", "()Ljava/lang/Class;");
        jclass component = (jclass) (*env)->CallObjectMethod(env, typeClass, getComponentType);
        int count = xml_count_items(body, body + len);
        jobjectArray array = (*env)->NewObjectArray(env, count, component, NULL);
        for (int i = 0; i < count; i++) {
            const char *item;
            size_t itemLen;
            xml_item(body, body + len, i, &item, &itemLen);
            jobject element = new_instance(env, component);
            if (element != NULL) {
                bind_object(env, element, item, item + itemLen);
                (*env)->SetObjectArrayElement(env, array, i, element);
            }
        }
        (*env)->SetObjectField(env, obj, id, array);
    } else if (type[0] != '[' && strchr(type, '.') != NULL && strncmp(type, "java.", 5) != 0) {
        jobject element = new_instance(env, typeClass);
        if (element != NULL) {
            bind_object(env, element, body, body + len);
            (*env)->SetObjectField(env, obj, id, element);
        }
    }
    free(value);
    arg->set++;
}

/* sets every field of obj that has a tag in [xml, end); returns the number set */
static inline int bind_object(JNIEnv *env, jobject obj, const char *xml, const char *end) {
    bind_arg arg = {xml, end, 0};
    for_each_field(env, obj, bind_field, &arg);
    return arg.set;
}

/* ---------- fields -> XML ---------- */

static inline void emit_object(JNIEnv *env, jobject obj, sbuf *b);

static inline void emit_field(JNIEnv *env, jobject obj, jfieldID id, const char *name, const char *type, jclass typeClass, void *a) {
    sbuf *b = (sbuf *) a;
    (void) typeClass;
    if (strcmp(type, "int") == 0 || strcmp(type, "long") == 0 || strcmp(type, "boolean") == 0) {
        long long v = type[0] == 'i' ? (*env)->GetIntField(env, obj, id)
                : type[0] == 'l' ? (*env)->GetLongField(env, obj, id)
                : (*env)->GetBooleanField(env, obj, id);
        sb_str(b, "<"); sb_str(b, name); sb_str(b, ">");
        sb_int(b, v);
        sb_str(b, "</"); sb_str(b, name); sb_str(b, ">");
    } else if (strcmp(type, "java.lang.String") == 0) {
        char *v = jstring_dup(env, (jstring) (*env)->GetObjectField(env, obj, id));
        if (v != NULL) {
            sb_str(b, "<"); sb_str(b, name); sb_str(b, ">");
            sb_text(b, v);
            sb_str(b, "</"); sb_str(b, name); sb_str(b, ">");
            free(v);
        }
    } else if (type[0] != '[' && strchr(type, '.') != NULL && strncmp(type, "java.", 5) != 0) {
        jobject inner = (*env)->GetObjectField(env, obj, id);
        if (inner != NULL) {
            sb_str(b, "<"); sb_str(b, name); sb_str(b, ">");
            emit_object(env, inner, b);
            sb_str(b, "</"); sb_str(b, name); sb_str(b, ">");
        }
    }
}

static inline void emit_object(JNIEnv *env, jobject obj, sbuf *b) {
    if (obj != NULL) {
        for_each_field(env, obj, emit_field, b);
    }
}

/* ---------- Java helpers ---------- */

/* a system property of the Java side, or def when it is unset (caller frees) */
static inline char *system_property(JNIEnv *env, const char *key, const char *def) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get,
            (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, def));
    return jstring_dup(env, value);
}

#endif
