/*
 * Stands in for the native profiling engine behind the natives of JavaAgentManager, Transformer,
 * Sampler, InstrumentationCalleeSimple, JFalconRecorder and AnnotationHandler. It is plain: the
 * process id, clock times, method, call tree and call site ids from tables, telemetry samples kept
 * as they come, every n-th allocation, and the classes handed to the Java weaver (stubs/engine/Weaver.java), whose Hook
 * class it puts on the boot class path. The build compiles it with gcc against the JDK's jni.h
 * into <agent base dir>/<platform>/, named after LibraryLoader.LIBRARY_NAME_JVMTI.
 */
#include <jni.h>
#include <jvmti.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jvmtiEnv *jvmti;
static jobject monitors;
static jclass weaver;
static jmethodID weave;

/* method ids: the id of a name is its index in the table plus one */
static char **names;
static jint nameCount, nameCapacity;

/* telemetry: rows of time (ms), heap size, free heap, thread count and the sampled values */
#define MAX_SAMPLES 3600
static jobject descriptions[3];
static jlong *samples;
static jint rowWidth, sampleCount, firstSample;

static jlong millis(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (jlong) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

JNIEXPORT void JNICALL Java_com_zendeno_agent_java_JavaAgentManager_init0(JNIEnv *env, jclass cls, jstring args, jobjectArray monitorObjects) {
    JavaVM *vm;
    (*env)->GetJavaVM(env, &vm);
    (*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2);
    monitors = (*env)->NewGlobalRef(env, monitorObjects);
    jclass c = (*env)->FindClass(env, "engine/Weaver");
    if (c != NULL) {
        weaver = (*env)->NewGlobalRef(env, c);
        weave = (*env)->GetStaticMethodID(env, c, "weave", "(Ljava/lang/String;[BI)[B");
        /* the weaver's Hook goes on the boot class path, so that the JDK's classes can call it */
        jstring jar = (jstring) (*env)->CallStaticObjectMethod(env, c,
                (*env)->GetStaticMethodID(env, c, "bootJar", "()Ljava/lang/String;"));
        if (jar != NULL && jvmti != NULL) {
            const char *path = (*env)->GetStringUTFChars(env, jar, NULL);
            (*jvmti)->AddToBootstrapClassLoaderSearch(jvmti, path);
            (*env)->ReleaseStringUTFChars(env, jar, path);
            (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "start", "()V"));
        }
    }
}

JNIEXPORT jint JNICALL Java_com_zendeno_agent_java_JavaAgentManager_getPid(JNIEnv *env, jclass cls) {
    return (jint) getpid();
}

/* Loaded by JavaAgentManager.enableJvmti through the attach API: nothing more to set up. */
JNIEXPORT jint JNICALL Agent_OnAttach(JavaVM *vm, char *options, void *reserved) {
    return JNI_OK;
}

static jint methodId(const char *name) {
    jint id = 0;
    pthread_mutex_lock(&lock);
    for (jint i = 0; i < nameCount && id == 0; i++) {
        if (strcmp(names[i], name) == 0) {
            id = i + 1;
        }
    }
    if (id == 0) {
        if (nameCount == nameCapacity) {
            nameCapacity = nameCapacity * 2 + 64;
            names = realloc(names, nameCapacity * sizeof(char *));
        }
        names[nameCount] = strdup(name);
        id = ++nameCount;
    }
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT jint JNICALL Java_com_zendeno_agent_java_Transformer_getMethodId0(JNIEnv *env, jclass cls, jstring name) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    jint id = methodId(chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return id;
}

JNIEXPORT jstring JNICALL Java_com_zendeno_agent_java_Transformer_getMethodName0(JNIEnv *env, jclass cls, jint id) {
    const char *name = NULL;
    pthread_mutex_lock(&lock);
    if (id > 0 && id <= nameCount) {
        name = names[id - 1];
    }
    pthread_mutex_unlock(&lock);
    return name == NULL ? NULL : (*env)->NewStringUTF(env, name);
}

/* The classes go to the weaver, the chosen ones with the id of their dotted name, the others with 0. */
JNIEXPORT jbyteArray JNICALL Java_com_zendeno_agent_java_Transformer_transform0(JNIEnv *env, jclass cls, jstring className,
        jclass redefined, jbyteArray bytes, jboolean instrument, jintArray typeResult) {
    if (weave == NULL || className == NULL) {
        return NULL;
    }
    jint id = 0;
    if (instrument) {
        const char *chars = (*env)->GetStringUTFChars(env, className, NULL);
        char *dotted = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, className, chars);
        for (char *p = dotted; *p; p++) {
            if (*p == '/') {
                *p = '.';
            }
        }
        id = methodId(dotted);
        free(dotted);
    }
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, weaver, weave, className, bytes, id);
}

/* The engine names no overhead classes of its own; those that ThreadManager finds are applied. */
JNIEXPORT jobjectArray JNICALL Java_com_zendeno_agent_java_Transformer_autoTune0(JNIEnv *env, jclass cls) {
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_zendeno_agent_java_Transformer_isAutoTune(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zendeno_agent_Sampler_initNative(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zendeno_agent_Sampler_shouldSample(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_zendeno_agent_Sampler_initDescriptions(JNIEnv *env, jobject self, jobjectArray telemetryNames,
        jintArray groups, jlongArray maxValues) {
    pthread_mutex_lock(&lock);
    descriptions[0] = (*env)->NewGlobalRef(env, telemetryNames);
    descriptions[1] = (*env)->NewGlobalRef(env, groups);
    descriptions[2] = (*env)->NewGlobalRef(env, maxValues);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zendeno_agent_Sampler_doSampling(JNIEnv *env, jobject self, jlong heapSize, jlong freeMemory,
        jintArray threadInfo) {
    jint threadCount = 0;
    jthread *threads;
    if (jvmti != NULL && (*jvmti)->GetAllThreads(jvmti, &threadCount, &threads) == JVMTI_ERROR_NONE) {
        for (jint i = 0; i < threadCount; i++) {
            (*env)->DeleteLocalRef(env, threads[i]);
        }
        (*jvmti)->Deallocate(jvmti, (unsigned char *) threads);
    }
    jint count = (*env)->GetArrayLength(env, threadInfo);
    jint *values = (*env)->GetIntArrayElements(env, threadInfo, NULL);
    pthread_mutex_lock(&lock);
    if (samples == NULL || rowWidth != 4 + count) {
        rowWidth = 4 + count;
        samples = realloc(samples, sizeof(jlong) * rowWidth * MAX_SAMPLES);
        sampleCount = firstSample = 0;
    }
    /* the oldest row is overwritten once the table is full */
    jlong *row = samples + (jlong) rowWidth * ((firstSample + sampleCount) % MAX_SAMPLES);
    if (sampleCount == MAX_SAMPLES) {
        firstSample = (firstSample + 1) % MAX_SAMPLES;
    } else {
        sampleCount++;
    }
    row[0] = millis();
    row[1] = heapSize;
    row[2] = freeMemory;
    row[3] = threadCount;
    for (jint i = 0; i < count; i++) {
        row[4 + i] = values[i];
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseIntArrayElements(env, threadInfo, values, JNI_ABORT);
}

JNIEXPORT jobjectArray JNICALL Java_com_zendeno_agent_java_JFalconRecorder_getTelemetryDescriptions0(JNIEnv *env, jclass cls) {
    if (descriptions[0] == NULL) {
        return NULL;
    }
    jobjectArray result = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/Object"), NULL);
    for (int i = 0; i < 3; i++) {
        (*env)->SetObjectArrayElement(env, result, i, descriptions[i]);
    }
    return result;
}

JNIEXPORT jlongArray JNICALL Java_com_zendeno_agent_java_JFalconRecorder_getTelemetry0(JNIEnv *env, jclass cls, jlong since) {
    pthread_mutex_lock(&lock);
    jint rows = 0;
    for (jint i = 0; i < sampleCount; i++) {
        if (samples[(jlong) rowWidth * ((firstSample + i) % MAX_SAMPLES)] >= since) {
            rows++;
        }
    }
    jlongArray result = (*env)->NewLongArray(env, rows * rowWidth);
    jint n = 0;
    for (jint i = 0; i < sampleCount && result != NULL; i++) {
        jlong *row = samples + (jlong) rowWidth * ((firstSample + i) % MAX_SAMPLES);
        if (row[0] >= since) {
            (*env)->SetLongArrayRegion(env, result, n++ * rowWidth, rowWidth, row);
        }
    }
    pthread_mutex_unlock(&lock);
    return result;
}


/*
 * AnnotationHandler: annotation methods are named methods with ids from the method table; a call
 * tree is the node of the thread's call stack under its innermost annotation method (request) in
 * the agent's CallStacks table while call trees are recorded, 0 else; a call site is a thread's
 * current method, with an id from a table.
 */
typedef struct {
    jlong a, b;
} pair;

static pair *callSites;
static jint callSiteCount, callSiteCapacity;
static jclass callee, callSiteClass, callStacks;
static jmethodID isCallTreeRecording, getThreadManager, getCurrentMethod, newCallSite, getCallStackId;

static jint pairId(pair **table, jint *count, jint *capacity, jlong a, jlong b) {
    jint id = 0;
    pthread_mutex_lock(&lock);
    for (jint i = *count - 1; i >= 0 && id == 0; i--) {
        if ((*table)[i].a == a && (*table)[i].b == b) {
            id = i + 1;
        }
    }
    if (id == 0) {
        if (*count == *capacity) {
            *capacity = *capacity * 2 + 64;
            *table = realloc(*table, *capacity * sizeof(pair));
        }
        (*table)[*count].a = a;
        (*table)[*count].b = b;
        id = ++*count;
    }
    pthread_mutex_unlock(&lock);
    return id;
}

static void initJava(JNIEnv *env) {
    if (callSiteClass == NULL) {
        jclass c = (*env)->FindClass(env, "com/zendeno/agent/InstrumentationCallee");
        isCallTreeRecording = (*env)->GetStaticMethodID(env, c, "isCallTreeRecording", "()Z");
        getThreadManager = (*env)->GetStaticMethodID(env, c, "getThreadManager", "()Lcom/zendeno/agent/ThreadManager;");
        getCurrentMethod = (*env)->GetMethodID(env, (*env)->FindClass(env, "com/zendeno/agent/ThreadManager"), "getCurrentMethod", "()I");
        callee = (*env)->NewGlobalRef(env, c);
        c = (*env)->FindClass(env, "com/zendeno/agent/probe/AnnotationHandler$CallSite");
        newCallSite = (*env)->GetMethodID(env, c, "<init>", "(IJ)V");
        callSiteClass = (*env)->NewGlobalRef(env, c);
        c = (*env)->FindClass(env, "com/zendeno/agent/CallStacks");
        getCallStackId = (*env)->GetStaticMethodID(env, c, "getId", "(Lcom/zendeno/agent/ThreadManager;J)I");
        callStacks = (*env)->NewGlobalRef(env, c);
    }
}

/*
 * Allocations: every rate-th one is recorded with the node of its thread's call stack in the
 * agent's CallStacks table, the id of its class name from the method table, its size and a weak
 * reference that tells whether the object is still alive.
 */
typedef struct {
    jint stack, type;
    jlong size;
    jweak object;
} allocation;

static allocation *recorded;
static jint recordedCount, recordedCapacity, allocationRate = 10;
static jlong allocations;
static jmethodID getClassName;

JNIEXPORT void JNICALL Java_com_zendeno_agent_InstrumentationCalleeSimple_setAllocationRate(JNIEnv *env, jclass cls, jint rate) {
    allocationRate = rate > 0 ? rate : 1;
}

JNIEXPORT void JNICALL Java_com_zendeno_agent_InstrumentationCalleeSimple_registerAllocation0(JNIEnv *env, jclass cls,
        jobject object, jclass type) {
    pthread_mutex_lock(&lock);
    jboolean record = ++allocations % allocationRate == 0;
    pthread_mutex_unlock(&lock);
    if (!record) {
        return;
    }
    initJava(env);
    if (getClassName == NULL) {
        getClassName = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Class"), "getName", "()Ljava/lang/String;");
    }
    jstring name = (jstring) (*env)->CallObjectMethod(env, type, getClassName);
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    allocation a;
    a.type = methodId(chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    a.stack = (*env)->CallStaticIntMethod(env, callStacks, getCallStackId,
            (*env)->CallStaticObjectMethod(env, callee, getThreadManager), (jlong) 0);
    a.size = 0;
    if (jvmti != NULL) {
        (*jvmti)->GetObjectSize(jvmti, object, &a.size);
    }
    a.object = (*env)->NewWeakGlobalRef(env, object);
    pthread_mutex_lock(&lock);
    if (recordedCount == recordedCapacity) {
        recordedCapacity = recordedCapacity * 2 + 1024;
        recorded = realloc(recorded, recordedCapacity * sizeof(allocation));
    }
    recorded[recordedCount++] = a;
    pthread_mutex_unlock(&lock);
}

/* 4 longs per recorded allocation: the call stack node, the class name's id, the size and 1 if alive. */
JNIEXPORT jlongArray JNICALL Java_com_zendeno_agent_InstrumentationCalleeSimple_getAllocations(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jlongArray result = (*env)->NewLongArray(env, recordedCount * 4);
    for (jint i = 0; i < recordedCount && result != NULL; i++) {
        jlong row[4] = {recorded[i].stack, recorded[i].type, recorded[i].size, !(*env)->IsSameObject(env, recorded[i].object, NULL)};
        (*env)->SetLongArrayRegion(env, result, i * 4, 4, row);
    }
    pthread_mutex_unlock(&lock);
    return result;
}

static jlong micros(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}

JNIEXPORT jlong JNICALL Java_com_zendeno_agent_probe_AnnotationHandler_enterAnnotationMethod(JNIEnv *env, jclass cls,
        jstring name, jlong threadId, jboolean isRecording) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    jint id = methodId(chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return id;
}

/* The stand-in keeps no stack of annotation methods, so there is nothing to end. */
JNIEXPORT void JNICALL Java_com_zendeno_agent_probe_AnnotationHandler_exitAnnotationMethod(JNIEnv *env, jclass cls,
        jlong probeContext, jlong threadId) {
}

/* The method id goes in the byte order of the engine's tables, which CallSite turns on little-endian platforms. */
JNIEXPORT jobject JNICALL Java_com_zendeno_agent_probe_AnnotationHandler_getCallSite(JNIEnv *env, jclass cls, jlong threadId) {
    initJava(env);
    jobject manager = (*env)->CallStaticObjectMethod(env, callee, getThreadManager);
    jlong method = (*env)->CallIntMethod(env, manager, getCurrentMethod);
    jint id = pairId(&callSites, &callSiteCount, &callSiteCapacity, threadId, method);
#if __BYTE_ORDER__ == __ORDER_LITTLE_ENDIAN__
    method = (jlong) __builtin_bswap64((unsigned long long) method);
#endif
    return (*env)->NewObject(env, callSiteClass, newCallSite, id, method);
}

/* data: call tree id, thread manager id, time stamp (only with addCurrentTime), times by thread status. */
JNIEXPORT void JNICALL Java_com_zendeno_agent_probe_AnnotationHandler_fillAnnotationInfo(JNIEnv *env, jclass cls,
        jlongArray data, jint type, jboolean addCurrentTime, jlong threadId, jint requestCount, jlongArray requests) {
    initJava(env);
    jlong values[8];
    (*env)->GetLongArrayRegion(env, data, 0, 8, values);
    jlong request = 0;
    if (requestCount > 0 && requestCount <= (*env)->GetArrayLength(env, requests)) {
        (*env)->GetLongArrayRegion(env, requests, requestCount - 1, 1, &request);
    }
    jboolean recording = (*env)->CallStaticBooleanMethod(env, callee, isCallTreeRecording);
    values[0] = recording ? (*env)->CallStaticIntMethod(env, callStacks, getCallStackId,
            (*env)->CallStaticObjectMethod(env, callee, getThreadManager), request) : 0;
    values[1] = threadId;
    jlong now = micros();
    if (addCurrentTime) {
        values[2] = now;
    }
    /* the clock runs for the running and the total time */
    values[3] = now;
    values[4] = values[5] = values[6] = 0;
    values[7] = now;
    (*env)->SetLongArrayRegion(env, data, 0, 8, values);
}

/* The id as it goes into a snapshot, big-endian: 4 bytes if it fits, else 8. */
JNIEXPORT jint JNICALL Java_com_zendeno_agent_probe_AnnotationHandler_getSnapshotId(JNIEnv *env, jclass cls,
        jbyteArray bytes, jlong value) {
    jint length = value == (jint) value ? 4 : 8;
    jbyte out[8];
    for (jint i = 0; i < length; i++) {
        out[i] = (jbyte) (value >> (8 * (length - 1 - i)));
    }
    (*env)->SetByteArrayRegion(env, bytes, 0, length, out);
    return length;
}
