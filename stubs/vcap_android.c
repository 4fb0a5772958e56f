/*
 * Stand-in for the vendor's neural-net engine libvcap_android, which runs nets on CPU, GPU, DSP
 * and NPU devices and is not to be had here. It gives VcapInstance's native methods an identity
 * net: the model's bytes must be there but their content and all options are ignored, and
 * forward() turns each input tensor into the output of the same name.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct Tensor {
  char *name;
  int shape[4];
  float *data;
  int forwarded; /* an output exists only after a forward since the input was set */
  struct Tensor *next;
} Tensor;

typedef struct {
  Tensor *tensors;
} Net;

#define FN(name) JNICALL Java_com_vivo_vcap_VcapInstance_##name
/* The options that follow the model in each create call; the identity net ignores them. */
#define OPTIONS jboolean isEncrypt, jint logLevel, jstring outFormat, jint precisionMode, \
  jint powerMode, jint threadNumber, jint gpuPriority, jstring gpuCache, jstring dspLibPath, \
  jstring npuCache, jstring npuLibPath

static jlong newNet(int hasModel) {
  return hasModel ? (jlong)(size_t)calloc(1, sizeof(Net)) : 0;
}

static Tensor *find(JNIEnv *env, jlong handle, jstring jname, int create) {
  Net *net = (Net *)(size_t)handle;
  const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
  Tensor *t = net->tensors;
  while (t && strcmp(t->name, name)) t = t->next;
  if (!t && create) {
    t = calloc(1, sizeof(Tensor));
    t->name = strdup(name);
    t->next = net->tensors;
    net->tensors = t;
  }
  (*env)->ReleaseStringUTFChars(env, jname, name);
  return t;
}

/* Keeps the input under its name; NULL for a zero handle or an array too short for its shape. */
static Tensor *setInput(JNIEnv *env, jlong handle, jstring jname, jarray input, jint b, jint c,
                        jint h, jint w) {
  long long n = (long long)b * c * h * w;
  if (!handle || !input || n < 0 || (*env)->GetArrayLength(env, input) < n) return NULL;
  Tensor *t = find(env, handle, jname, 1);
  int shape[4] = {b, c, h, w};
  memcpy(t->shape, shape, sizeof shape);
  free(t->data);
  t->data = malloc(n * sizeof(float) + 1);
  t->forwarded = 0;
  return t;
}

static Tensor *output(JNIEnv *env, jlong handle, jstring jname) {
  Tensor *t = handle ? find(env, handle, jname, 0) : NULL;
  return t && t->forwarded ? t : NULL;
}

static jsize count(Tensor *t) {
  return t->shape[0] * t->shape[1] * t->shape[2] * t->shape[3];
}

JNIEXPORT jstring FN(nativeGetVcapVersion)(JNIEnv *env, jobject thiz, jlong handle) {
  return (*env)->NewStringUTF(env, "vcap_android stand-in 1.0");
}

JNIEXPORT jlong FN(nativeCreateNetWithPath)(JNIEnv *env, jobject thiz, jint runtime,
                                            jstring modelFile, OPTIONS) {
  const char *path = (*env)->GetStringUTFChars(env, modelFile, NULL);
  FILE *f = fopen(path, "rb");
  (*env)->ReleaseStringUTFChars(env, modelFile, path);
  int first = f ? fgetc(f) : EOF;
  if (f) fclose(f);
  return newNet(first != EOF);
}

JNIEXPORT jlong FN(nativeCreateNetWithArray)(JNIEnv *env, jobject thiz, jint runtime,
                                            jbyteArray byteArray, OPTIONS) {
  return newNet((*env)->GetArrayLength(env, byteArray) > 0);
}

JNIEXPORT jlong FN(nativeCreateNetWithMmap)(JNIEnv *env, jobject thiz, jint runtime,
                                            jobject byteBuffer, OPTIONS) {
  return newNet((*env)->GetDirectBufferCapacity(env, byteBuffer) > 0);
}

JNIEXPORT jboolean FN(nativeSetInputFloat)(JNIEnv *env, jobject thiz, jlong handle, jstring name,
                                           jfloatArray input, jint batch, jint channel,
                                           jint height, jint width, jint dataByteSize) {
  Tensor *t = setInput(env, handle, name, input, batch, channel, height, width);
  if (t) (*env)->GetFloatArrayRegion(env, input, 0, count(t), t->data);
  return t != NULL;
}

JNIEXPORT jboolean FN(nativeSetInputByte)(JNIEnv *env, jobject thiz, jlong handle, jstring name,
                                          jbyteArray input, jint batch, jint channel, jint height,
                                          jint width, jint dataByteSize) {
  Tensor *t = setInput(env, handle, name, input, batch, channel, height, width);
  if (!t) return JNI_FALSE;
  jbyte *bytes = (*env)->GetByteArrayElements(env, input, NULL);
  for (jsize i = 0; i < count(t); i++) t->data[i] = (unsigned char)bytes[i];
  (*env)->ReleaseByteArrayElements(env, input, bytes, JNI_ABORT);
  return JNI_TRUE;
}

JNIEXPORT jboolean FN(nativeForward)(JNIEnv *env, jobject thiz, jlong handle) {
  Net *net = (Net *)(size_t)handle;
  if (!net || !net->tensors) return JNI_FALSE;
  for (Tensor *t = net->tensors; t; t = t->next) t->forwarded = 1;
  return JNI_TRUE;
}

JNIEXPORT jboolean FN(nativeGetOutputFloat)(JNIEnv *env, jobject thiz, jlong handle,
                                            jstring name, jfloatArray out) {
  Tensor *t = output(env, handle, name);
  if (!t || !out || (*env)->GetArrayLength(env, out) < count(t)) return JNI_FALSE;
  (*env)->SetFloatArrayRegion(env, out, 0, count(t), t->data);
  return JNI_TRUE;
}

JNIEXPORT jintArray FN(nativeGetOutputShape)(JNIEnv *env, jobject thiz, jlong handle,
                                             jstring name) {
  Tensor *t = output(env, handle, name);
  if (!t) return NULL;
  jintArray shape = (*env)->NewIntArray(env, 4);
  (*env)->SetIntArrayRegion(env, shape, 0, 4, t->shape);
  return shape;
}

JNIEXPORT void FN(nativeRelease)(JNIEnv *env, jobject thiz, jlong handle) {
  Net *net = (Net *)(size_t)handle;
  if (!net) return;
  while (net->tensors) {
    Tensor *t = net->tensors;
    net->tensors = t->next;
    free(t->name);
    free(t->data);
    free(t);
  }
  free(net);
}

/* Where a DSP runtime looks for its libraries. */
JNIEXPORT void FN(nativeAdspLibraryPath)(JNIEnv *env, jobject thiz, jstring path) {
  if (!path) return;
  const char *p = (*env)->GetStringUTFChars(env, path, NULL);
  setenv("ADSP_LIBRARY_PATH", p, 1);
  (*env)->ReleaseStringUTFChars(env, path, p);
}
