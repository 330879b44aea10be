/*
 * Stand-in for the native library "huks_hal" that the key store's CryptoEngine
 * (com.hihonor.securityengine.keymanager.cryption.CryptoEngine) loads: the device's key hardware
 * abstraction is not available, so the Ed25519 / X25519 / hash work is handed to libsodium.
 * Keys: Ed25519 private key = 32-byte seed, public key = 32 bytes; X25519 keys are 32 bytes.
 * Every failure returns NULL (false for verify); CryptoEngine turns that into an empty result.
 */
#include <jni.h>
#include <string.h>
#include <sodium.h>

#define ALGORITHM_ED25519 1
#define ALGORITHM_X25519 2
#define KEY_LEN 32
#define DERIVED_KEY_LEN 32

static int init_sodium(void)
{
    return sodium_init() >= 0;
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *data, size_t len)
{
    jbyteArray out = (*env)->NewByteArray(env, (jsize)len);
    if (out != NULL) {
        (*env)->SetByteArrayRegion(env, out, 0, (jsize)len, (const jbyte *)data);
    }
    return out;
}

/* copies a Java array of exactly len bytes; 0 if it has another length */
static int from_java(JNIEnv *env, jbyteArray in, unsigned char *buf, size_t len)
{
    if (in == NULL || (size_t)(*env)->GetArrayLength(env, in) != len) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, in, 0, (jsize)len, (jbyte *)buf);
    return 1;
}

/* the Ed25519 secret key (seed || public key) of a 32-byte seed */
static void ed25519_sk_from_seed(const unsigned char *seed, unsigned char *sk)
{
    unsigned char pk[crypto_sign_PUBLICKEYBYTES];
    crypto_sign_seed_keypair(pk, sk, seed);
}

JNIEXPORT jbyteArray JNICALL
Java_com_hihonor_securityengine_keymanager_cryption_CryptoEngine_nativeComputeSharedSecret(
    JNIEnv *env, jclass clazz, jint keyAlg, jbyteArray priKeyArr, jbyteArray pubKeyArr)
{
    unsigned char pri[KEY_LEN], pub[KEY_LEN], shared[crypto_scalarmult_BYTES];
    if (!init_sodium() || !from_java(env, priKeyArr, pri, KEY_LEN) || !from_java(env, pubKeyArr, pub, KEY_LEN)) {
        return NULL;
    }
    if (keyAlg == ALGORITHM_ED25519) {
        /* Ed25519 keys are turned into their X25519 form first */
        unsigned char sk[crypto_sign_SECRETKEYBYTES], xpri[KEY_LEN], xpub[KEY_LEN];
        ed25519_sk_from_seed(pri, sk);
        if (crypto_sign_ed25519_sk_to_curve25519(xpri, sk) != 0 || crypto_sign_ed25519_pk_to_curve25519(xpub, pub) != 0) {
            sodium_memzero(sk, sizeof(sk));
            return NULL;
        }
        sodium_memzero(sk, sizeof(sk));
        memcpy(pri, xpri, KEY_LEN);
        memcpy(pub, xpub, KEY_LEN);
        sodium_memzero(xpri, sizeof(xpri));
    } else if (keyAlg != ALGORITHM_X25519) {
        return NULL;
    }
    int ret = crypto_scalarmult(shared, pri, pub);
    sodium_memzero(pri, sizeof(pri));
    if (ret != 0) {
        return NULL;
    }
    jbyteArray out = to_java(env, shared, sizeof(shared));
    sodium_memzero(shared, sizeof(shared));
    return out;
}

JNIEXPORT jobject JNICALL
Java_com_hihonor_securityengine_keymanager_cryption_CryptoEngine_nativeGenerateKeyPair(
    JNIEnv *env, jclass clazz, jint algType)
{
    unsigned char pub[KEY_LEN], pri[KEY_LEN];
    if (!init_sodium()) {
        return NULL;
    }
    if (algType == ALGORITHM_ED25519) {
        unsigned char sk[crypto_sign_SECRETKEYBYTES];
        randombytes_buf(pri, sizeof(pri));
        crypto_sign_seed_keypair(pub, sk, pri);
        sodium_memzero(sk, sizeof(sk));
    } else if (algType == ALGORITHM_X25519) {
        crypto_box_keypair(pub, pri);
    } else {
        return NULL;
    }
    jclass pairClass = (*env)->FindClass(env, "com/hihonor/securityengine/keymanager/entity/AsymKeyPair");
    if (pairClass == NULL) {
        return NULL;
    }
    jmethodID ctor = (*env)->GetMethodID(env, pairClass, "<init>", "([B[B)V");
    if (ctor == NULL) {
        return NULL;
    }
    jbyteArray jpub = to_java(env, pub, sizeof(pub));
    jbyteArray jpri = to_java(env, pri, sizeof(pri));
    sodium_memzero(pri, sizeof(pri));
    if (jpub == NULL || jpri == NULL) {
        return NULL;
    }
    return (*env)->NewObject(env, pairClass, ctor, jpub, jpri);
}

/* maps bytes to a point of the curve (X25519 form): SHA-256, then Elligator on Ed25519 */
JNIEXPORT jbyteArray JNICALL
Java_com_hihonor_securityengine_keymanager_cryption_CryptoEngine_nativeHash2Point(
    JNIEnv *env, jclass clazz, jbyteArray randomBytes)
{
    if (!init_sodium() || randomBytes == NULL) {
        return NULL;
    }
    jsize len = (*env)->GetArrayLength(env, randomBytes);
    jbyte *in = (*env)->GetByteArrayElements(env, randomBytes, NULL);
    if (in == NULL) {
        return NULL;
    }
    unsigned char hash[crypto_hash_sha256_BYTES], edPoint[crypto_core_ed25519_BYTES], point[KEY_LEN];
    crypto_hash_sha256(hash, (const unsigned char *)in, (unsigned long long)len);
    (*env)->ReleaseByteArrayElements(env, randomBytes, in, JNI_ABORT);
    if (crypto_core_ed25519_from_uniform(edPoint, hash) != 0
        || crypto_sign_ed25519_pk_to_curve25519(point, edPoint) != 0) {
        return NULL;
    }
    return to_java(env, point, sizeof(point));
}

/* HKDF-SHA256 (RFC 5869): extract with the salt, expand with the label as info */
JNIEXPORT jbyteArray JNICALL
Java_com_hihonor_securityengine_keymanager_cryption_CryptoEngine_nativeKeyDerive(
    JNIEnv *env, jclass clazz, jbyteArray ikmArr, jbyteArray labelArr, jbyteArray saltArr)
{
    if (!init_sodium() || ikmArr == NULL || labelArr == NULL || saltArr == NULL) {
        return NULL;
    }
    jsize ikmLen = (*env)->GetArrayLength(env, ikmArr);
    jsize labelLen = (*env)->GetArrayLength(env, labelArr);
    jsize saltLen = (*env)->GetArrayLength(env, saltArr);
    jbyte *ikm = (*env)->GetByteArrayElements(env, ikmArr, NULL);
    jbyte *label = (*env)->GetByteArrayElements(env, labelArr, NULL);
    jbyte *salt = (*env)->GetByteArrayElements(env, saltArr, NULL);
    jbyteArray out = NULL;
    if (ikm != NULL && label != NULL && salt != NULL) {
        unsigned char prk[crypto_auth_hmacsha256_BYTES], okm[crypto_auth_hmacsha256_BYTES];
        unsigned char counter = 1;
        crypto_auth_hmacsha256_state st;
        crypto_auth_hmacsha256_init(&st, (const unsigned char *)salt, (size_t)saltLen);
        crypto_auth_hmacsha256_update(&st, (const unsigned char *)ikm, (unsigned long long)ikmLen);
        crypto_auth_hmacsha256_final(&st, prk);
        /* one block of 32 bytes: T(1) = HMAC(PRK, info || 0x01) */
        crypto_auth_hmacsha256_init(&st, prk, sizeof(prk));
        crypto_auth_hmacsha256_update(&st, (const unsigned char *)label, (unsigned long long)labelLen);
        crypto_auth_hmacsha256_update(&st, &counter, 1);
        crypto_auth_hmacsha256_final(&st, okm);
        out = to_java(env, okm, DERIVED_KEY_LEN);
        sodium_memzero(prk, sizeof(prk));
        sodium_memzero(okm, sizeof(okm));
    }
    if (ikm != NULL) {
        (*env)->ReleaseByteArrayElements(env, ikmArr, ikm, JNI_ABORT);
    }
    if (label != NULL) {
        (*env)->ReleaseByteArrayElements(env, labelArr, label, JNI_ABORT);
    }
    if (salt != NULL) {
        (*env)->ReleaseByteArrayElements(env, saltArr, salt, JNI_ABORT);
    }
    return out;
}

/* the X25519 public key of a private key */
JNIEXPORT jbyteArray JNICALL
Java_com_hihonor_securityengine_keymanager_cryption_CryptoEngine_nativePublicFromPrivate(
    JNIEnv *env, jclass clazz, jbyteArray privateKeyArr)
{
    unsigned char pri[KEY_LEN], pub[KEY_LEN];
    if (!init_sodium() || !from_java(env, privateKeyArr, pri, KEY_LEN)) {
        return NULL;
    }
    int ret = crypto_scalarmult_base(pub, pri);
    sodium_memzero(pri, sizeof(pri));
    return ret == 0 ? to_java(env, pub, sizeof(pub)) : NULL;
}

JNIEXPORT jbyteArray JNICALL
Java_com_hihonor_securityengine_keymanager_cryption_CryptoEngine_nativeSign(
    JNIEnv *env, jclass clazz, jbyteArray srcData, jbyteArray privateKey)
{
    unsigned char seed[KEY_LEN], sk[crypto_sign_SECRETKEYBYTES], sig[crypto_sign_BYTES];
    if (!init_sodium() || srcData == NULL || !from_java(env, privateKey, seed, KEY_LEN)) {
        return NULL;
    }
    ed25519_sk_from_seed(seed, sk);
    sodium_memzero(seed, sizeof(seed));
    jsize len = (*env)->GetArrayLength(env, srcData);
    jbyte *msg = (*env)->GetByteArrayElements(env, srcData, NULL);
    if (msg == NULL) {
        sodium_memzero(sk, sizeof(sk));
        return NULL;
    }
    crypto_sign_detached(sig, NULL, (const unsigned char *)msg, (unsigned long long)len, sk);
    (*env)->ReleaseByteArrayElements(env, srcData, msg, JNI_ABORT);
    sodium_memzero(sk, sizeof(sk));
    return to_java(env, sig, sizeof(sig));
}

JNIEXPORT jboolean JNICALL
Java_com_hihonor_securityengine_keymanager_cryption_CryptoEngine_nativeVerify(
    JNIEnv *env, jclass clazz, jbyteArray srcData, jbyteArray signatureValue, jbyteArray publicKey)
{
    unsigned char sig[crypto_sign_BYTES], pub[KEY_LEN];
    if (!init_sodium() || srcData == NULL || !from_java(env, signatureValue, sig, sizeof(sig))
        || !from_java(env, publicKey, pub, KEY_LEN)) {
        return JNI_FALSE;
    }
    jsize len = (*env)->GetArrayLength(env, srcData);
    jbyte *msg = (*env)->GetByteArrayElements(env, srcData, NULL);
    if (msg == NULL) {
        return JNI_FALSE;
    }
    int ret = crypto_sign_verify_detached(sig, (const unsigned char *)msg, (unsigned long long)len, pub);
    (*env)->ReleaseByteArrayElements(env, srcData, msg, JNI_ABORT);
    return ret == 0 ? JNI_TRUE : JNI_FALSE;
}
