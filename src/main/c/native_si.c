/*
 * native-si: the native part of NativeSI (see NativeSI.java). Built with gcc against OpenSSL
 * (libcrypto) in the Maven build's process-classes phase.
 *
 * - init seeds OpenSSL's random source with the bytes the app gathered.
 * - generateCertificate(path, secret) makes an EC P-256 key and a self-signed certificate whose
 *   common name is the secret, writes "<path>.pem" and "<path>.key.pem" and returns the
 *   certificate as PEM text.
 * - certificateDigest(path) is the SHA-256 of the DER form of "<path>.pem", as lower-case hex.
 * - DeviceE2E: an end-to-end channel to a remote device, carried as text lines:
 *     client -> device  "HELLO <b64 certificate DER> <b64 ephemeral public key>"   (passContext)
 *     device -> client  "SERVER <b64 ephemeral public key> <b64 salt>"             (completeContext)
 *     client -> device  "FINISH <b64 ECDSA-SHA256 signature>"                       (passHandshake)
 *   The signature is made with the client's certificate key over client key || device key ||
 *   salt. Both sides derive two AES-256 keys from the ECDH secret with HKDF-SHA256 (salt, info
 *   "si-e2e c2s" and "si-e2e s2c"). A message is Base64(nonce(12) || ciphertext || tag(16)),
 *   encrypted with AES-256-GCM.
 * - cleanupHeap frees every channel context still allocated.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#include <openssl/core_names.h>
#include <openssl/evp.h>
#include <openssl/kdf.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/x509.h>

#if __has_include("com_garreno_si_comfort_backend_NativeSI.h")
#include "com_garreno_si_comfort_backend_NativeSI.h"
#include "com_garreno_si_comfort_backend_NativeSI_DeviceE2E.h"
#endif

#define HANDSHAKE_SUCCESS 0
#define HANDSHAKE_FAILED 1
#define KEY_LEN 32
#define SALT_LEN 32
#define NONCE_LEN 12
#define TAG_LEN 16
#define POINT_LEN 65

typedef struct e2e_ctx {
    struct e2e_ctx *next;
    EVP_PKEY *ephemeral;
    unsigned char own_point[POINT_LEN];
    unsigned char send_key[KEY_LEN];
    unsigned char recv_key[KEY_LEN];
    int ready;
} e2e_ctx;

static e2e_ctx *contexts = NULL;
static pthread_mutex_t contexts_lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- helpers ---------------------------------------------------------------------------- */

static char *jstring_dup(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = chars ? strdup(chars) : NULL;
    if (chars) (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static char *with_suffix(const char *path, const char *suffix) {
    size_t n = strlen(path) + strlen(suffix) + 1;
    char *out = malloc(n);
    if (out) snprintf(out, n, "%s%s", path, suffix);
    return out;
}

static jbyteArray to_jbytes(JNIEnv *env, const unsigned char *data, int len) {
    jbyteArray arr = (*env)->NewByteArray(env, len);
    if (arr) (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) data);
    return arr;
}

/* Base64 without line breaks; the result is NUL-terminated. */
static char *b64_encode(const unsigned char *data, int len) {
    char *out = malloc(4 * ((len + 2) / 3) + 1);
    if (out) EVP_EncodeBlock((unsigned char *) out, data, len);
    return out;
}

/* Returns the decoded length, or -1. */
static int b64_decode(const char *text, size_t text_len, unsigned char **out) {
    if (text_len % 4 != 0) return -1;
    *out = malloc(text_len / 4 * 3 + 1);
    if (*out == NULL) return -1;
    int len = EVP_DecodeBlock(*out, (const unsigned char *) text, (int) text_len);
    if (len < 0) { free(*out); *out = NULL; return -1; }
    if (text_len > 0 && text[text_len - 1] == '=') len--;
    if (text_len > 1 && text[text_len - 2] == '=') len--;
    return len;
}

static X509 *read_certificate(const char *path) {
    FILE *f = fopen(path, "r");
    if (f == NULL) return NULL;
    X509 *cert = PEM_read_X509(f, NULL, NULL, NULL);
    fclose(f);
    return cert;
}

static EVP_PKEY *new_p256_key(void) {
    return EVP_EC_gen("P-256");
}

static int public_point(EVP_PKEY *key, unsigned char *point) {
    size_t len = 0;
    if (!EVP_PKEY_get_octet_string_param(key, OSSL_PKEY_PARAM_ENCODED_PUBLIC_KEY, point, POINT_LEN, &len))
        return 0;
    return len == POINT_LEN;
}

static EVP_PKEY *key_from_point(const unsigned char *point, size_t len) {
    EVP_PKEY *key = NULL;
    EVP_PKEY_CTX *pctx = EVP_PKEY_CTX_new_from_name(NULL, "EC", NULL);
    OSSL_PARAM params[] = {
        OSSL_PARAM_construct_utf8_string(OSSL_PKEY_PARAM_GROUP_NAME, "prime256v1", 0),
        OSSL_PARAM_construct_octet_string(OSSL_PKEY_PARAM_PUB_KEY, (void *) point, len),
        OSSL_PARAM_construct_end()
    };
    if (pctx && EVP_PKEY_fromdata_init(pctx) > 0)
        EVP_PKEY_fromdata(pctx, &key, EVP_PKEY_PUBLIC_KEY, params);
    EVP_PKEY_CTX_free(pctx);
    return key;
}

static int hkdf(const unsigned char *secret, size_t secret_len, const unsigned char *salt,
                const char *info, unsigned char *out) {
    int ok = 0;
    EVP_KDF *kdf = EVP_KDF_fetch(NULL, "HKDF", NULL);
    EVP_KDF_CTX *kctx = kdf ? EVP_KDF_CTX_new(kdf) : NULL;
    OSSL_PARAM params[] = {
        OSSL_PARAM_construct_utf8_string(OSSL_KDF_PARAM_DIGEST, "SHA256", 0),
        OSSL_PARAM_construct_octet_string(OSSL_KDF_PARAM_KEY, (void *) secret, secret_len),
        OSSL_PARAM_construct_octet_string(OSSL_KDF_PARAM_SALT, (void *) salt, SALT_LEN),
        OSSL_PARAM_construct_octet_string(OSSL_KDF_PARAM_INFO, (void *) info, strlen(info)),
        OSSL_PARAM_construct_end()
    };
    if (kctx) ok = EVP_KDF_derive(kctx, out, KEY_LEN, params) > 0;
    EVP_KDF_CTX_free(kctx);
    EVP_KDF_free(kdf);
    return ok;
}

static void free_ctx(e2e_ctx *ctx) {
    EVP_PKEY_free(ctx->ephemeral);
    OPENSSL_cleanse(ctx, sizeof(*ctx));
    free(ctx);
}

/* Unlinks ctx from the list; returns 1 when it was there. Caller holds contexts_lock. */
static int unlink_ctx(e2e_ctx *ctx) {
    for (e2e_ctx **p = &contexts; *p; p = &(*p)->next) {
        if (*p == ctx) { *p = ctx->next; return 1; }
    }
    return 0;
}

static int is_live(e2e_ctx *ctx) {
    for (e2e_ctx *c = contexts; c; c = c->next) if (c == ctx) return 1;
    return 0;
}

/* Calls DeviceE2E.passContext / passHandshake(long, byte[]) with a text line. */
static int pass_to_java(JNIEnv *env, jobject self, const char *method, e2e_ctx *ctx, const char *line) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, "(J[B)I");
    if (mid == NULL) return HANDSHAKE_FAILED;
    jbyteArray data = to_jbytes(env, (const unsigned char *) line, (int) strlen(line));
    jint result = (*env)->CallIntMethod(env, self, mid, (jlong) (intptr_t) ctx, data);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return HANDSHAKE_FAILED;
    }
    return result;
}

/* ---- NativeSI ---------------------------------------------------------------------------- */

JNIEXPORT jboolean JNICALL Java_com_garreno_si_1comfort_backend_NativeSI_init(JNIEnv *env, jclass cls, jbyteArray seed) {
    if (seed == NULL) return JNI_FALSE;
    jsize len = (*env)->GetArrayLength(env, seed);
    jbyte *bytes = (*env)->GetByteArrayElements(env, seed, NULL);
    RAND_seed(bytes, len);
    (*env)->ReleaseByteArrayElements(env, seed, bytes, JNI_ABORT);
    return RAND_status() == 1 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_garreno_si_1comfort_backend_NativeSI_generateCertificate(JNIEnv *env, jclass cls, jstring jpath, jstring jsecret) {
    char *path = jstring_dup(env, jpath);
    char *secret = jstring_dup(env, jsecret);
    char *cert_path = path ? with_suffix(path, ".pem") : NULL;
    char *key_path = path ? with_suffix(path, ".key.pem") : NULL;
    EVP_PKEY *key = NULL;
    X509 *cert = NULL;
    BIO *mem = NULL;
    jstring result = NULL;

    if (cert_path == NULL || key_path == NULL) goto done;
    key = new_p256_key();
    cert = X509_new();
    if (key == NULL || cert == NULL) goto done;

    unsigned char serial[16];
    RAND_bytes(serial, sizeof(serial));
    serial[0] &= 0x7f;
    BIGNUM *bn = BN_bin2bn(serial, sizeof(serial), NULL);
    BN_to_ASN1_INTEGER(bn, X509_get_serialNumber(cert));
    BN_free(bn);
    X509_set_version(cert, 2);
    X509_gmtime_adj(X509_getm_notBefore(cert), 0);
    X509_gmtime_adj(X509_getm_notAfter(cert), 10L * 365 * 24 * 3600);
    X509_set_pubkey(cert, key);
    X509_NAME *name = X509_get_subject_name(cert);
    X509_NAME_add_entry_by_txt(name, "CN", MBSTRING_UTF8,
                               (const unsigned char *) (secret && *secret ? secret : "si-comfort"), -1, -1, 0);
    X509_set_issuer_name(cert, name);
    if (!X509_sign(cert, key, EVP_sha256())) goto done;

    FILE *f = fopen(key_path, "w");
    if (f == NULL) goto done;
    int ok = PEM_write_PrivateKey(f, key, NULL, NULL, 0, NULL, NULL);
    fclose(f);
    f = fopen(cert_path, "w");
    if (!ok || f == NULL) goto done;
    ok = PEM_write_X509(f, cert);
    fclose(f);
    if (!ok) goto done;

    mem = BIO_new(BIO_s_mem());
    if (mem && PEM_write_bio_X509(mem, cert)) {
        BUF_MEM *buf;
        BIO_get_mem_ptr(mem, &buf);
        char *text = malloc(buf->length + 1);
        if (text) {
            memcpy(text, buf->data, buf->length);
            text[buf->length] = 0;
            result = (*env)->NewStringUTF(env, text);
            free(text);
        }
    }
done:
    BIO_free(mem);
    X509_free(cert);
    EVP_PKEY_free(key);
    free(cert_path);
    free(key_path);
    free(secret);
    free(path);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_garreno_si_1comfort_backend_NativeSI_certificateDigest(JNIEnv *env, jclass cls, jstring jpath) {
    char *path = jstring_dup(env, jpath);
    char *cert_path = path ? with_suffix(path, ".pem") : NULL;
    X509 *cert = cert_path ? read_certificate(cert_path) : NULL;
    jstring result = NULL;
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int md_len = 0;
    if (cert && X509_digest(cert, EVP_sha256(), md, &md_len)) {
        char hex[2 * EVP_MAX_MD_SIZE + 1];
        for (unsigned int i = 0; i < md_len; i++) sprintf(hex + 2 * i, "%02x", md[i]);
        hex[2 * md_len] = 0;
        result = (*env)->NewStringUTF(env, hex);
    }
    X509_free(cert);
    free(cert_path);
    free(path);
    return result;
}

JNIEXPORT void JNICALL Java_com_garreno_si_1comfort_backend_NativeSI_cleanupHeap(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&contexts_lock);
    while (contexts) {
        e2e_ctx *next = contexts->next;
        free_ctx(contexts);
        contexts = next;
    }
    pthread_mutex_unlock(&contexts_lock);
}

/* ---- NativeSI.DeviceE2E ------------------------------------------------------------------ */

JNIEXPORT jint JNICALL Java_com_garreno_si_1comfort_backend_NativeSI_00024DeviceE2E_initContext(JNIEnv *env, jobject self, jstring jcertPath) {
    char *cert_path = jstring_dup(env, jcertPath);
    X509 *cert = cert_path ? read_certificate(cert_path) : NULL;
    free(cert_path);
    if (cert == NULL) return 2;

    unsigned char *der = NULL;
    int der_len = i2d_X509(cert, &der);
    X509_free(cert);
    if (der_len <= 0) return 3;

    e2e_ctx *ctx = calloc(1, sizeof(e2e_ctx));
    if (ctx) ctx->ephemeral = new_p256_key();
    if (ctx == NULL || ctx->ephemeral == NULL || !public_point(ctx->ephemeral, ctx->own_point)) {
        if (ctx) free_ctx(ctx);
        OPENSSL_free(der);
        return 4;
    }
    pthread_mutex_lock(&contexts_lock);
    ctx->next = contexts;
    contexts = ctx;
    pthread_mutex_unlock(&contexts_lock);

    char *cert_b64 = b64_encode(der, der_len);
    char *point_b64 = b64_encode(ctx->own_point, POINT_LEN);
    OPENSSL_free(der);
    int result = HANDSHAKE_FAILED;
    if (cert_b64 && point_b64) {
        size_t n = strlen(cert_b64) + strlen(point_b64) + 16;
        char *line = malloc(n);
        if (line) {
            snprintf(line, n, "HELLO %s %s", cert_b64, point_b64);
            result = pass_to_java(env, self, "passContext", ctx, line);
            free(line);
        }
    }
    free(cert_b64);
    free(point_b64);
    return result;
}

JNIEXPORT jint JNICALL Java_com_garreno_si_1comfort_backend_NativeSI_00024DeviceE2E_completeContext(JNIEnv *env, jobject self, jlong ptr, jbyteArray jhandshake, jstring jkeyPath) {
    e2e_ctx *ctx = (e2e_ctx *) (intptr_t) ptr;
    int result = HANDSHAKE_FAILED;
    char *text = NULL, *key_path = NULL;
    unsigned char *peer_point = NULL, *salt = NULL, *sig = NULL;
    EVP_PKEY *peer = NULL, *identity = NULL;
    EVP_PKEY_CTX *dctx = NULL;
    EVP_MD_CTX *mctx = NULL;
    unsigned char secret[64];
    size_t secret_len = sizeof(secret);

    pthread_mutex_lock(&contexts_lock);
    if (ctx == NULL || !is_live(ctx) || jhandshake == NULL) goto done;

    jsize len = (*env)->GetArrayLength(env, jhandshake);
    text = calloc(1, len + 1);
    if (text == NULL) goto done;
    (*env)->GetByteArrayRegion(env, jhandshake, 0, len, (jbyte *) text);
    while (len > 0 && (text[len - 1] == '\n' || text[len - 1] == '\r' || text[len - 1] == ' ')) text[--len] = 0;

    /* "SERVER <b64 point> <b64 salt>" */
    if (strncmp(text, "SERVER ", 7) != 0) goto done;
    char *point_b64 = text + 7;
    char *space = strchr(point_b64, ' ');
    if (space == NULL) goto done;
    *space = 0;
    char *salt_b64 = space + 1;
    int point_len = b64_decode(point_b64, strlen(point_b64), &peer_point);
    int salt_len = b64_decode(salt_b64, strlen(salt_b64), &salt);
    if (point_len != POINT_LEN || salt_len != SALT_LEN) goto done;

    peer = key_from_point(peer_point, POINT_LEN);
    dctx = peer ? EVP_PKEY_CTX_new(ctx->ephemeral, NULL) : NULL;
    if (dctx == NULL || EVP_PKEY_derive_init(dctx) <= 0 || EVP_PKEY_derive_set_peer(dctx, peer) <= 0
            || EVP_PKEY_derive(dctx, secret, &secret_len) <= 0) goto done;
    if (!hkdf(secret, secret_len, salt, "si-e2e c2s", ctx->send_key)
            || !hkdf(secret, secret_len, salt, "si-e2e s2c", ctx->recv_key)) goto done;

    /* Prove the certificate: sign client point || device point || salt with its key. */
    key_path = jstring_dup(env, jkeyPath);
    FILE *f = key_path ? fopen(key_path, "r") : NULL;
    if (f == NULL) goto done;
    identity = PEM_read_PrivateKey(f, NULL, NULL, NULL);
    fclose(f);
    if (identity == NULL) goto done;
    unsigned char transcript[2 * POINT_LEN + SALT_LEN];
    memcpy(transcript, ctx->own_point, POINT_LEN);
    memcpy(transcript + POINT_LEN, peer_point, POINT_LEN);
    memcpy(transcript + 2 * POINT_LEN, salt, SALT_LEN);
    size_t sig_len = 0;
    mctx = EVP_MD_CTX_new();
    if (mctx == NULL || EVP_DigestSignInit(mctx, NULL, EVP_sha256(), NULL, identity) <= 0
            || EVP_DigestSign(mctx, NULL, &sig_len, transcript, sizeof(transcript)) <= 0) goto done;
    sig = malloc(sig_len);
    if (sig == NULL || EVP_DigestSign(mctx, sig, &sig_len, transcript, sizeof(transcript)) <= 0) goto done;
    ctx->ready = 1;
    pthread_mutex_unlock(&contexts_lock);

    char *sig_b64 = b64_encode(sig, (int) sig_len);
    size_t n = sig_b64 ? strlen(sig_b64) + 8 : 0;
    char *line = sig_b64 ? malloc(n) : NULL;
    if (line) {
        snprintf(line, n, "FINISH %s", sig_b64);
        result = pass_to_java(env, self, "passHandshake", ctx, line);
    }
    free(line);
    free(sig_b64);
    goto cleanup;
done:
    pthread_mutex_unlock(&contexts_lock);
cleanup:
    OPENSSL_cleanse(secret, sizeof(secret));
    EVP_MD_CTX_free(mctx);
    EVP_PKEY_CTX_free(dctx);
    EVP_PKEY_free(peer);
    EVP_PKEY_free(identity);
    free(sig);
    free(salt);
    free(peer_point);
    free(key_path);
    free(text);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_garreno_si_1comfort_backend_NativeSI_00024DeviceE2E_encrypt(JNIEnv *env, jobject self, jlong ptr, jbyteArray jdata) {
    e2e_ctx *ctx = (e2e_ctx *) (intptr_t) ptr;
    jbyteArray result = NULL;
    if (jdata == NULL) return NULL;
    jsize len = (*env)->GetArrayLength(env, jdata);
    unsigned char *buf = malloc(NONCE_LEN + len + TAG_LEN);
    if (buf == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, jdata, 0, len, (jbyte *) (buf + NONCE_LEN));

    pthread_mutex_lock(&contexts_lock);
    if (ctx && is_live(ctx) && ctx->ready) {
        EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
        int out_len = 0, fin_len = 0;
        RAND_bytes(buf, NONCE_LEN);
        if (c && EVP_EncryptInit_ex(c, EVP_aes_256_gcm(), NULL, ctx->send_key, buf) > 0
                && EVP_EncryptUpdate(c, buf + NONCE_LEN, &out_len, buf + NONCE_LEN, len) > 0
                && EVP_EncryptFinal_ex(c, buf + NONCE_LEN + out_len, &fin_len) > 0
                && EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, TAG_LEN, buf + NONCE_LEN + len) > 0) {
            char *b64 = b64_encode(buf, NONCE_LEN + len + TAG_LEN);
            if (b64) result = to_jbytes(env, (unsigned char *) b64, (int) strlen(b64));
            free(b64);
        }
        EVP_CIPHER_CTX_free(c);
    }
    pthread_mutex_unlock(&contexts_lock);
    free(buf);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_garreno_si_1comfort_backend_NativeSI_00024DeviceE2E_decrypt(JNIEnv *env, jobject self, jlong ptr, jbyteArray jdata) {
    e2e_ctx *ctx = (e2e_ctx *) (intptr_t) ptr;
    jbyteArray result = NULL;
    if (jdata == NULL) return NULL;
    jsize len = (*env)->GetArrayLength(env, jdata);
    char *text = calloc(1, len + 1);
    unsigned char *raw = NULL;
    if (text == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, jdata, 0, len, (jbyte *) text);
    while (len > 0 && (text[len - 1] == '\n' || text[len - 1] == '\r')) text[--len] = 0;
    int raw_len = b64_decode(text, len, &raw);
    free(text);
    if (raw_len < NONCE_LEN + TAG_LEN) { free(raw); return NULL; }

    int msg_len = raw_len - NONCE_LEN - TAG_LEN;
    unsigned char *plain = malloc(msg_len + 1);
    pthread_mutex_lock(&contexts_lock);
    if (plain && ctx && is_live(ctx) && ctx->ready) {
        EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
        int out_len = 0, fin_len = 0;
        if (c && EVP_DecryptInit_ex(c, EVP_aes_256_gcm(), NULL, ctx->recv_key, raw) > 0
                && EVP_DecryptUpdate(c, plain, &out_len, raw + NONCE_LEN, msg_len) > 0
                && EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, TAG_LEN, raw + NONCE_LEN + msg_len) > 0
                && EVP_DecryptFinal_ex(c, plain + out_len, &fin_len) > 0) {
            result = to_jbytes(env, plain, out_len + fin_len);
        }
        EVP_CIPHER_CTX_free(c);
    }
    pthread_mutex_unlock(&contexts_lock);
    free(plain);
    free(raw);
    return result;
}

JNIEXPORT void JNICALL Java_com_garreno_si_1comfort_backend_NativeSI_00024DeviceE2E_release(JNIEnv *env, jobject self, jlong ptr) {
    e2e_ctx *ctx = (e2e_ctx *) (intptr_t) ptr;
    if (ctx == NULL) return;
    pthread_mutex_lock(&contexts_lock);
    if (unlink_ctx(ctx)) free_ctx(ctx);
    pthread_mutex_unlock(&contexts_lock);
}
