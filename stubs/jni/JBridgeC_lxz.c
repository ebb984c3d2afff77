/*
 * Stand-in for the navigation engine library JBridgeC_lxz, which is not in the project. It is no
 * engine and draws no map: it logs each call through android.util.Log under the tag JBridgeC_lxz,
 * keeps the screen size and the last touched point, draws a plain frame with a marker at that
 * point, keeps an input line and calls NavigationService back as the engine does.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TAG "JBridgeC_lxz"
#define BMP_HEADER 66
#define BACKGROUND 0x3186 /* dark grey, RGB565 */
#define MARKER 0xF800     /* red, RGB565 */
#define MARKER_HALF 4
#define INPUT_MAX 256

static int width;
static int height;
static int touchX = -1;
static int touchY = -1;
static unsigned char input[INPUT_MAX];
static int inputLength;

static void logd(JNIEnv *env, const char *format, ...)
{
	char message[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(message, sizeof message, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	if (log == NULL) {
		return;
	}
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, TAG);
	jstring text = (*env)->NewStringUTF(env, message);
	(*env)->CallStaticIntMethod(env, log, d, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

static void callVoid(JNIEnv *env, jobject service, const char *name, const char *signature, ...)
{
	va_list args;
	jclass type = (*env)->GetObjectClass(env, service);
	jmethodID method = (*env)->GetMethodID(env, type, name, signature);
	if (method != NULL) {
		va_start(args, signature);
		(*env)->CallVoidMethodV(env, service, method, args);
		va_end(args);
	}
	(*env)->DeleteLocalRef(env, type);
}

static void logInput(JNIEnv *env, const char *call)
{
	char hex[INPUT_MAX * 2 + 1];
	int i;
	for (i = 0; i < inputLength; i++) {
		sprintf(hex + i * 2, "%02X", input[i]);
	}
	hex[inputLength * 2] = '\0';
	logd(env, "%s %s", call, hex);
}

JNIEXPORT void JNICALL Java_com_bridevel_NavigationService_setScreenWidthAndHeight(JNIEnv *env, jobject service, jint w, jint h)
{
	width = w;
	height = h;
	logd(env, "setScreenWidthAndHeight %d %d", w, h);
}

JNIEXPORT void JNICALL Java_com_bridevel_NavigationService_SystemStart(JNIEnv *env, jobject service, jint a, jint b, jint c, jbyteArray d)
{
	touchX = touchY = -1;
	inputLength = 0;
	logd(env, "SystemStart %d %d %d", a, b, c);
	jclass type = (*env)->GetObjectClass(env, service);
	jmethodID cbSetRootPath = (*env)->GetMethodID(env, type, "cbSetRootPath", "()Ljava/lang/String;");
	jstring root = (jstring) (*env)->CallObjectMethod(env, service, cbSetRootPath);
	if (root != NULL) {
		const char *path = (*env)->GetStringUTFChars(env, root, NULL);
		logd(env, "root path %s", path);
		(*env)->ReleaseStringUTFChars(env, root, path);
	} else {
		logd(env, "root path (none)");
	}
	(*env)->DeleteLocalRef(env, type);
	callVoid(env, service, "cbInfomUpdateWindow", "(Z)V", JNI_TRUE);
}

JNIEXPORT jboolean JNICALL Java_com_bridevel_NavigationService_isMute(JNIEnv *env, jobject service)
{
	logd(env, "isMute false");
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_bridevel_NavigationService_NaviMsgInput(JNIEnv *env, jobject service, jint category, jint type, jint wPara, jint lPara)
{
	logd(env, "NaviMsgInput %d %d %d %d", category, type, wPara, lPara);
	if (category == 1) {
		touchX = lPara & 0xFFFF;
		touchY = (lPara >> 16) & 0xFFFF;
		callVoid(env, service, "cbInfomUpdateWindow", "(Z)V", JNI_TRUE);
	}
}

static void put16(unsigned char *p, int v)
{
	p[0] = v & 0xFF;
	p[1] = (v >> 8) & 0xFF;
}

static void put32(unsigned char *p, int v)
{
	put16(p, v);
	put16(p + 2, v >> 16);
}

/* A 16-bit bottom-up BMP: file header, info header, RGB565 masks, then the pixels. */
JNIEXPORT void JNICALL Java_com_bridevel_NavigationService_GetBmpBits(JNIEnv *env, jobject service, jbyteArray buffer)
{
	int size = BMP_HEADER + width * height * 2;
	int length = (*env)->GetArrayLength(env, buffer);
	unsigned char *frame = calloc(size, 1);
	int x, y;
	if (frame == NULL) {
		return;
	}
	frame[0] = 'B';
	frame[1] = 'M';
	put32(frame + 2, size);
	put32(frame + 10, BMP_HEADER);
	put32(frame + 14, 40);
	put32(frame + 18, width);
	put32(frame + 22, height);
	put16(frame + 26, 1);
	put16(frame + 28, 16);
	put32(frame + 30, 3);
	put32(frame + 34, width * height * 2);
	put32(frame + 54, 0xF800);
	put32(frame + 58, 0x07E0);
	put32(frame + 62, 0x001F);
	for (y = 0; y < height; y++) {
		unsigned char *row = frame + BMP_HEADER + (height - 1 - y) * width * 2;
		for (x = 0; x < width; x++) {
			int marked = touchX >= 0 && abs(x - touchX) <= MARKER_HALF && abs(y - touchY) <= MARKER_HALF;
			put16(row + x * 2, marked ? MARKER : BACKGROUND);
		}
	}
	(*env)->SetByteArrayRegion(env, buffer, 0, size < length ? size : length, (jbyte *) frame);
	free(frame);
	logd(env, "GetBmpBits %dx%d into %d bytes", width, height, length);
}

JNIEXPORT void JNICALL Java_com_bridevel_NavigationService_sendGPSNmeaData(JNIEnv *env, jobject service, jbyteArray data, jint tag)
{
	int length = (*env)->GetArrayLength(env, data);
	char *sentence = calloc(length + 1, 1);
	if (sentence == NULL) {
		return;
	}
	(*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) sentence);
	logd(env, "sendGPSNmeaData %d %s", tag, sentence);
	free(sentence);
}

JNIEXPORT void JNICALL Java_com_bridevel_NavigationService_setInputText(JNIEnv *env, jobject service, jbyteArray text)
{
	int length = (*env)->GetArrayLength(env, text);
	if (inputLength + length <= INPUT_MAX) {
		(*env)->GetByteArrayRegion(env, text, 0, length, (jbyte *) (input + inputLength));
		inputLength += length;
	}
	logInput(env, "setInputText");
}

/* Removes the last character: two bytes where it is a GBK double-byte one. */
JNIEXPORT void JNICALL Java_com_bridevel_NavigationService_setInputBackSpace(JNIEnv *env, jobject service)
{
	int i = 0;
	int last = 0;
	while (i < inputLength) {
		last = i;
		i += (input[i] >= 0x81 && i + 1 < inputLength) ? 2 : 1;
	}
	inputLength = last;
	logInput(env, "setInputBackSpace");
}

JNIEXPORT void JNICALL Java_com_bridevel_NavigationService_systemExit(JNIEnv *env, jobject service)
{
	logd(env, "systemExit");
	callVoid(env, service, "CloseNavi", "()V");
}
