/*
 * Stand-in for the Digilent Adept runtime and its USB device behind cbsw.adept.JniAdeptDepp
 * (native classes dmgr, depp and Djtg). No real device can be had here, so this library is one
 * plain device: dmgr enumerates it as "name/serial" and opens it by its serial; depp holds a
 * 256-byte register file and, behind each register address, a 64 KiB port (4-byte headers of
 * count and Wishbone address, 16-bit little-endian, bit 15 of the address a flag); Djtg answers
 * every call on an open handle and loops TDI back to TDO.
 * Built by the Maven build (gcc, JDK include directories, javac -h headers in target/native)
 * into target/lib/libJniAdeptDepp.so.
 */
#include <string.h>
#include "cbsw_adept_JniAdeptDepp_dmgr.h"
#include "cbsw_adept_JniAdeptDepp_depp.h"
#include "cbsw_adept_JniAdeptDepp_Djtg.h"

#define DEVICE_NAME "AdeptStandIn"
#define DEVICE_SERIAL "SN:200000000001"
#define HANDLES 16

enum { ercNoErc = 0, ercConnReject = 3001, ercInvParam = 3004, ercInvHandle = 3311 };

static int lastError;
static int opened[HANDLES];            /* handle h is open when opened[h - 1] */
static unsigned char regs[256];        /* register file for putSet/getSet */
static unsigned char ports[256][65536];/* one Wishbone memory behind each register address */
static int readAt[256];                /* where the next getRepeat reads, -1: FIFO read */
static unsigned char scaLast[256][256][4]; /* last data sent per SCA channel and command code */
static int initialised;

static int fail(int erc) {
    lastError = erc;
    return 0;
}

static int valid(jint hif) {
    if (hif > 0 && hif <= HANDLES && opened[hif - 1]) return 1;
    return fail(ercInvHandle);
}

static int getBit(const jbyte *b, int i) {
    return (b[i >> 3] >> (i & 7)) & 1;
}

static void setBit(jbyte *b, int i, int v) {
    if (v) b[i >> 3] |= (jbyte) (1 << (i & 7));
    else b[i >> 3] &= (jbyte) ~(1 << (i & 7));
}

/* ---- dmgr ---- */

JNIEXPORT jint JNICALL Java_cbsw_adept_JniAdeptDepp_00024dmgr_open(JNIEnv *env, jclass c, jstring s) {
    const char *device = (*env)->GetStringUTFChars(env, s, NULL);
    int ok = strcmp(device, DEVICE_SERIAL) == 0;
    (*env)->ReleaseStringUTFChars(env, s, device);
    if (!initialised) {
        memset(readAt, -1, sizeof readAt);
        initialised = 1;
    }
    if (!ok) return fail(ercConnReject);
    for (int h = 0; h < HANDLES; h++)
        if (!opened[h]) {
            opened[h] = 1;
            return h + 1;
        }
    return fail(ercConnReject);
}

JNIEXPORT jint JNICALL Java_cbsw_adept_JniAdeptDepp_00024dmgr_close(JNIEnv *env, jclass c, jint hif) {
    if (!valid(hif)) return 0;
    opened[hif - 1] = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_cbsw_adept_JniAdeptDepp_00024dmgr_enumerate(JNIEnv *env, jclass c) {
    return 1;
}

JNIEXPORT jstring JNICALL Java_cbsw_adept_JniAdeptDepp_00024dmgr_getEnumeratedDevice(JNIEnv *env, jclass c, jint n) {
    if (n != 0) {
        fail(ercInvParam);
        return NULL;
    }
    return (*env)->NewStringUTF(env, DEVICE_NAME "/" DEVICE_SERIAL);
}

JNIEXPORT jstring JNICALL Java_cbsw_adept_JniAdeptDepp_00024dmgr_getCapabilities(JNIEnv *env, jclass c, jint n) {
    if (n != 0) {
        fail(ercInvParam);
        return NULL;
    }
    return (*env)->NewStringUTF(env, "0,2"); /* capability indices: 0 JTAG, 2 EPP */
}

JNIEXPORT jint JNICALL Java_cbsw_adept_JniAdeptDepp_00024dmgr_getLastError(JNIEnv *env, jclass c) {
    return lastError;
}

JNIEXPORT jstring JNICALL Java_cbsw_adept_JniAdeptDepp_00024dmgr_getLastErrorName(JNIEnv *env, jclass c, jint erc) {
    const char *name = erc == ercNoErc ? "ercNoErc" : erc == ercConnReject ? "ercConnReject"
        : erc == ercInvParam ? "ercInvParam" : erc == ercInvHandle ? "ercInvHandle" : "ercUnknown";
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jstring JNICALL Java_cbsw_adept_JniAdeptDepp_00024dmgr_getLastErrorDescription(JNIEnv *env, jclass c, jint erc) {
    const char *text = erc == ercNoErc ? "No error"
        : erc == ercConnReject ? "Connection rejected: no enumerated device has this serial"
        : erc == ercInvParam ? "Invalid parameter: index or length out of range"
        : erc == ercInvHandle ? "Invalid interface handle: device not open" : "Unknown error";
    return (*env)->NewStringUTF(env, text);
}

/* ---- depp ---- */

JNIEXPORT jint JNICALL Java_cbsw_adept_JniAdeptDepp_00024depp_enable(JNIEnv *env, jclass c, jint hif) {
    return valid(hif);
}

JNIEXPORT jint JNICALL Java_cbsw_adept_JniAdeptDepp_00024depp_disable(JNIEnv *env, jclass c, jint hif) {
    return valid(hif);
}

JNIEXPORT jint JNICALL Java_cbsw_adept_JniAdeptDepp_00024depp_getSet(JNIEnv *env, jclass c, jint hif, jbyteArray addresses, jbyteArray data) {
    if (!valid(hif)) return 0;
    jsize n = (*env)->GetArrayLength(env, addresses);
    if ((*env)->GetArrayLength(env, data) < n) return fail(ercInvParam);
    jbyte a[256];
    for (jsize i = 0; i < n; i += 256) {
        jsize k = n - i < 256 ? n - i : 256;
        (*env)->GetByteArrayRegion(env, addresses, i, k, a);
        for (jsize j = 0; j < k; j++) a[j] = (jbyte) regs[(unsigned char) a[j]];
        (*env)->SetByteArrayRegion(env, data, i, k, a);
    }
    return 1;
}

JNIEXPORT jint JNICALL Java_cbsw_adept_JniAdeptDepp_00024depp_putSet(JNIEnv *env, jclass c, jint hif, jbyteArray buffer) {
    if (!valid(hif)) return 0;
    jsize n = (*env)->GetArrayLength(env, buffer);
    jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
    for (jsize i = 0; i + 1 < n; i += 2) regs[(unsigned char) b[i]] = (unsigned char) b[i + 1];
    (*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
    return 1;
}

JNIEXPORT jint JNICALL Java_cbsw_adept_JniAdeptDepp_00024depp_getRepeat(JNIEnv *env, jclass c, jint hif, jbyte address, jbyteArray buffer) {
    if (!valid(hif)) return 0;
    unsigned char port = (unsigned char) address;
    jsize n = (*env)->GetArrayLength(env, buffer);
    jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
    if (readAt[port] < 0) {
        /* FIFO read: no event data here, so the empty-buffer frame (byte 5 = 0xEF) */
        memset(b, 0, n);
        if (n > 5) b[5] = (jbyte) 0xEF;
    } else {
        for (jsize i = 0; i < n; i++) b[i] = (jbyte) ports[port][(readAt[port] + i) & 0xFFFF];
        readAt[port] = -1;
    }
    (*env)->ReleaseByteArrayElements(env, buffer, b, 0);
    return 1;
}

/*
 * A GBT-SCA frame (16k+1 bytes, 16-byte slots "len<<3, address, control, id, channel, length,
 * code, data...") is answered in place: bytes 0-3 as sent, error flags 0, channel, then for an odd
 * (read) code the four data bytes last sent on that channel with code - 1 (its write), else zeros.
 */
static void answerSca(unsigned char *p, int slots) {
    for (int k = 0; k < slots; k++, p += 16) {
        if (p[0] == 0) continue; /* empty slot */
        unsigned char channel = p[4], code = p[6];
        memcpy(scaLast[channel][code], p + 7, 4);
        p[4] = 0;
        p[5] = channel;
        if (code & 1) memcpy(p + 6, scaLast[channel][code - 1], 4);
        else memset(p + 6, 0, 4);
        memset(p + 10, 0, 6);
    }
}

JNIEXPORT jint JNICALL Java_cbsw_adept_JniAdeptDepp_00024depp_putRepeat(JNIEnv *env, jclass c, jint hif, jbyte address, jbyteArray buffer) {
    if (!valid(hif)) return 0;
    unsigned char port = (unsigned char) address;
    jsize n = (*env)->GetArrayLength(env, buffer);
    if (n < 4) return 1;
    jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
    int wb = ((unsigned char) b[2] | (unsigned char) b[3] << 8);
    int at = wb & 0x7FFF;
    if (n == 4) {
        readAt[port] = at;
    } else {
        unsigned char *mem = ports[port];
        for (jsize i = 4; i < n; i++) mem[(at + i - 4) & 0xFFFF] = (unsigned char) b[i];
        if ((wb & 0x8000) && (n - 4) % 16 == 1 && at + n - 4 <= 0x10000)
            answerSca(mem + at, (n - 4) / 16);
    }
    (*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
    return 1;
}

JNIEXPORT jint JNICALL Java_cbsw_adept_JniAdeptDepp_00024depp_setTimeout(JNIEnv *env, jclass c, jint hif, jlong value) {
    return valid(hif);
}

/* ---- Djtg: loopback, TDO = TDI ---- */

JNIEXPORT jboolean JNICALL Java_cbsw_adept_JniAdeptDepp_00024Djtg_enable(JNIEnv *env, jclass c, jint hif) {
    return valid(hif);
}

JNIEXPORT jboolean JNICALL Java_cbsw_adept_JniAdeptDepp_00024Djtg_disable(JNIEnv *env, jclass c, jint hif) {
    return valid(hif);
}

JNIEXPORT jstring JNICALL Java_cbsw_adept_JniAdeptDepp_00024Djtg_getProperties(JNIEnv *env, jclass c, jint hif, jint selector) {
    if (!valid(hif)) return NULL;
    return (*env)->NewStringUTF(env, "0x00000000"); /* no optional JTAG port properties */
}

/*
 * Shift bits steps. in holds 1 bit per step (stride 1) or TDI,TMS pairs (stride 2, TDI in the
 * lower bit); with in NULL every TDI is tdi. TDO, when asked for, returns each TDI.
 */
static jboolean shift(JNIEnv *env, jint hif, jint bits, jbyteArray in, int stride, jbyteArray tdo, int tdi) {
    if (!valid(hif)) return JNI_FALSE;
    if (bits < 0 || (in && (jlong) bits * stride > 8L * (*env)->GetArrayLength(env, in))
            || (tdo && bits > 8L * (*env)->GetArrayLength(env, tdo)))
        return (jboolean) fail(ercInvParam);
    if (tdo == NULL) return JNI_TRUE;
    jbyte *s = in ? (*env)->GetByteArrayElements(env, in, NULL) : NULL;
    jbyte *r = (*env)->GetByteArrayElements(env, tdo, NULL);
    for (jint i = 0; i < bits; i++) setBit(r, i, s ? getBit(s, i * stride) : tdi);
    if (s) (*env)->ReleaseByteArrayElements(env, in, s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, tdo, r, 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_cbsw_adept_JniAdeptDepp_00024Djtg_putTmsTdi__II_3B_3B(JNIEnv *env, jclass c, jint hif, jint bits, jbyteArray tmsTdi, jbyteArray tdo) {
    return shift(env, hif, bits, tmsTdi, 2, tdo, 0);
}

JNIEXPORT jboolean JNICALL Java_cbsw_adept_JniAdeptDepp_00024Djtg_putTmsTdi__II_3B(JNIEnv *env, jclass c, jint hif, jint bits, jbyteArray tmsTdi) {
    return shift(env, hif, bits, tmsTdi, 2, NULL, 0);
}

JNIEXPORT jboolean JNICALL Java_cbsw_adept_JniAdeptDepp_00024Djtg_putTms__II_3B_3BZ(JNIEnv *env, jclass c, jint hif, jint bits, jbyteArray tms, jbyteArray tdo, jboolean tdi) {
    if (bits > 8L * (*env)->GetArrayLength(env, tms)) return (jboolean) fail(ercInvParam);
    return shift(env, hif, bits, NULL, 1, tdo, tdi);
}

JNIEXPORT jboolean JNICALL Java_cbsw_adept_JniAdeptDepp_00024Djtg_putTms__II_3BZ(JNIEnv *env, jclass c, jint hif, jint bits, jbyteArray tms, jboolean tdi) {
    return shift(env, hif, bits, tms, 1, NULL, tdi);
}

JNIEXPORT jboolean JNICALL Java_cbsw_adept_JniAdeptDepp_00024Djtg_putTdi__II_3B_3BZ(JNIEnv *env, jclass c, jint hif, jint bits, jbyteArray tdi, jbyteArray tdo, jboolean tms) {
    return shift(env, hif, bits, tdi, 1, tdo, 0);
}

JNIEXPORT jboolean JNICALL Java_cbsw_adept_JniAdeptDepp_00024Djtg_putTdi__II_3BZ(JNIEnv *env, jclass c, jint hif, jint bits, jbyteArray tdi, jboolean tms) {
    return shift(env, hif, bits, tdi, 1, NULL, 0);
}

JNIEXPORT jboolean JNICALL Java_cbsw_adept_JniAdeptDepp_00024Djtg_clock(JNIEnv *env, jclass c, jint hif, jboolean tms, jboolean tdi, jint cycles) {
    if (!valid(hif)) return JNI_FALSE;
    return cycles >= 0 ? JNI_TRUE : (jboolean) fail(ercInvParam);
}
