/* Stand-in for the vendor's fingerprint algorithm, which can't be had: a feature is the mean
 * grey of each cell of an 8 x 8 grid. AgloVerify, the licence check, always refuses. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define CELLS 64

static int feature(JNIEnv *env, jstring s, int *v)
{
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	int ok = strlen(c) == 2 * CELLS;
	for (int i = 0; ok && i < CELLS; i++)
		ok = sscanf(c + 2 * i, "%2X", (unsigned *)&v[i]) == 1;
	(*env)->ReleaseStringUTFChars(env, s, c);
	return ok;
}

static jstring hex(JNIEnv *env, int *v)
{
	char out[2 * CELLS + 1] = "";
	for (int i = 0; v && i < CELLS; i++)
		sprintf(out + 2 * i, "%02X", v[i]);
	return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_zenvozo_verify_GfpVerifyWell_FPGetFeature(JNIEnv *env, jobject obj,
		jstring fp_data, jint width, jint height, jint fpscore)
{
	const char *c = (*env)->GetStringUTFChars(env, fp_data, NULL);
	int n = width * height, sum[CELLS] = {0}, count[CELLS] = {0}, lo = 255, hi = 0;
	int ok = strlen(c) == 2 * n;
	for (int i = 0; ok && i < n; i++) {
		unsigned grey;
		sscanf(c + 2 * i, "%2X", &grey);
		int k = i / width * 8 / height * 8 + i % width * 8 / width;
		sum[k] += grey;
		count[k]++;
	}
	(*env)->ReleaseStringUTFChars(env, fp_data, c);
	for (int k = 0; ok && k < CELLS; k++) {
		sum[k] /= count[k];
		lo = sum[k] < lo ? sum[k] : lo;
		hi = sum[k] > hi ? sum[k] : hi;
	}
	return hex(env, ok && hi - lo >= fpscore ? sum : NULL);
}

JNIEXPORT jstring JNICALL Java_com_zenvozo_verify_GfpVerifyWell_FPGetTemplate(JNIEnv *env, jobject obj,
		jstring fp_feature1, jstring fp_feature2, jstring fp_feature3)
{
	int a[CELLS], b[CELLS], c[CELLS];
	int ok = feature(env, fp_feature1, a) && feature(env, fp_feature2, b) && feature(env, fp_feature3, c);
	for (int i = 0; ok && i < CELLS; i++)
		a[i] = (a[i] + b[i] + c[i]) / 3;
	return hex(env, ok ? a : NULL);
}

JNIEXPORT jint JNICALL Java_com_zenvozo_verify_GfpVerifyWell_FPMatch(JNIEnv *env, jobject obj,
		jstring fp_sb, jstring fp_tz, jint tz_len)
{
	int a[CELLS], b[CELLS], diff = 0;
	if (!feature(env, fp_sb, a) || !feature(env, fp_tz, b))
		return 0;
	for (int i = 0; i < CELLS; i++)
		diff += a[i] > b[i] ? a[i] - b[i] : b[i] - a[i];
	return 100 - diff * 100 / (CELLS * 255);
}

JNIEXPORT jint JNICALL Java_com_zenvozo_verify_GfpVerifyWell_AgloVerify(JNIEnv *env, jobject obj,
		jbyteArray fp_buf, jint fp_len)
{
	return 0;
}
