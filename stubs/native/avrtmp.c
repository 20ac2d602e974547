/*
 * Stands in for the maker's native streaming SDK (libsffcore, libavrtmp, libavffplayer,
 * libonixavlib), which is not available: the natives of com.soltania.avlib.core.NativeCalls that
 * the Java side calls, publishing over RTMP with librtmp. Video arrives H.264 Annex-B, already
 * encoded, and goes out as FLV AVC tags after a sequence header made from its SPS/PPS; audio
 * arrives as 44.1 kHz 16-bit mono PCM and goes out as FLV linear PCM tags.
 */
#include <jni.h>
#include <librtmp/rtmp.h>
#include <librtmp/log.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_soltania_avlib_core_NativeCalls_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int status; /* 0 idle, 1 connecting, 3 streaming */
static RTMP *rtmp;
static char *rtmp_url; /* librtmp keeps pointers into it */
static int video_bitrate = 512000, audio_bitrate = 64000, audio_enabled = 1;

static unsigned char sps[512], pps[512];
static int sps_len, pps_len;
static int flv_header_due, seq_header_due, video_started, video_base;
static long long audio_samples;
static long fps_sec;
static int fps_count, fps_last;

static void close_stream(void)
{
    if (rtmp) {
        RTMP_Close(rtmp);
        RTMP_Free(rtmp);
        free(rtmp_url);
        rtmp = NULL;
    }
    status = 0;
    fps_count = fps_last = 0; /* nothing is sent any more */
}

/* Sends one FLV tag (the FLV file header goes in front of the first); < 0 when the write failed. */
static int send_tag(int type, unsigned int ts, const unsigned char *body, int len)
{
    static const unsigned char flv[13] = { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 };
    int head = flv_header_due ? 13 : 0, n = head + 11 + len + 4, ret;
    unsigned char *b = malloc(n), *t = b + head;

    memcpy(b, flv, head);
    t[0] = type;
    t[1] = len >> 16; t[2] = len >> 8; t[3] = len;
    t[4] = ts >> 16; t[5] = ts >> 8; t[6] = ts; t[7] = ts >> 24;
    t[8] = t[9] = t[10] = 0;
    memcpy(t + 11, body, len);
    t[11 + len] = (11 + len) >> 24; t[12 + len] = (11 + len) >> 16;
    t[13 + len] = (11 + len) >> 8; t[14 + len] = 11 + len;
    ret = RTMP_Write(rtmp, (char *) b, n);
    free(b);
    flv_header_due = 0;
    if (ret > 0)
        return 0;
    close_stream();
    return -1;
}

/* Finds the NAL units of an Annex-B buffer (start codes 00 00 01 / 00 00 00 01). */
static int split_nals(const unsigned char *b, int n, int *off, int *len, int max)
{
    int c = 0, i;
    for (i = 0; i + 2 < n && c < max; i++)
        if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
            if (c > 0)
                len[c - 1] = i - off[c - 1];
            off[c++] = i + 3;
            i += 2;
        }
    if (c > 0)
        len[c - 1] = n - off[c - 1];
    for (i = 0; i < c; i++)
        while (len[i] > 0 && b[off[i] + len[i] - 1] == 0)
            len[i]--;
    return c;
}

static void keep_param(unsigned char *dst, int *dst_len, const unsigned char *src, int n)
{
    if (n > 0 && n <= 512 && (n != *dst_len || memcmp(dst, src, n))) {
        memcpy(dst, src, n);
        *dst_len = n;
        seq_header_due = 1;
    }
}

static long now_sec(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec;
}

/* Moves the frame counter to the current second; fps_last is the count of the last full second. */
static void fps_roll(void)
{
    long s = now_sec();
    if (s != fps_sec) {
        fps_last = s == fps_sec + 1 ? fps_count : 0;
        fps_count = 0;
        fps_sec = s;
    }
}

static int send_video(const unsigned char *b, int n, int ms)
{
    int off[64], len[64], c = split_nals(b, n, off, len, 64), i, type, slices = 0, key = 0, size = 5;
    unsigned int ts;
    unsigned char *body, *p;
    int ret;

    for (i = 0; i < c; i++) {
        type = b[off[i]] & 0x1f;
        if (type == 7)
            keep_param(sps, &sps_len, b + off[i], len[i]);
        else if (type == 8)
            keep_param(pps, &pps_len, b + off[i], len[i]);
        else
            size += 4 + len[i];
        if (type >= 1 && type <= 5)
            slices = 1;
        if (type == 5)
            key = 1;
    }
    if (status != 3 || !slices || !sps_len || !pps_len)
        return 0;
    if (!video_started) {
        video_started = 1;
        video_base = ms;
    }
    ts = ms - video_base;
    if (seq_header_due) {
        /* AVC sequence header: AVCDecoderConfigurationRecord with one SPS and one PPS */
        unsigned char h[5 + 11 + 1024] = { 0x17, 0, 0, 0, 0, 1, sps[1], sps[2], sps[3], 0xff, 0xe1 };
        p = h + 11;
        *p++ = sps_len >> 8; *p++ = sps_len;
        memcpy(p, sps, sps_len); p += sps_len;
        *p++ = 1;
        *p++ = pps_len >> 8; *p++ = pps_len;
        memcpy(p, pps, pps_len); p += pps_len;
        if (send_tag(9, ts, h, p - h) < 0)
            return -1;
        seq_header_due = 0;
    }
    body = p = malloc(size);
    *p++ = key ? 0x17 : 0x27;
    *p++ = 1;
    *p++ = 0; *p++ = 0; *p++ = 0;
    for (i = 0; i < c; i++) {
        type = b[off[i]] & 0x1f;
        if (type == 7 || type == 8)
            continue;
        *p++ = len[i] >> 24; *p++ = len[i] >> 16; *p++ = len[i] >> 8; *p++ = len[i];
        memcpy(p, b + off[i], len[i]);
        p += len[i];
    }
    ret = send_tag(9, ts, body, size);
    free(body);
    if (ret == 0) {
        fps_roll();
        fps_count++;
    }
    return ret;
}

/* Connects and publishes; blocks until done. 0 when streaming, negative on failure. */
static jint start(JNIEnv *env, jstring jurl)
{
    const char *u = (*env)->GetStringUTFChars(env, jurl, NULL);
    char *url = strdup(u);
    RTMP *r = RTMP_Alloc();

    (*env)->ReleaseStringUTFChars(env, jurl, u);
    pthread_mutex_lock(&lock);
    close_stream();
    status = 1;
    pthread_mutex_unlock(&lock);

    RTMP_Init(r);
    if (!RTMP_SetupURL(r, url) || (RTMP_EnableWrite(r), !RTMP_Connect(r, NULL)) || !RTMP_ConnectStream(r, 0)) {
        RTMP_Close(r);
        RTMP_Free(r);
        free(url);
        status = 0;
        return -1;
    }

    pthread_mutex_lock(&lock);
    rtmp = r;
    rtmp_url = url;
    flv_header_due = seq_header_due = 1;
    video_started = 0;
    audio_samples = 0;
    fps_count = fps_last = 0;
    status = 3;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL FN(iP)(JNIEnv *env, jclass c, jobject context) {}

JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jclass c, jboolean log)
{
    RTMP_LogSetLevel(log ? RTMP_LOGINFO : RTMP_LOGERROR);
    pthread_mutex_lock(&lock);
    close_stream();
    sps_len = pps_len = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(destroy)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    close_stream();
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(stopStream)(JNIEnv *env, jclass c)
{
    return FN(destroy)(env, c);
}

JNIEXPORT jint JNICALL FN(startCameraStream)(JNIEnv *env, jclass c, jstring url, jint w, jobject ctx, jint h)
{
    return start(env, url);
}

JNIEXPORT jint JNICALL FN(startGoproStream)(JNIEnv *env, jclass c, jstring url, jint w, jobject ctx, jint h)
{
    return start(env, url);
}

JNIEXPORT jint JNICALL FN(startScreenStream)(JNIEnv *env, jclass c, jstring url, jobject ctx)
{
    return start(env, url);
}

JNIEXPORT jint JNICALL FN(postVideoEncodedFrame)(JNIEnv *env, jclass c, jbyteArray data, jint ms)
{
    int n = (*env)->GetArrayLength(env, data), ret;
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);

    pthread_mutex_lock(&lock);
    ret = send_video((unsigned char *) b, n, ms);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL FN(postAudioFrame)(JNIEnv *env, jclass c, jbyteArray data)
{
    int n = (*env)->GetArrayLength(env, data), ret = 0;
    unsigned char *body;

    pthread_mutex_lock(&lock);
    if (status == 3 && audio_enabled) {
        /* 0x3e: linear PCM little-endian, 44 kHz, 16-bit, mono */
        body = malloc(1 + n);
        body[0] = 0x3e;
        (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) body + 1);
        ret = send_tag(8, (unsigned int) (audio_samples * 1000 / 44100), body, 1 + n);
        free(body);
        audio_samples += n / 2;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL FN(getStreamerStatus)(JNIEnv *env, jclass c) { return status; }

JNIEXPORT jint JNICALL FN(getCurrentVideoFps)(JNIEnv *env, jclass c)
{
    int fps;
    pthread_mutex_lock(&lock);
    fps_roll();
    fps = fps_last;
    pthread_mutex_unlock(&lock);
    return fps;
}

JNIEXPORT jint JNICALL FN(enableAudio)(JNIEnv *env, jclass c, jint on) { audio_enabled = on != 0; return 0; }
JNIEXPORT jint JNICALL FN(isAudioEnabled)(JNIEnv *env, jclass c) { return audio_enabled; }
JNIEXPORT jint JNICALL FN(setVideoBitrate)(JNIEnv *env, jclass c, jint b) { video_bitrate = b; return 0; }
JNIEXPORT jint JNICALL FN(getVideoBitrate)(JNIEnv *env, jclass c) { return video_bitrate; }
JNIEXPORT jint JNICALL FN(setAudioBitrate)(JNIEnv *env, jclass c, jint b) { audio_bitrate = b; return 0; }
JNIEXPORT jint JNICALL FN(getAudioBitrate)(JNIEnv *env, jclass c) { return audio_bitrate; }
JNIEXPORT jint JNICALL FN(setVideoEncoderFps)(JNIEnv *env, jclass c, jint fps) { return 0; }
