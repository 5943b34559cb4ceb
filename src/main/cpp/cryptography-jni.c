/*
 * cryptography-jni: natives of co.melvetro.ot.core.clsCryptography, in plain C.
 *
 * Scheme: ChaCha20 (RFC 8439) for secrecy, HMAC-SHA256 (FIPS 180-4, RFC 2104) over the
 * ciphertext for integrity (encrypt-then-MAC). A token is the standard Base64 (RFC 4648, padded)
 * of
 *     version 0x01 | nonce (12 random bytes) | ChaCha20(UTF-8 data) | HMAC tag (first 16 bytes)
 * and the tag covers version, nonce and ciphertext. The random nonce makes every token
 * different, so a server answering with its own token for the same identifier never echoes the
 * request token, and both decrypt to the identifier.
 *
 * Keys are strings: their UTF-8 bytes are hashed with SHA-256 and the cipher and MAC keys are
 * HMAC(hash, "enc") and HMAC(hash, "mac"). The empty key stands for the library's default key
 * (SHA-256 of DEFAULT_KEY_LABEL), used for data stored on the device and for the key the API
 * server hands out (val1). Keys made by generateKey are random letters and digits.
 *
 * checkValidity(token, key) is true when the token carries a correct tag for the key, e.g. the
 * server's val2 made with encrypt(anything, key).
 *
 * Failures (bad token, wrong key, no randomness) throw, and the Java side turns them into its
 * FAILED TO ENCRYPT / FAILED TO DECRYPT markers.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define DEFAULT_KEY_LABEL "co.melvetro.ot.core.clsCryptography default key v1"
#define VERSION 0x01
#define NONCE_LEN 12
#define TAG_LEN 16
#define OVERHEAD (1 + NONCE_LEN + TAG_LEN)

/* ===== SHA-256 ===== */

typedef struct {
    uint32_t h[8];
    uint8_t buf[64];
    uint64_t len;
    size_t fill;
} sha256_ctx;

static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROR32(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256_ctx *c, const uint8_t *p)
{
    uint32_t w[64], a, b, d, e, f, g, h, cc, t1, t2;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t) p[4 * i] << 24 | (uint32_t) p[4 * i + 1] << 16 | (uint32_t) p[4 * i + 2] << 8 | p[4 * i + 3];
    for (i = 16; i < 64; i++)
        w[i] = w[i - 16] + (ROR32(w[i - 15], 7) ^ ROR32(w[i - 15], 18) ^ (w[i - 15] >> 3))
               + w[i - 7] + (ROR32(w[i - 2], 17) ^ ROR32(w[i - 2], 19) ^ (w[i - 2] >> 10));
    a = c->h[0]; b = c->h[1]; cc = c->h[2]; d = c->h[3];
    e = c->h[4]; f = c->h[5]; g = c->h[6]; h = c->h[7];
    for (i = 0; i < 64; i++) {
        t1 = h + (ROR32(e, 6) ^ ROR32(e, 11) ^ ROR32(e, 25)) + ((e & f) ^ (~e & g)) + K256[i] + w[i];
        t2 = (ROR32(a, 2) ^ ROR32(a, 13) ^ ROR32(a, 22)) + ((a & b) ^ (a & cc) ^ (b & cc));
        h = g; g = f; f = e; e = d + t1;
        d = cc; cc = b; b = a; a = t1 + t2;
    }
    c->h[0] += a; c->h[1] += b; c->h[2] += cc; c->h[3] += d;
    c->h[4] += e; c->h[5] += f; c->h[6] += g; c->h[7] += h;
}

static void sha256_init(sha256_ctx *c)
{
    static const uint32_t iv[8] = { 0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a,
                                    0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19 };
    memcpy(c->h, iv, sizeof iv);
    c->len = 0;
    c->fill = 0;
}

static void sha256_update(sha256_ctx *c, const uint8_t *p, size_t n)
{
    c->len += n;
    while (n > 0) {
        size_t k = 64 - c->fill < n ? 64 - c->fill : n;
        memcpy(c->buf + c->fill, p, k);
        c->fill += k; p += k; n -= k;
        if (c->fill == 64) {
            sha256_block(c, c->buf);
            c->fill = 0;
        }
    }
}

static void sha256_final(sha256_ctx *c, uint8_t out[32])
{
    uint64_t bits = c->len * 8;
    uint8_t pad = 0x80, len[8];
    int i;
    sha256_update(c, &pad, 1);
    pad = 0;
    while (c->fill != 56)
        sha256_update(c, &pad, 1);
    for (i = 0; i < 8; i++)
        len[i] = (uint8_t) (bits >> (56 - 8 * i));
    sha256_update(c, len, 8);
    for (i = 0; i < 32; i++)
        out[i] = (uint8_t) (c->h[i / 4] >> (24 - 8 * (i % 4)));
}

static void sha256(const uint8_t *p, size_t n, uint8_t out[32])
{
    sha256_ctx c;
    sha256_init(&c);
    sha256_update(&c, p, n);
    sha256_final(&c, out);
}

/* HMAC-SHA256 of (m1 | m2) with a 32-byte key. */
static void hmac_sha256(const uint8_t key[32], const uint8_t *m1, size_t n1,
                        const uint8_t *m2, size_t n2, uint8_t out[32])
{
    uint8_t pad[64], inner[32];
    sha256_ctx c;
    int i;
    for (i = 0; i < 64; i++)
        pad[i] = (uint8_t) ((i < 32 ? key[i] : 0) ^ 0x36);
    sha256_init(&c);
    sha256_update(&c, pad, 64);
    sha256_update(&c, m1, n1);
    sha256_update(&c, m2, n2);
    sha256_final(&c, inner);
    for (i = 0; i < 64; i++)
        pad[i] ^= 0x36 ^ 0x5c;
    sha256_init(&c);
    sha256_update(&c, pad, 64);
    sha256_update(&c, inner, 32);
    sha256_final(&c, out);
}

/* ===== ChaCha20 ===== */

#define ROL32(x, n) (((x) << (n)) | ((x) >> (32 - (n))))
#define QR(a, b, c, d) \
    a += b; d ^= a; d = ROL32(d, 16); c += d; b ^= c; b = ROL32(b, 12); \
    a += b; d ^= a; d = ROL32(d, 8);  c += d; b ^= c; b = ROL32(b, 7)

static uint32_t le32(const uint8_t *p)
{
    return (uint32_t) p[0] | (uint32_t) p[1] << 8 | (uint32_t) p[2] << 16 | (uint32_t) p[3] << 24;
}

/* XORs n bytes of data with the ChaCha20 key stream (block counter from 1, as in RFC 8439). */
static void chacha20_xor(const uint8_t key[32], const uint8_t nonce[NONCE_LEN], uint8_t *data, size_t n)
{
    uint32_t s[16], x[16];
    uint8_t ks[64];
    size_t off, k;
    int i;
    s[0] = 0x61707865; s[1] = 0x3320646e; s[2] = 0x79622d32; s[3] = 0x6b206574;
    for (i = 0; i < 8; i++)
        s[4 + i] = le32(key + 4 * i);
    s[12] = 1;
    for (i = 0; i < 3; i++)
        s[13 + i] = le32(nonce + 4 * i);
    for (off = 0; off < n; off += 64) {
        memcpy(x, s, sizeof x);
        for (i = 0; i < 10; i++) {
            QR(x[0], x[4], x[8], x[12]); QR(x[1], x[5], x[9], x[13]);
            QR(x[2], x[6], x[10], x[14]); QR(x[3], x[7], x[11], x[15]);
            QR(x[0], x[5], x[10], x[15]); QR(x[1], x[6], x[11], x[12]);
            QR(x[2], x[7], x[8], x[13]); QR(x[3], x[4], x[9], x[14]);
        }
        for (i = 0; i < 16; i++) {
            uint32_t v = x[i] + s[i];
            ks[4 * i] = (uint8_t) v; ks[4 * i + 1] = (uint8_t) (v >> 8);
            ks[4 * i + 2] = (uint8_t) (v >> 16); ks[4 * i + 3] = (uint8_t) (v >> 24);
        }
        for (k = 0; k < 64 && off + k < n; k++)
            data[off + k] ^= ks[k];
        s[12]++;
    }
}

/* ===== Base64 (RFC 4648, standard alphabet) ===== */

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

/* out needs 4 * ((n + 2) / 3) + 1 bytes. */
static void b64_encode(const uint8_t *p, size_t n, char *out)
{
    size_t i;
    for (i = 0; i + 2 < n; i += 3) {
        *out++ = B64[p[i] >> 2];
        *out++ = B64[(p[i] & 3) << 4 | p[i + 1] >> 4];
        *out++ = B64[(p[i + 1] & 15) << 2 | p[i + 2] >> 6];
        *out++ = B64[p[i + 2] & 63];
    }
    if (n - i == 1) {
        *out++ = B64[p[i] >> 2];
        *out++ = B64[(p[i] & 3) << 4];
        *out++ = '=';
        *out++ = '=';
    } else if (n - i == 2) {
        *out++ = B64[p[i] >> 2];
        *out++ = B64[(p[i] & 3) << 4 | p[i + 1] >> 4];
        *out++ = B64[(p[i + 1] & 15) << 2];
        *out++ = '=';
    }
    *out = 0;
}

/* Decodes s (padding optional) into out (at least 3 * n / 4 bytes); -1 on a bad character. */
static long b64_decode(const char *s, size_t n, uint8_t *out)
{
    uint32_t acc = 0;
    long len = 0;
    size_t i;
    int bits = 0;
    while (n > 0 && s[n - 1] == '=')
        n--;
    for (i = 0; i < n; i++) {
        const char *q = s[i] ? strchr(B64, s[i]) : NULL;
        if (q == NULL)
            return -1;
        acc = acc << 6 | (uint32_t) (q - B64);
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[len++] = (uint8_t) (acc >> bits);
        }
    }
    return len;
}

/* ===== Keys, randomness, JNI helpers ===== */

static int random_bytes(uint8_t *p, size_t n)
{
    int fd = open("/dev/urandom", O_RDONLY | O_CLOEXEC);
    if (fd < 0)
        return -1;
    while (n > 0) {
        ssize_t r = read(fd, p, n);
        if (r < 0 && errno == EINTR)
            continue;
        if (r <= 0) {
            close(fd);
            return -1;
        }
        p += r;
        n -= (size_t) r;
    }
    close(fd);
    return 0;
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

/* UTF-8 bytes of a Java string (malloc'd, *n set), or NULL with an exception pending. */
static uint8_t *utf8_bytes(JNIEnv *env, jstring s, size_t *n)
{
    jclass cls;
    jmethodID getBytes;
    jstring charset;
    jbyteArray arr;
    uint8_t *out;
    if (s == NULL) {
        throw_new(env, "java/lang/NullPointerException", "null string");
        return NULL;
    }
    cls = (*env)->GetObjectClass(env, s);
    getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    charset = (*env)->NewStringUTF(env, "UTF-8");
    if (getBytes == NULL || charset == NULL)
        return NULL;
    arr = (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, charset);
    if ((*env)->ExceptionCheck(env) || arr == NULL)
        return NULL;
    *n = (size_t) (*env)->GetArrayLength(env, arr);
    out = malloc(*n + 1);
    if (out == NULL) {
        throw_new(env, "java/lang/OutOfMemoryError", "cryptography-jni");
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, arr, 0, (jsize) *n, (jbyte *) out);
    out[*n] = 0;
    return out;
}

/* Java string of n UTF-8 bytes. */
static jstring new_utf8_string(JNIEnv *env, const uint8_t *p, size_t n)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor;
    jbyteArray arr;
    jstring charset;
    if (cls == NULL || (ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V")) == NULL)
        return NULL;
    arr = (*env)->NewByteArray(env, (jsize) n);
    charset = (*env)->NewStringUTF(env, "UTF-8");
    if (arr == NULL || charset == NULL)
        return NULL;
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) n, (const jbyte *) p);
    return (jstring) (*env)->NewObject(env, cls, ctor, arr, charset);
}

/* Cipher and MAC keys of a key string; -1 with an exception pending. */
static int derive_keys(JNIEnv *env, jstring key, uint8_t enc[32], uint8_t mac[32])
{
    uint8_t base[32];
    size_t n;
    uint8_t *k = utf8_bytes(env, key, &n);
    if (k == NULL)
        return -1;
    if (n == 0)
        sha256((const uint8_t *) DEFAULT_KEY_LABEL, strlen(DEFAULT_KEY_LABEL), base);
    else
        sha256(k, n, base);
    free(k);
    hmac_sha256(base, (const uint8_t *) "enc", 3, NULL, 0, enc);
    hmac_sha256(base, (const uint8_t *) "mac", 3, NULL, 0, mac);
    return 0;
}

static int tag_matches(const uint8_t mac_key[32], const uint8_t *msg, size_t n)
{
    uint8_t tag[32], diff = 0;
    int i;
    hmac_sha256(mac_key, msg, n - TAG_LEN, NULL, 0, tag);
    for (i = 0; i < TAG_LEN; i++)
        diff |= tag[i] ^ msg[n - TAG_LEN + i];
    return diff == 0;
}

/*
 * Decodes a token and checks its tag. Returns the raw message (malloc'd, *n set) or NULL; with
 * throw_errors, an exception is pending when NULL is returned.
 */
static uint8_t *open_token(JNIEnv *env, jstring token, const uint8_t mac_key[32], size_t *n, int throw_errors)
{
    size_t len;
    long m;
    uint8_t *msg;
    uint8_t *s = utf8_bytes(env, token, &len);
    if (s == NULL)
        return NULL;
    msg = malloc(len / 4 * 3 + 3);
    if (msg == NULL) {
        free(s);
        throw_new(env, "java/lang/OutOfMemoryError", "cryptography-jni");
        return NULL;
    }
    m = b64_decode((const char *) s, len, msg);
    free(s);
    if (m < OVERHEAD || msg[0] != VERSION || !tag_matches(mac_key, msg, (size_t) m)) {
        free(msg);
        if (throw_errors)
            throw_new(env, "java/lang/IllegalArgumentException", "invalid token or wrong key");
        return NULL;
    }
    *n = (size_t) m;
    return msg;
}

/* ===== Natives ===== */

JNIEXPORT jstring JNICALL
Java_co_melvetro_ot_core_clsCryptography_encryptNative(JNIEnv *env, jclass cls, jstring szData, jstring szKey)
{
    uint8_t enc[32], mac[32], tag[32], *data, *msg;
    char *out;
    size_t n, total;
    jstring result = NULL;
    if (derive_keys(env, szKey, enc, mac) < 0 || (data = utf8_bytes(env, szData, &n)) == NULL)
        return NULL;
    total = n + OVERHEAD;
    msg = malloc(total);
    out = malloc(4 * ((total + 2) / 3) + 1);
    if (msg == NULL || out == NULL) {
        throw_new(env, "java/lang/OutOfMemoryError", "cryptography-jni");
    } else if (random_bytes(msg + 1, NONCE_LEN) < 0) {
        throw_new(env, "java/lang/IllegalStateException", "no random bytes");
    } else {
        msg[0] = VERSION;
        memcpy(msg + 1 + NONCE_LEN, data, n);
        chacha20_xor(enc, msg + 1, msg + 1 + NONCE_LEN, n);
        hmac_sha256(mac, msg, 1 + NONCE_LEN + n, NULL, 0, tag);
        memcpy(msg + 1 + NONCE_LEN + n, tag, TAG_LEN);
        b64_encode(msg, total, out);
        result = (*env)->NewStringUTF(env, out);
    }
    free(data);
    free(msg);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL
Java_co_melvetro_ot_core_clsCryptography_decryptNative(JNIEnv *env, jclass cls, jstring szEncryptedData, jstring szKey)
{
    uint8_t enc[32], mac[32], *msg;
    size_t n;
    jstring result;
    if (derive_keys(env, szKey, enc, mac) < 0
        || (msg = open_token(env, szEncryptedData, mac, &n, 1)) == NULL)
        return NULL;
    n -= OVERHEAD;
    chacha20_xor(enc, msg + 1, msg + 1 + NONCE_LEN, n);
    result = new_utf8_string(env, msg + 1 + NONCE_LEN, n);
    free(msg);
    return result;
}

JNIEXPORT jstring JNICALL
Java_co_melvetro_ot_core_clsCryptography_generateKeyNative(JNIEnv *env, jclass cls, jint nLength)
{
    static const char alphabet[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    uint8_t r[64];
    char *out;
    jint i = 0;
    size_t k = sizeof r;
    jstring result = NULL;
    if (nLength < 0) {
        throw_new(env, "java/lang/IllegalArgumentException", "negative key length");
        return NULL;
    }
    out = malloc((size_t) nLength + 1);
    if (out == NULL) {
        throw_new(env, "java/lang/OutOfMemoryError", "cryptography-jni");
        return NULL;
    }
    while (i < nLength) {
        if (k == sizeof r) {
            if (random_bytes(r, sizeof r) < 0)
                break;
            k = 0;
        }
        /* 248 = 4 * 62: bytes above it are dropped so every character is equally likely */
        if (r[k] < 248)
            out[i++] = alphabet[r[k] % 62];
        k++;
    }
    if (i < nLength) {
        throw_new(env, "java/lang/IllegalStateException", "no random bytes");
    } else {
        out[i] = 0;
        result = (*env)->NewStringUTF(env, out);
    }
    free(out);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_co_melvetro_ot_core_clsCryptography_checkValidityNative(JNIEnv *env, jclass cls, jstring szEncryptedData, jstring szKey)
{
    uint8_t enc[32], mac[32], *msg;
    size_t n;
    if (szEncryptedData == NULL || szKey == NULL || derive_keys(env, szKey, enc, mac) < 0)
        return JNI_FALSE;
    msg = open_token(env, szEncryptedData, mac, &n, 0);
    if (msg == NULL) {
        (*env)->ExceptionClear(env);   /* an invalid token is an answer, not an error */
        return JNI_FALSE;
    }
    free(msg);
    return JNI_TRUE;
}
