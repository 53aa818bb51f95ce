/*
 * Stand-in for libhev-socks5-tunnel, the native forwarder behind com.elnonix.vpn.core.HevNative.
 * It keeps real state for one forwarder at a time (create returns 0 while one is live, which the caller
 * reports as forwarder_runtime_owned): start reads the YAML config file whose path it is given, requires
 * its top-level tunnel: and socks5: sections, and starts a thread that reads the TUN descriptor and counts
 * what it reads; nothing is forwarded. At end of file or EAGAIN the thread waits and tries again.
 *
 * snapshot layout (11 longs, as NativeTunnelRuntime.snapshotOnWorker reads it); zeros for unknown handles:
 *   [0] id  [1] running (1)  [2] tun attached (1)  [3] observed marker (1)
 *   [4] uploaded bytes (read from TUN)  [5] downloaded bytes  [6]..[8] reserved
 *   [9] failure stage  [10] failure errno
 * Failure stages: 1 config, 2 tun descriptor, 3 tun read.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FIELDS 11
#define WAIT_MS 100

struct tunnel {
    jlong id;
    int fd;
    int started;
    int stopping;
    pthread_t reader;
    jlong f[FIELDS];
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct tunnel *live;
static jlong next_id = 1;

static void put(struct tunnel *t, int i, jlong v) { __atomic_store_n(&t->f[i], v, __ATOMIC_SEQ_CST); }
static void add(struct tunnel *t, int i, jlong v) { __atomic_add_fetch(&t->f[i], v, __ATOMIC_SEQ_CST); }

static void fail(struct tunnel *t, jlong stage, int err) {
    put(t, 9, stage);
    put(t, 10, err);
}

static void *read_tun(void *arg) {
    struct tunnel *t = arg;
    char buf[65536];
    while (!__atomic_load_n(&t->stopping, __ATOMIC_SEQ_CST)) {
        struct pollfd p = { .fd = t->fd, .events = POLLIN };
        int ready = poll(&p, 1, WAIT_MS);
        if (ready < 0 && errno != EINTR) {
            fail(t, 3, errno);
            break;
        }
        if (ready <= 0)
            continue;
        ssize_t n = read(t->fd, buf, sizeof buf);
        if (n > 0) {
            add(t, 4, n);
        } else if (n == 0 || errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR) {
            poll(NULL, 0, WAIT_MS); /* end of file or nothing yet: wait, never spin */
        } else {
            fail(t, 3, errno);
            break;
        }
    }
    if (!__atomic_load_n(&t->stopping, __ATOMIC_SEQ_CST))
        put(t, 1, 0); /* the reader failed: the forwarder is no longer running */
    return NULL;
}

/* Returns 0 when the file has top-level "tunnel:" and "socks5:" sections, else an errno value. */
static int check_config(const char *path) {
    FILE *file = fopen(path, "r");
    if (file == NULL)
        return errno;
    char line[512];
    int tunnel = 0, socks5 = 0;
    while (fgets(line, sizeof line, file) != NULL) {
        if (strncmp(line, "tunnel:", 7) == 0)
            tunnel = 1;
        else if (strncmp(line, "socks5:", 7) == 0)
            socks5 = 1;
    }
    int err = ferror(file) ? EIO : 0;
    fclose(file);
    return err ? err : (tunnel && socks5 ? 0 : EINVAL);
}

JNIEXPORT jlong JNICALL Java_com_elnonix_vpn_core_HevNative_create(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    pthread_mutex_lock(&lock);
    struct tunnel *t = live == NULL ? calloc(1, sizeof *t) : NULL;
    if (t != NULL) {
        t->id = next_id++;
        t->fd = -1;
        t->f[0] = t->id;
        t->f[3] = 1;
        live = t;
    }
    pthread_mutex_unlock(&lock);
    return t != NULL ? t->id : 0;
}

JNIEXPORT jboolean JNICALL Java_com_elnonix_vpn_core_HevNative_start(JNIEnv *env, jclass cls, jlong handle,
                                                                    jstring config, jint tunFd) {
    (void)cls;
    if (config == NULL)
        return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, config, NULL);
    if (path == NULL)
        return JNI_FALSE;
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&lock);
    struct tunnel *t = live;
    if (t != NULL && t->id == handle && !t->started) {
        int err = check_config(path);
        int fd = err == 0 ? dup(tunFd) : -1;
        if (err != 0) {
            fail(t, 1, err);
        } else if (fd < 0) {
            fail(t, 2, errno);
        } else {
            t->fd = fd;
            put(t, 1, 1);
            put(t, 2, 1);
            err = pthread_create(&t->reader, NULL, read_tun, t);
            if (err == 0) {
                t->started = 1;
                ok = JNI_TRUE;
            } else {
                fail(t, 2, err);
                put(t, 1, 0);
                put(t, 2, 0);
                close(fd);
                t->fd = -1;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, config, path);
    return ok;
}

JNIEXPORT jlongArray JNICALL Java_com_elnonix_vpn_core_HevNative_snapshot(JNIEnv *env, jclass cls, jlong handle) {
    (void)cls;
    jlong out[FIELDS] = {0};
    pthread_mutex_lock(&lock);
    if (live != NULL && live->id == handle)
        for (int i = 0; i < FIELDS; i++)
            out[i] = __atomic_load_n(&live->f[i], __ATOMIC_SEQ_CST);
    pthread_mutex_unlock(&lock);
    jlongArray array = (*env)->NewLongArray(env, FIELDS);
    if (array != NULL)
        (*env)->SetLongArrayRegion(env, array, 0, FIELDS, out);
    return array;
}

JNIEXPORT jboolean JNICALL Java_com_elnonix_vpn_core_HevNative_stop(JNIEnv *env, jclass cls, jlong handle) {
    (void)env; (void)cls;
    pthread_mutex_lock(&lock);
    struct tunnel *t = live != NULL && live->id == handle ? live : NULL;
    if (t != NULL)
        live = NULL;
    pthread_mutex_unlock(&lock);
    if (t == NULL)
        return JNI_FALSE;
    if (t->started) {
        __atomic_store_n(&t->stopping, 1, __ATOMIC_SEQ_CST);
        pthread_join(t->reader, NULL);
    }
    if (t->fd >= 0)
        close(t->fd);
    free(t);
    return JNI_TRUE;
}
