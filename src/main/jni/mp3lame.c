/*
 * JNI glue for the app's MP3 encoder over LAME: SurfaceViewPlayVideoActivity and
 * DynamicVoiceActivity record headerless big-endian 16-bit mono PCM and encode it to MP3 here.
 * Both declare initEncoder(a, sampleRate, bitRate, b, quality) and pass (1, 11025, 128, 1, 2);
 * the first and fourth numbers are the channel count and the mode, in either order.
 */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

#define SAMPLES 8192

static lame_global_flags *gf = NULL;

static void init_encoder(jint channels, jint sample_rate, jint bit_rate, jint mode, jint quality)
{
	if (gf != NULL) {
		lame_close(gf);
	}
	gf = lame_init();
	lame_set_num_channels(gf, channels);
	lame_set_in_samplerate(gf, sample_rate);
	lame_set_out_samplerate(gf, sample_rate);
	lame_set_brate(gf, bit_rate);
	lame_set_mode(gf, channels == 1 ? MONO : (MPEG_mode) mode);
	lame_set_quality(gf, quality);
	if (lame_init_params(gf) < 0) {
		lame_close(gf);
		gf = NULL;
	}
}

/* Answers 0 on success, -1 when the encoder is not ready or a file cannot be opened. */
static jint encode_file(JNIEnv *env, jstring in_path, jstring out_path)
{
	const char *in_name = (*env)->GetStringUTFChars(env, in_path, NULL);
	const char *out_name = (*env)->GetStringUTFChars(env, out_path, NULL);
	FILE *in = gf == NULL ? NULL : fopen(in_name, "rb");
	FILE *out = in == NULL ? NULL : fopen(out_name, "wb");
	jint result = -1;
	if (out != NULL) {
		unsigned char raw[SAMPLES * 2];
		short pcm[SAMPLES];
		unsigned char mp3[SAMPLES + SAMPLES / 4 + 7200];
		size_t bytes;
		int encoded;
		while ((bytes = fread(raw, 1, sizeof raw, in)) >= 2) {
			int n = (int) (bytes / 2), i;
			for (i = 0; i < n; i++) {
				pcm[i] = (short) ((raw[2 * i] << 8) | raw[2 * i + 1]);
			}
			encoded = lame_encode_buffer(gf, pcm, pcm, n, mp3, sizeof mp3);
			if (encoded > 0) {
				fwrite(mp3, 1, encoded, out);
			}
		}
		encoded = lame_encode_flush(gf, mp3, sizeof mp3);
		if (encoded > 0) {
			fwrite(mp3, 1, encoded, out);
		}
		result = 0;
	}
	if (out != NULL) {
		fclose(out);
	}
	if (in != NULL) {
		fclose(in);
	}
	(*env)->ReleaseStringUTFChars(env, in_path, in_name);
	(*env)->ReleaseStringUTFChars(env, out_path, out_name);
	return result;
}

static void destroy_encoder(void)
{
	if (gf != NULL) {
		lame_close(gf);
		gf = NULL;
	}
}

JNIEXPORT void JNICALL Java_com_valrirex_SurfaceViewPlayVideoActivity_initEncoder(JNIEnv *env, jobject self,
		jint channel, jint sample_rate, jint bit_rate, jint mode, jint quality)
{
	init_encoder(channel, sample_rate, bit_rate, mode, quality);
}

JNIEXPORT jint JNICALL Java_com_valrirex_SurfaceViewPlayVideoActivity_encodeFile(JNIEnv *env, jobject self,
		jstring raw_path, jstring mp3_path)
{
	return encode_file(env, raw_path, mp3_path);
}

JNIEXPORT void JNICALL Java_com_valrirex_SurfaceViewPlayVideoActivity_destroyEncoder(JNIEnv *env, jobject self)
{
	destroy_encoder();
}

JNIEXPORT void JNICALL Java_com_valrirex_DynamicVoiceActivity_initEncoder(JNIEnv *env, jobject self,
		jint mode, jint sample_rate, jint bit_rate, jint channels, jint quality)
{
	init_encoder(channels, sample_rate, bit_rate, mode, quality);
}

JNIEXPORT jint JNICALL Java_com_valrirex_DynamicVoiceActivity_encodeFile(JNIEnv *env, jobject self,
		jstring input, jstring output)
{
	return encode_file(env, input, output);
}

JNIEXPORT void JNICALL Java_com_valrirex_DynamicVoiceActivity_destroyEncoder(JNIEnv *env, jobject self)
{
	destroy_encoder();
}
