/*
 * NativeStream's natives: a TCP client whose receive thread appends what arrives to a growable
 * buffer; nativeRead and nativeAvailable drain it. nativeConnect returns at once; the thread
 * connects, and the caller polls nativeIsConnected.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

typedef struct {
    pthread_mutex_t lock;
    unsigned char *buf;
    int cap, len;
    int fd;
    volatile int connected, closing, thread_started;
    char host[256];
    int port;
    pthread_t thread;
} ns_stream;

/* Connects without blocking for longer than 100 ms at a time, so that close is not held up. */
static int ns_connect(ns_stream *s) {
    char port[16];
    struct addrinfo hints, *res, *ai;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(port, sizeof port, "%d", s->port);
    if (getaddrinfo(s->host, port, &hints, &res) != 0) return -1;
    int ok = -1;
    for (ai = res; ai && ok < 0 && !s->closing; ai = ai->ai_next) {
        int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        int fl = fcntl(fd, F_GETFL, 0);
        fcntl(fd, F_SETFL, fl | O_NONBLOCK);
        int r = connect(fd, ai->ai_addr, ai->ai_addrlen);
        if (r < 0 && errno == EINPROGRESS) {
            struct pollfd p = { fd, POLLOUT, 0 };
            while (!s->closing && (r = poll(&p, 1, 100)) == 0) {}
            int err = 0;
            socklen_t el = sizeof err;
            r = (r > 0 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el) == 0 && err == 0) ? 0 : -1;
        }
        if (r == 0) {
            fcntl(fd, F_SETFL, fl);
            /* Under the lock so that a close either sees the socket or is seen here. */
            pthread_mutex_lock(&s->lock);
            if (!s->closing) { s->fd = fd; ok = 0; }
            pthread_mutex_unlock(&s->lock);
            if (ok != 0) close(fd);
        } else {
            close(fd);
        }
    }
    freeaddrinfo(res);
    return ok;
}

static void *ns_run(void *arg) {
    ns_stream *s = arg;
    unsigned char chunk[4096];
    if (ns_connect(s) != 0) return NULL;
    s->connected = 1;
    for (;;) {
        ssize_t n = recv(s->fd, chunk, sizeof chunk, 0);
        if (n <= 0) {
            if (n < 0 && errno == EINTR) continue;
            break;
        }
        pthread_mutex_lock(&s->lock);
        if (s->len + n > s->cap) {
            int cap = s->cap;
            while (s->len + n > cap) cap *= 2;
            unsigned char *b = realloc(s->buf, cap);
            if (b) { s->buf = b; s->cap = cap; }
        }
        if (s->len + n <= s->cap) {
            memcpy(s->buf + s->len, chunk, n);
            s->len += n;
        }
        pthread_mutex_unlock(&s->lock);
    }
    s->connected = 0;
    return NULL;
}

JNIEXPORT jlong JNICALL
Java_com_branoro_vitalguarddroid_NativeStream_nativeInit(JNIEnv *env, jobject thiz, jint capacity) {
    if (capacity <= 0) return 0;
    ns_stream *s = calloc(1, sizeof *s);
    if (!s) return 0;
    s->buf = malloc(capacity);
    if (!s->buf) { free(s); return 0; }
    s->cap = capacity;
    s->fd = -1;
    pthread_mutex_init(&s->lock, NULL);
    return (jlong)(intptr_t)s;
}

JNIEXPORT jint JNICALL
Java_com_branoro_vitalguarddroid_NativeStream_nativeRead(JNIEnv *env, jobject thiz, jlong h,
                                                         jbyteArray buffer, jint size) {
    ns_stream *s = (ns_stream *)(intptr_t)h;
    pthread_mutex_lock(&s->lock);
    int n = s->len < size ? s->len : size;
    if (n > 0) {
        (*env)->SetByteArrayRegion(env, buffer, 0, n, (jbyte *)s->buf);
        memmove(s->buf, s->buf + n, s->len - n);
        s->len -= n;
    }
    pthread_mutex_unlock(&s->lock);
    return n;
}

JNIEXPORT jint JNICALL
Java_com_branoro_vitalguarddroid_NativeStream_nativeAvailable(JNIEnv *env, jobject thiz, jlong h) {
    ns_stream *s = (ns_stream *)(intptr_t)h;
    pthread_mutex_lock(&s->lock);
    int n = s->len;
    pthread_mutex_unlock(&s->lock);
    return n;
}

JNIEXPORT void JNICALL
Java_com_branoro_vitalguarddroid_NativeStream_nativeConnect(JNIEnv *env, jobject thiz, jlong h,
                                                            jstring host, jint port) {
    ns_stream *s = (ns_stream *)(intptr_t)h;
    if (s->thread_started || host == NULL) return;
    const char *hs = (*env)->GetStringUTFChars(env, host, NULL);
    snprintf(s->host, sizeof s->host, "%s", hs);
    (*env)->ReleaseStringUTFChars(env, host, hs);
    s->port = port;
    if (pthread_create(&s->thread, NULL, ns_run, s) == 0) s->thread_started = 1;
}

JNIEXPORT jboolean JNICALL
Java_com_branoro_vitalguarddroid_NativeStream_nativeIsConnected(JNIEnv *env, jobject thiz, jlong h) {
    ns_stream *s = (ns_stream *)(intptr_t)h;
    return s->connected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_branoro_vitalguarddroid_NativeStream_nativeSend(JNIEnv *env, jobject thiz, jlong h,
                                                         jbyteArray data, jint off, jint len) {
    ns_stream *s = (ns_stream *)(intptr_t)h;
    if (!s->connected) return JNI_FALSE;
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    if (!b) return JNI_FALSE;
    int sent = 0;
    while (sent < len) {
        ssize_t n = send(s->fd, b + off + sent, len - sent, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) break;
        sent += n;
    }
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return sent == len ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_branoro_vitalguarddroid_NativeStream_nativeClose(JNIEnv *env, jobject thiz, jlong h) {
    ns_stream *s = (ns_stream *)(intptr_t)h;
    if (!s) return;
    pthread_mutex_lock(&s->lock);
    s->closing = 1;
    if (s->fd >= 0) shutdown(s->fd, SHUT_RDWR);
    pthread_mutex_unlock(&s->lock);
    if (s->thread_started) pthread_join(s->thread, NULL);
    if (s->fd >= 0) close(s->fd);
    pthread_mutex_destroy(&s->lock);
    free(s->buf);
    free(s);
}
