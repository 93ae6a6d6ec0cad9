/*
 * STAND-IN for the closed face engine, library ssid_liveness_jni. It is not the real engine and
 * holds none of its models: it answers the engine natives of com.telriren.sdk.liveness.LD and
 * LivenessNativeBridge, and calls LD's private callbacks back on the calling thread, computing
 * everything from what it is given.
 *
 * - nc: the licence check. No licence is accepted: an empty one is LICENSE_NOT_FOUND (1000), any
 *   other LOAD_LICENSE_FAILED (6005). LD's handle (hd) is never set here, and without a valid
 *   handle the other natives do no work.
 * - nt: the "face" is the bounding box of the luma pixels brighter than FACE_LUMA; it comes back as
 *   one Location (in upright frame coordinates), with nofc (face count) and nofs (quality status).
 * - the session (after ncls(true)): each motion of LD's session config is reported (noms) and
 *   taken as done after STAGE_FRAMES detecting frames; then each colour (nobc; its frames count
 *   once LD has called nstc); then notifyResult(OK) and the session's data to noor(2, ...).
 * - ngc: the config request (public key and device info) to noor(1, ...). noc: the backend's
 *   answer, in the config phase the session config, in the fraud phase the verdict (README.md).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FACE_LUMA 128
#define DARK_LUMA 90
#define GLARE_LUMA 235
#define STAGE_FRAMES 3
#define MAX_STAGES 16

enum { PHASE_IDLE, PHASE_CONFIG, PHASE_SESSION, PHASE_FRAUD };
enum { ST_DETECTING = 0, ST_NOT_FOUND = 1, ST_BACKWARD = 7, ST_FORWARD = 8, ST_UP = 9, ST_DOWN = 10,
       ST_LEFT = 11, ST_RIGHT = 12, ST_DARK = 14, ST_GLARE = 15 };
enum { GRAY8, YUV420P, NV12, NV21, BGRA8888, BGR888 };

static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

static struct {
    int phase;
    int liveness;
    int area[4], has_area;
    int motions[MAX_STAGES], n_motions;
    int colors[MAX_STAGES], n_colors;
    char business_id[128];
    int stage;             /* motions first, then colours */
    int stage_frames[2 * MAX_STAGES];
    int color_ready;       /* nstc seen for the current colour */
    int color_asked;       /* nobc called for the current colour */
    int shown_color;       /* last nswc */
    int frames;
    char device[1024];
    char log_path[512];
    int starts, releases;
} E;

static int handle_valid(JNIEnv *env, jobject ld) {
    jclass cls = (*env)->GetObjectClass(env, ld);
    jlong hd = (*env)->GetLongField(env, ld, (*env)->GetFieldID(env, cls, "hd", "J"));
    return hd != -1 && hd != 0;
}

static void call_int(JNIEnv *env, jobject ld, const char *name, int value) {
    jclass cls = (*env)->GetObjectClass(env, ld);
    (*env)->CallVoidMethod(env, ld, (*env)->GetMethodID(env, cls, name, "(I)V"), value);
}

static void call_bytes(JNIEnv *env, jobject ld, int cmd, const char *text) {
    jclass cls = (*env)->GetObjectClass(env, ld);
    jsize n = (jsize) strlen(text);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) text);
    (*env)->CallVoidMethod(env, ld, (*env)->GetMethodID(env, cls, "noor", "(I[B)V"), cmd, bytes);
}

static void reset_session(void) {
    E.liveness = 0;
    E.stage = 0;
    E.color_ready = 0;
    E.color_asked = 0;
    E.frames = 0;
    memset(E.stage_frames, 0, sizeof(E.stage_frames));
}

static int read_ints(JNIEnv *env, jintArray array, int *out) {
    if (array == NULL) return 0;
    jsize n = (*env)->GetArrayLength(env, array);
    if (n > MAX_STAGES) n = MAX_STAGES;
    (*env)->GetIntArrayRegion(env, array, 0, n, out);
    return n;
}

/* Reads the session that LD holds (LD.getConfig()) when liveness is switched on. */
static void read_session(JNIEnv *env, jobject ld) {
    jclass cls = (*env)->GetObjectClass(env, ld);
    jobject config = (*env)->CallObjectMethod(env, ld,
        (*env)->GetMethodID(env, cls, "getConfig", "()Lcom/telriren/sdk/liveness/LD$SessionConfig;"));
    jclass ccls = (*env)->GetObjectClass(env, config);
    E.n_motions = read_ints(env, (*env)->CallObjectMethod(env, config,
        (*env)->GetMethodID(env, ccls, "getMotions", "()[I")), E.motions);
    E.n_colors = read_ints(env, (*env)->CallObjectMethod(env, config,
        (*env)->GetMethodID(env, ccls, "getColors", "()[I")), E.colors);
    jstring id = (*env)->CallObjectMethod(env, config,
        (*env)->GetMethodID(env, ccls, "getBusinessId", "()Ljava/lang/String;"));
    const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
    snprintf(E.business_id, sizeof(E.business_id), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, id, chars);
}

/* The session passed: OK to LD, then the session's data for the fraud upload (command 2). */
static void finish_session(JNIEnv *env, jobject ld) {
    jclass rcls = (*env)->FindClass(env, "com/telriren/sdk/liveness/model/STResult");
    jobject result = (*env)->NewObject(env, rcls,
        (*env)->GetMethodID(env, rcls, "<init>", "(ILjava/lang/String;Ljava/lang/String;)V"),
        0, (*env)->NewStringUTF(env, "ok"), (*env)->NewStringUTF(env, E.business_id));
    E.liveness = 0;
    E.phase = PHASE_FRAUD;
    jclass cls = (*env)->GetObjectClass(env, ld);
    (*env)->CallVoidMethod(env, ld, (*env)->GetMethodID(env, cls, "notifyResult",
        "(Lcom/telriren/sdk/liveness/model/STResult;)V"), result);

    char data[1024];
    int n = snprintf(data, sizeof(data), "businessId=%s\nframes=%d\nstageFrames=", E.business_id, E.frames);
    for (int i = 0; i < E.n_motions + E.n_colors && n < (int) sizeof(data) - 16; i++) {
        n += snprintf(data + n, sizeof(data) - n, i ? ",%d" : "%d", E.stage_frames[i]);
    }
    snprintf(data + n, sizeof(data) - n, "\n");
    if (E.log_path[0]) {
        FILE *log = fopen(E.log_path, "a");
        if (log) { fputs(data, log); fclose(log); }
    }
    call_bytes(env, ld, 2, data);
}

/* One detecting frame moves the session on. */
static void advance(JNIEnv *env, jobject ld) {
    int total = E.n_motions + E.n_colors;
    if (E.stage >= total) {
        finish_session(env, ld);
        return;
    }
    if (E.stage < E.n_motions) {
        if (E.stage_frames[E.stage] == 0) call_int(env, ld, "noms", E.motions[E.stage]);
    } else if (!E.color_ready) {
        /* The colour's frames count once the screen shows it (LD calls nstc). */
        if (!E.color_asked) {
            E.color_asked = 1;
            jclass cls = (*env)->GetObjectClass(env, ld);
            (*env)->CallVoidMethod(env, ld, (*env)->GetMethodID(env, cls, "nobc", "()V"));
        }
        return;
    }
    if (++E.stage_frames[E.stage] >= STAGE_FRAMES) {
        E.stage++;
        E.color_ready = 0;
        E.color_asked = 0;
        if (E.stage >= total) finish_session(env, ld);
    }
}

/* Turns a point of a w x h frame taken at the given orientation into upright coordinates. */
static void upright(int orientation, int w, int h, int x, int y, int *ux, int *uy) {
    switch (orientation) {
        case 1: *ux = h - 1 - y; *uy = x; break;          /* LEFT: turned a quarter */
        case 2: *ux = w - 1 - x; *uy = h - 1 - y; break;  /* DOWN */
        case 3: *ux = y; *uy = w - 1 - x; break;          /* RIGHT */
        default: *ux = x; *uy = y;
    }
}

JNIEXPORT jint JNICALL Java_com_telriren_sdk_liveness_LD_nc(JNIEnv *env, jobject ld, jobject context,
                                                            jobject config, jobject device) {
    pthread_mutex_lock(&lock);
    jstring info = (*env)->CallObjectMethod(env, device,
        (*env)->GetMethodID(env, (*env)->GetObjectClass(env, device), "toString", "()Ljava/lang/String;"));
    const char *chars = (*env)->GetStringUTFChars(env, info, NULL);
    snprintf(E.device, sizeof(E.device), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, info, chars);
    jstring licence = (*env)->CallObjectMethod(env, config,
        (*env)->GetMethodID(env, (*env)->GetObjectClass(env, config), "getLicenseContent", "()Ljava/lang/String;"));
    jint empty = licence == NULL || (*env)->GetStringLength(env, licence) == 0;
    pthread_mutex_unlock(&lock);
    return empty ? 1000 : 6005;
}

JNIEXPORT jobjectArray JNICALL Java_com_telriren_sdk_liveness_LD_nt(JNIEnv *env, jobject ld, jbyteArray data,
        jint format, jint width, jint height, jint orientation) {
    if (!handle_valid(env, ld) || width <= 0 || height <= 0) return NULL;
    int bpp = format == BGRA8888 ? 4 : format == BGR888 ? 3 : 1;
    long pixels = (long) width * height;
    if ((*env)->GetArrayLength(env, data) < pixels * bpp) return NULL;

    pthread_mutex_lock(&lock);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    const unsigned char *p = (const unsigned char *) bytes;
    int left = width, top = height, right = -1, bottom = -1;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            const unsigned char *px = p + ((long) y * width + x) * bpp;
            int luma = bpp == 1 ? px[0] : (29 * px[0] + 150 * px[1] + 77 * px[2]) >> 8;
            if (luma > FACE_LUMA) {
                if (x < left) left = x;
                if (x > right) right = x;
                if (y < top) top = y;
                if (y > bottom) bottom = y;
            }
        }
    }
    long sum = 0;
    for (int y = top; y <= bottom; y++) {
        for (int x = left; x <= right; x++) {
            const unsigned char *px = p + ((long) y * width + x) * bpp;
            sum += bpp == 1 ? px[0] : (29 * px[0] + 150 * px[1] + 77 * px[2]) >> 8;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);

    jobjectArray out = NULL;
    if (right < 0) {
        call_int(env, ld, "nofc", 0);
        call_int(env, ld, "nofs", ST_NOT_FOUND);
    } else {
        int x0, y0, x1, y1;
        upright(orientation, width, height, left, top, &x0, &y0);
        upright(orientation, width, height, right, bottom, &x1, &y1);
        int box[4] = { x0 < x1 ? x0 : x1, y0 < y1 ? y0 : y1, (x0 < x1 ? x1 : x0) + 1, (y0 < y1 ? y1 : y0) + 1 };
        int uw = orientation % 2 ? height : width, uh = orientation % 2 ? width : height;
        int area[4] = { 0, 0, uw, uh };
        if (E.has_area) memcpy(area, E.area, sizeof(area));
        long box_size = (long) (box[2] - box[0]) * (box[3] - box[1]);
        long area_size = (long) (area[2] - area[0]) * (area[3] - area[1]);
        int cx = (box[0] + box[2]) / 2, cy = (box[1] + box[3]) / 2;
        long mean = sum / box_size;
        int status = ST_DETECTING;
        if (cy < area[1]) status = ST_UP;
        else if (cy > area[3]) status = ST_DOWN;
        else if (cx < area[0]) status = ST_LEFT;
        else if (cx > area[2]) status = ST_RIGHT;
        else if (box_size * 10 < area_size) status = ST_BACKWARD;
        else if (box_size * 10 > area_size * 9) status = ST_FORWARD;
        else if (mean < DARK_LUMA) status = ST_DARK;
        else if (mean > GLARE_LUMA) status = ST_GLARE;

        jclass lcls = (*env)->FindClass(env, "com/telriren/sdk/liveness/model/Location");
        jobject location = (*env)->NewObject(env, lcls, (*env)->GetMethodID(env, lcls, "<init>", "(IIII)V"),
                                             box[0], box[1], box[2], box[3]);
        out = (*env)->NewObjectArray(env, 1, lcls, location);
        call_int(env, ld, "nofc", 1);
        call_int(env, ld, "nofs", status);
        if (E.liveness) {
            E.frames++;
            if (status == ST_DETECTING) advance(env, ld);
        }
    }
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT void JNICALL Java_com_telriren_sdk_liveness_LD_ncls(JNIEnv *env, jobject ld, jboolean on) {
    if (!handle_valid(env, ld)) return;
    pthread_mutex_lock(&lock);
    reset_session();
    if (on) {
        read_session(env, ld);
        E.liveness = 1;
        E.phase = PHASE_SESSION;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_telriren_sdk_liveness_LD_nr(JNIEnv *env, jobject ld) {
    pthread_mutex_lock(&lock);
    reset_session();
    E.phase = PHASE_IDLE;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_telriren_sdk_liveness_LD_nd(JNIEnv *env, jobject ld) {
    pthread_mutex_lock(&lock);
    reset_session();
    E.phase = PHASE_IDLE;
    E.has_area = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_telriren_sdk_liveness_LD_nsar(JNIEnv *env, jobject ld, jint l, jint t, jint r, jint b) {
    pthread_mutex_lock(&lock);
    E.area[0] = l; E.area[1] = t; E.area[2] = r; E.area[3] = b;
    E.has_area = r > l && b > t;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_telriren_sdk_liveness_LD_nslo(JNIEnv *env, jobject ld, jstring path) {
    pthread_mutex_lock(&lock);
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(E.log_path, sizeof(E.log_path), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    pthread_mutex_unlock(&lock);
}

/* Value of "key=" in a text of key=value lines, copied into out. */
static int field(const char *text, const char *key, char *out, size_t size) {
    size_t k = strlen(key);
    for (const char *line = text; line && *line; line = strchr(line, '\n') ? strchr(line, '\n') + 1 : NULL) {
        if (strncmp(line, key, k) == 0 && line[k] == '=') {
            const char *v = line + k + 1;
            size_t n = strcspn(v, "\r\n");
            if (n >= size) n = size - 1;
            memcpy(out, v, n);
            out[n] = 0;
            return 1;
        }
    }
    return 0;
}

static jintArray int_list(JNIEnv *env, const char *text) {
    jint values[MAX_STAGES];
    int n = 0;
    char *end;
    for (const char *p = text; *p && n < MAX_STAGES; p = *end ? end + 1 : end) {
        values[n++] = (jint) strtol(p, &end, 10);
        if (end == p) { n--; break; }
    }
    jintArray array = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, array, 0, n, values);
    return array;
}

JNIEXPORT void JNICALL Java_com_telriren_sdk_liveness_LD_noc(JNIEnv *env, jobject ld, jbyteArray bytes) {
    if (!handle_valid(env, ld)) return;
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *text = calloc(n + 1, 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) text);
    char id[128], ready[32], color[32], motion[32], motions[256], colors[256], code[32], message[256];
    jclass cls = (*env)->GetObjectClass(env, ld);
    pthread_mutex_lock(&lock);
    int phase = E.phase;
    pthread_mutex_unlock(&lock);
    if (phase == PHASE_CONFIG) {
        if (field(text, "businessId", id, sizeof(id)) && field(text, "readyTimeout", ready, sizeof(ready))
            && field(text, "colorTimeout", color, sizeof(color)) && field(text, "motionTimeout", motion, sizeof(motion))
            && field(text, "motions", motions, sizeof(motions)) && field(text, "colors", colors, sizeof(colors))) {
            (*env)->CallVoidMethod(env, ld, (*env)->GetMethodID(env, cls, "noco", "(Ljava/lang/String;JJ[IJ[I)V"),
                (*env)->NewStringUTF(env, id), (jlong) atoll(ready), (jlong) atoll(color), int_list(env, colors),
                (jlong) atoll(motion), int_list(env, motions));
        } else {
            call_int(env, ld, "handleErrorCode", 1040); /* INVALID_INPUT_DATA */
        }
    } else if (phase == PHASE_FRAUD && field(text, "code", code, sizeof(code))) {
        if (!field(text, "message", message, sizeof(message))) message[0] = 0;
        pthread_mutex_lock(&lock);
        E.phase = PHASE_IDLE;
        pthread_mutex_unlock(&lock);
        (*env)->CallVoidMethod(env, ld, (*env)->GetMethodID(env, cls, "noosr", "(ILjava/lang/String;)V"),
                               atoi(code), (*env)->NewStringUTF(env, message));
    }
    free(text);
}

JNIEXPORT void JNICALL Java_com_telriren_sdk_liveness_LD_nstc(JNIEnv *env, jobject ld) {
    pthread_mutex_lock(&lock);
    E.color_ready = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_telriren_sdk_liveness_LD_nswc(JNIEnv *env, jobject ld, jint color) {
    pthread_mutex_lock(&lock);
    E.shown_color = color;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_telriren_sdk_liveness_LD_ns(JNIEnv *env, jobject ld, jint code) {
    pthread_mutex_lock(&lock);
    reset_session();
    E.phase = PHASE_IDLE;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_telriren_sdk_liveness_LD_ngc(JNIEnv *env, jobject ld, jbyteArray key) {
    if (!handle_valid(env, ld)) return 1010; /* SYSTEM_ERROR */
    jsize n = (*env)->GetArrayLength(env, key);
    jbyte *bytes = (*env)->GetByteArrayElements(env, key, NULL);
    pthread_mutex_lock(&lock);
    size_t size = 2 * (size_t) n + sizeof(E.device) + 32;
    char *request = malloc(size);
    size_t at = (size_t) snprintf(request, size, "publicKey=");
    for (jsize i = 0; i < n; i++) at += (size_t) snprintf(request + at, size - at, "%02x", (unsigned char) bytes[i]);
    snprintf(request + at, size - at, "\n%s\n", E.device);
    E.phase = PHASE_CONFIG;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, key, bytes, JNI_ABORT);
    call_bytes(env, ld, 1, request);
    free(request);
    return 0;
}

JNIEXPORT void JNICALL Java_com_telriren_sdk_liveness_LivenessNativeBridge_ni(JNIEnv *env, jobject bridge) {
    pthread_mutex_lock(&lock);
    E.starts++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_telriren_sdk_liveness_LivenessNativeBridge_ndi(JNIEnv *env, jobject bridge) {
    pthread_mutex_lock(&lock);
    E.releases++;
    pthread_mutex_unlock(&lock);
}
