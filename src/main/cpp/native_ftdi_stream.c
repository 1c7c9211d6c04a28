/*
 * NativeFTDIStream's natives: a ring buffer filled by a native thread, attached to the JVM, that
 * calls the Java FT_Device's read(byte[], int, long) through JNI. The thread reads no more than
 * the ring has room for, so bytes wait in the device's queue rather than being dropped.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FS_CHUNK 4096
#define FS_READ_WAIT_MS 50

typedef struct {
    pthread_mutex_t lock;
    unsigned char *ring;
    int size, head, count;
    jlong received, errors;
    volatile int running, connected, thread_started;
    JavaVM *vm;
    jobject dev;
    jmethodID read, is_open;
    pthread_t thread;
} fs_stream;

static void *fs_run(void *arg) {
    fs_stream *s = arg;
    JNIEnv *env;
    unsigned char chunk[FS_CHUNK];
    if ((*s->vm)->AttachCurrentThreadAsDaemon(s->vm, (void **)&env, NULL) != JNI_OK) {
        s->connected = 0;
        return NULL;
    }
    jbyteArray arr = (*env)->NewByteArray(env, FS_CHUNK);
    while (arr && s->running) {
        pthread_mutex_lock(&s->lock);
        int room = s->size - s->count;
        pthread_mutex_unlock(&s->lock);
        if (room == 0) {
            usleep(5000);
            continue;
        }
        int want = room < FS_CHUNK ? room : FS_CHUNK;
        jint n = (*env)->CallIntMethod(env, s->dev, s->read, arr, want, (jlong)FS_READ_WAIT_MS);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            n = -1;
        }
        if (n < 0) {
            pthread_mutex_lock(&s->lock);
            s->errors++;
            pthread_mutex_unlock(&s->lock);
            jboolean open = (*env)->CallBooleanMethod(env, s->dev, s->is_open);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionClear(env);
                open = JNI_FALSE;
            }
            if (!open) break;
            usleep(10000);
            continue;
        }
        if (n == 0) continue;
        (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *)chunk);
        pthread_mutex_lock(&s->lock);
        int tail = (s->head + s->count) % s->size;
        int first = s->size - tail < n ? s->size - tail : n;
        memcpy(s->ring + tail, chunk, first);
        memcpy(s->ring, chunk + first, n - first);
        s->count += n;
        s->received += n;
        pthread_mutex_unlock(&s->lock);
    }
    if (arr) (*env)->DeleteLocalRef(env, arr);
    s->connected = 0;
    (*s->vm)->DetachCurrentThread(s->vm);
    return NULL;
}

JNIEXPORT jlong JNICALL
Java_com_branoro_vitalguarddroid_NativeFTDIStream_nativeInit(JNIEnv *env, jobject thiz, jint size) {
    if (size <= 0) return 0;
    fs_stream *s = calloc(1, sizeof *s);
    if (!s) return 0;
    s->ring = malloc(size);
    if (!s->ring) { free(s); return 0; }
    s->size = size;
    pthread_mutex_init(&s->lock, NULL);
    return (jlong)(intptr_t)s;
}

JNIEXPORT jboolean JNICALL
Java_com_branoro_vitalguarddroid_NativeFTDIStream_nativeOpen(JNIEnv *env, jobject thiz, jlong h,
                                                             jobject device) {
    fs_stream *s = (fs_stream *)(intptr_t)h;
    if (s->thread_started || (*env)->GetJavaVM(env, &s->vm) != JNI_OK) return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, device);
    s->read = (*env)->GetMethodID(env, cls, "read", "([BIJ)I");
    s->is_open = s->read ? (*env)->GetMethodID(env, cls, "isOpen", "()Z") : NULL;
    (*env)->DeleteLocalRef(env, cls);
    if (!s->read || !s->is_open) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    s->dev = (*env)->NewGlobalRef(env, device);
    s->running = 1;
    s->connected = 1;
    if (pthread_create(&s->thread, NULL, fs_run, s) != 0) {
        s->running = s->connected = 0;
        (*env)->DeleteGlobalRef(env, s->dev);
        s->dev = NULL;
        return JNI_FALSE;
    }
    s->thread_started = 1;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL
Java_com_branoro_vitalguarddroid_NativeFTDIStream_nativeRead(JNIEnv *env, jobject thiz, jlong h,
                                                             jbyteArray buffer, jint max) {
    fs_stream *s = (fs_stream *)(intptr_t)h;
    pthread_mutex_lock(&s->lock);
    int n = s->count < max ? s->count : max;
    int first = s->size - s->head < n ? s->size - s->head : n;
    (*env)->SetByteArrayRegion(env, buffer, 0, first, (jbyte *)s->ring + s->head);
    (*env)->SetByteArrayRegion(env, buffer, first, n - first, (jbyte *)s->ring);
    s->head = (s->head + n) % s->size;
    s->count -= n;
    pthread_mutex_unlock(&s->lock);
    return n;
}

JNIEXPORT jint JNICALL
Java_com_branoro_vitalguarddroid_NativeFTDIStream_nativeAvailable(JNIEnv *env, jobject thiz, jlong h) {
    fs_stream *s = (fs_stream *)(intptr_t)h;
    pthread_mutex_lock(&s->lock);
    int n = s->count;
    pthread_mutex_unlock(&s->lock);
    return n;
}

JNIEXPORT jboolean JNICALL
Java_com_branoro_vitalguarddroid_NativeFTDIStream_nativeIsConnected(JNIEnv *env, jobject thiz, jlong h) {
    fs_stream *s = (fs_stream *)(intptr_t)h;
    return s->connected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL
Java_com_branoro_vitalguarddroid_NativeFTDIStream_nativeGetBytesReceived(JNIEnv *env, jobject thiz,
                                                                         jlong h) {
    fs_stream *s = (fs_stream *)(intptr_t)h;
    pthread_mutex_lock(&s->lock);
    jlong n = s->received;
    pthread_mutex_unlock(&s->lock);
    return n;
}

JNIEXPORT jlong JNICALL
Java_com_branoro_vitalguarddroid_NativeFTDIStream_nativeGetReadErrors(JNIEnv *env, jobject thiz,
                                                                      jlong h) {
    fs_stream *s = (fs_stream *)(intptr_t)h;
    pthread_mutex_lock(&s->lock);
    jlong n = s->errors;
    pthread_mutex_unlock(&s->lock);
    return n;
}

JNIEXPORT void JNICALL
Java_com_branoro_vitalguarddroid_NativeFTDIStream_nativeClose(JNIEnv *env, jobject thiz, jlong h) {
    fs_stream *s = (fs_stream *)(intptr_t)h;
    if (!s) return;
    s->running = 0;
    if (s->thread_started) pthread_join(s->thread, NULL);
    if (s->dev) (*env)->DeleteGlobalRef(env, s->dev);
    pthread_mutex_destroy(&s->lock);
    free(s->ring);
    free(s);
}
