/*
 * Stand-in for the native SHM2 shared-memory message library that
 * com.misanix.messagesystem.SharedMemory loads (a Windows DLL in the product's world), written
 * from SharedMemory and its callers. It is not the real library: it keeps the message system's
 * state in one POSIX shared-memory segment (named by the environment variable SHM2_NAME, default
 * "/SHM2"), so every process that loads it exchanges messages with the others through that
 * segment. A process-shared, recursive, robust mutex guards the segment.
 *
 * Servers and clients each have 128 slots (IDs 0..127); a client belongs to the server it was
 * connected to, and a message posted to a client goes to that server's queue. Slots held by
 * processes that no longer run are taken back.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define MCN_SHM2_OK                1
#define MCN_SHM2_ERROR            -1
#define MCN_SHM2_SERVER_NOT_FOUND -2
#define MCN_SHM2_CLIENT_NOT_FOUND -4
#define MCN_SHM2_MSG_TOO_LARGE    -5

#define MAGIC        0x53484d32
#define SLOTS        128
#define NAME_SIZE    29
#define HEAD_SIZE    12
#define MSG_SLOTS    512
#define MAX_DATA     (64 * 1024)

typedef struct {
    int used;
    pid_t pid;
    char name[NAME_SIZE + 1];
} Server;

typedef struct {
    int used;
    int server;
    char name[NAME_SIZE + 1];
} Client;

typedef struct {
    int used;
    int server;
    long long seq;
    int size;
    unsigned char head[HEAD_SIZE];
    unsigned char data[MAX_DATA];
} Msg;

typedef struct {
    volatile int magic;
    pthread_mutex_t mutex;
    unsigned char key[16];
    int watchdog;
    int sysAppError;
    int nextMessageId;
    long long nextSeq;
    Server servers[SLOTS];
    Client clients[SLOTS];
    Msg msgs[MSG_SLOTS];
} Segment;

static Segment *seg;

static Segment *segment(void)
{
    if (seg) return seg;
    const char *name = getenv("SHM2_NAME");
    if (!name || !*name) name = "/SHM2";
    int created = 1;
    int fd = shm_open(name, O_RDWR | O_CREAT | O_EXCL, 0600);
    if (fd < 0 && errno == EEXIST) {
        created = 0;
        fd = shm_open(name, O_RDWR, 0600);
    }
    if (fd < 0) return NULL;
    if (created && ftruncate(fd, sizeof(Segment)) != 0) { close(fd); return NULL; }
    struct stat st;
    for (int i = 0; !created && i < 1000; i++) {       /* the creator may still be sizing it */
        if (fstat(fd, &st) == 0 && st.st_size >= (off_t)sizeof(Segment)) break;
        usleep(1000);
    }
    if (!created && (fstat(fd, &st) != 0 || st.st_size < (off_t)sizeof(Segment))) { close(fd); return NULL; }
    Segment *s = mmap(NULL, sizeof(Segment), PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
    close(fd);
    if (s == MAP_FAILED) return NULL;
    if (created) {
        pthread_mutexattr_t attr;
        pthread_mutexattr_init(&attr);
        pthread_mutexattr_setpshared(&attr, PTHREAD_PROCESS_SHARED);
        pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
        pthread_mutexattr_setrobust(&attr, PTHREAD_MUTEX_ROBUST);
        pthread_mutex_init(&s->mutex, &attr);
        int rnd = open("/dev/urandom", O_RDONLY);
        if (rnd < 0 || read(rnd, s->key, sizeof s->key) != sizeof s->key) {
            srand((unsigned)(time(NULL) ^ getpid()));
            for (int i = 0; i < 16; i++) s->key[i] = (unsigned char)rand();
        }
        if (rnd >= 0) close(rnd);
        s->nextMessageId = 1;
        __sync_synchronize();
        s->magic = MAGIC;
    } else {
        for (int i = 0; s->magic != MAGIC && i < 1000; i++) usleep(1000);
        if (s->magic != MAGIC) { munmap(s, sizeof(Segment)); return NULL; }
    }
    seg = s;
    return seg;
}

static Segment *lock(void)
{
    Segment *s = segment();
    if (s && pthread_mutex_lock(&s->mutex) == EOWNERDEAD) pthread_mutex_consistent(&s->mutex);
    return s;
}

static void unlock(Segment *s)
{
    if (s) pthread_mutex_unlock(&s->mutex);
}

static void dropServer(Segment *s, int id)
{
    s->servers[id].used = 0;
    for (int i = 0; i < SLOTS; i++)
        if (s->clients[i].used && s->clients[i].server == id) s->clients[i].used = 0;
    for (int i = 0; i < MSG_SLOTS; i++)
        if (s->msgs[i].used && s->msgs[i].server == id) s->msgs[i].used = 0;
}

/* Takes back the slots of servers whose process no longer runs. */
static void reclaim(Segment *s)
{
    for (int i = 0; i < SLOTS; i++)
        if (s->servers[i].used && kill(s->servers[i].pid, 0) != 0 && errno == ESRCH) dropServer(s, i);
}

static int findClient(Segment *s, const char *name)
{
    for (int i = 0; i < SLOTS; i++)
        if (s->clients[i].used && strcmp(s->clients[i].name, name) == 0) return i;
    return -1;
}

static int liveServer(Segment *s, int id)
{
    return id >= 0 && id < SLOTS && s->servers[id].used;
}

/* The oldest message in a server's queue, or -1. */
static int oldest(Segment *s, int server)
{
    int found = -1;
    for (int i = 0; i < MSG_SLOTS; i++)
        if (s->msgs[i].used && s->msgs[i].server == server
            && (found < 0 || s->msgs[i].seq < s->msgs[found].seq)) found = i;
    return found;
}

/* Copies a Java string into a name buffer; 0 when it is too long. */
static int getName(JNIEnv *env, jstring str, char *out)
{
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    if (!chars) return 0;
    int ok = strlen(chars) <= NAME_SIZE;
    if (ok) strcpy(out, chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_misanix_messagesystem_SharedMemory_ConnectServerNative(
    JNIEnv *env, jobject self, jstring serverName)
{
    char name[NAME_SIZE + 1];
    if (!getName(env, serverName, name)) return MCN_SHM2_ERROR;
    Segment *s = lock();
    if (!s) return MCN_SHM2_ERROR;
    reclaim(s);
    int id = MCN_SHM2_ERROR;
    for (int i = 0; i < SLOTS && id < 0; i++) {
        if (!s->servers[i].used) {
            s->servers[i].used = 1;
            s->servers[i].pid = getpid();
            strcpy(s->servers[i].name, name);
            id = i;
        }
    }
    unlock(s);
    return id;
}

JNIEXPORT jint JNICALL Java_com_misanix_messagesystem_SharedMemory_DisconnectServerNative(
    JNIEnv *env, jobject self, jstring serverName)
{
    char name[NAME_SIZE + 1];
    if (!getName(env, serverName, name)) return MCN_SHM2_SERVER_NOT_FOUND;
    Segment *s = lock();
    if (!s) return MCN_SHM2_ERROR;
    int result = MCN_SHM2_SERVER_NOT_FOUND;
    for (int i = 0; i < SLOTS && result < 0; i++) {
        if (s->servers[i].used && s->servers[i].pid == getpid() && strcmp(s->servers[i].name, name) == 0) {
            dropServer(s, i);
            result = MCN_SHM2_OK;
        }
    }
    unlock(s);
    return result;
}

JNIEXPORT jint JNICALL Java_com_misanix_messagesystem_SharedMemory_ConnectClientNative(
    JNIEnv *env, jobject self, jstring clientName, jbyte serverID)
{
    char name[NAME_SIZE + 1];
    if (!getName(env, clientName, name)) return MCN_SHM2_ERROR;
    Segment *s = lock();
    if (!s) return MCN_SHM2_ERROR;
    reclaim(s);
    int id = MCN_SHM2_SERVER_NOT_FOUND;
    if (liveServer(s, serverID)) {
        id = MCN_SHM2_ERROR;                                 /* the name is taken, or no slot is free */
        int taken = findClient(s, name) >= 0;
        for (int i = 0; i < SLOTS && id < 0 && !taken; i++) {
            if (!s->clients[i].used) {
                s->clients[i].used = 1;
                s->clients[i].server = serverID;
                strcpy(s->clients[i].name, name);
                id = i;
            }
        }
    }
    unlock(s);
    return id;
}

JNIEXPORT jint JNICALL Java_com_misanix_messagesystem_SharedMemory_DisconnectClientNative(
    JNIEnv *env, jobject self, jstring clientName)
{
    char name[NAME_SIZE + 1];
    if (!getName(env, clientName, name)) return MCN_SHM2_CLIENT_NOT_FOUND;
    Segment *s = lock();
    if (!s) return MCN_SHM2_ERROR;
    int id = findClient(s, name);
    if (id >= 0) s->clients[id].used = 0;
    unlock(s);
    return id >= 0 ? MCN_SHM2_OK : MCN_SHM2_CLIENT_NOT_FOUND;
}

JNIEXPORT jint JNICALL Java_com_misanix_messagesystem_SharedMemory_GetClientIDNative(
    JNIEnv *env, jobject self, jstring clientName)
{
    char name[NAME_SIZE + 1];
    if (!getName(env, clientName, name)) return MCN_SHM2_CLIENT_NOT_FOUND;
    Segment *s = lock();
    if (!s) return MCN_SHM2_ERROR;
    reclaim(s);
    int id = findClient(s, name);
    unlock(s);
    return id >= 0 ? id : MCN_SHM2_CLIENT_NOT_FOUND;
}

JNIEXPORT jint JNICALL Java_com_misanix_messagesystem_SharedMemory_GetClientNameNative(
    JNIEnv *env, jobject self, jbyte clientId, jbyteArray name)
{
    Segment *s = lock();
    if (!s) return MCN_SHM2_ERROR;
    int result = MCN_SHM2_CLIENT_NOT_FOUND;
    if (clientId >= 0 && clientId < SLOTS && s->clients[clientId].used) {
        jbyte buf[NAME_SIZE] = {0};
        memcpy(buf, s->clients[clientId].name, strlen(s->clients[clientId].name));
        jsize len = (*env)->GetArrayLength(env, name);
        (*env)->SetByteArrayRegion(env, name, 0, len < NAME_SIZE ? len : NAME_SIZE, buf);
        result = MCN_SHM2_OK;
    }
    unlock(s);
    return result;
}

JNIEXPORT jint JNICALL Java_com_misanix_messagesystem_SharedMemory_GetMessageIDNative(
    JNIEnv *env, jobject self)
{
    Segment *s = lock();
    if (!s) return MCN_SHM2_ERROR;
    int id = s->nextMessageId;
    s->nextMessageId = id == 0x7fffffff ? 1 : id + 1;
    unlock(s);
    return id;
}

JNIEXPORT jint JNICALL Java_com_misanix_messagesystem_SharedMemory_PostMessageNative(
    JNIEnv *env, jobject self, jbyteArray head, jbyteArray data)
{
    jsize size = data ? (*env)->GetArrayLength(env, data) : 0;
    if (size > MAX_DATA) return MCN_SHM2_MSG_TOO_LARGE;
    if ((*env)->GetArrayLength(env, head) < HEAD_SIZE) return MCN_SHM2_ERROR;
    jbyte headBuf[HEAD_SIZE];
    (*env)->GetByteArrayRegion(env, head, 0, HEAD_SIZE, headBuf);
    int dest = headBuf[0];
    Segment *s = lock();
    if (!s) return MCN_SHM2_ERROR;
    reclaim(s);
    int result = MCN_SHM2_CLIENT_NOT_FOUND;
    if (dest >= 0 && dest < SLOTS && s->clients[dest].used) {
        result = MCN_SHM2_ERROR;                             /* every message slot is taken */
        for (int i = 0; i < MSG_SLOTS && result < 0; i++) {
            Msg *m = &s->msgs[i];
            if (!m->used) {
                m->used = 1;
                m->server = s->clients[dest].server;
                m->seq = s->nextSeq++;
                m->size = size;
                memcpy(m->head, headBuf, HEAD_SIZE);
                if (size > 0) (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)m->data);
                result = MCN_SHM2_OK;
            }
        }
    }
    unlock(s);
    return result;
}

JNIEXPORT jint JNICALL Java_com_misanix_messagesystem_SharedMemory_GetMsgCountNative(
    JNIEnv *env, jobject self, jbyte serverId)
{
    if (serverId < 0) return 0;
    Segment *s = lock();
    if (!s) return MCN_SHM2_ERROR;
    int count = 0;
    for (int i = 0; i < MSG_SLOTS; i++)
        if (s->msgs[i].used && s->msgs[i].server == serverId) count++;
    unlock(s);
    return count;
}

JNIEXPORT jint JNICALL Java_com_misanix_messagesystem_SharedMemory_GetHeadNative(
    JNIEnv *env, jobject self, jbyte serverId, jbyteArray buffer)
{
    Segment *s = lock();
    if (!s) return MCN_SHM2_ERROR;
    int live = liveServer(s, serverId);
    int result = live ? MCN_SHM2_ERROR : MCN_SHM2_SERVER_NOT_FOUND;
    int i = live ? oldest(s, serverId) : -1;
    if (i >= 0 && (*env)->GetArrayLength(env, buffer) >= HEAD_SIZE) {
        (*env)->SetByteArrayRegion(env, buffer, 0, HEAD_SIZE, (jbyte *)s->msgs[i].head);
        result = MCN_SHM2_OK;
    }
    unlock(s);
    return result;
}

JNIEXPORT jint JNICALL Java_com_misanix_messagesystem_SharedMemory_GetDataNative(
    JNIEnv *env, jobject self, jbyte serverId, jint size, jbyteArray data)
{
    Segment *s = lock();
    if (!s) return MCN_SHM2_ERROR;
    int live = liveServer(s, serverId);
    int result = live ? MCN_SHM2_ERROR : MCN_SHM2_SERVER_NOT_FOUND;
    int i = live ? oldest(s, serverId) : -1;
    if (i >= 0) {
        jsize n = size < s->msgs[i].size ? size : s->msgs[i].size;
        jsize room = data ? (*env)->GetArrayLength(env, data) : 0;
        if (n > room) n = room;
        if (n > 0) (*env)->SetByteArrayRegion(env, data, 0, n, (jbyte *)s->msgs[i].data);
        s->msgs[i].used = 0;
        result = MCN_SHM2_OK;
    }
    unlock(s);
    return result;
}

JNIEXPORT void JNICALL Java_com_misanix_messagesystem_SharedMemory_GetSecretKeyNative(
    JNIEnv *env, jobject self, jbyteArray keyBuf)
{
    Segment *s = lock();
    if (!s) return;
    jsize len = (*env)->GetArrayLength(env, keyBuf);
    (*env)->SetByteArrayRegion(env, keyBuf, 0, len < 16 ? len : 16, (jbyte *)s->key);
    unlock(s);
}

JNIEXPORT jint JNICALL Java_com_misanix_messagesystem_SharedMemory_GetWatchDogNative(
    JNIEnv *env, jobject self)
{
    Segment *s = lock();
    int dog = s ? s->watchdog : 0;
    unlock(s);
    return dog;
}

JNIEXPORT void JNICALL Java_com_misanix_messagesystem_SharedMemory_SetWatchDogNative(
    JNIEnv *env, jobject self, jint dog)
{
    Segment *s = lock();
    if (s) s->watchdog = dog;
    unlock(s);
}

JNIEXPORT void JNICALL Java_com_misanix_messagesystem_SharedMemory_SetSysAppErrorNative(
    JNIEnv *env, jobject self, jint hasErr)
{
    Segment *s = lock();
    if (s) s->sysAppError = hasErr;
    unlock(s);
}

JNIEXPORT void JNICALL Java_com_misanix_messagesystem_SharedMemory_ShmLockNative(
    JNIEnv *env, jobject self)
{
    lock();
}

JNIEXPORT void JNICALL Java_com_misanix_messagesystem_SharedMemory_ShmUnlockNative(
    JNIEnv *env, jobject self)
{
    unlock(segment());
}
