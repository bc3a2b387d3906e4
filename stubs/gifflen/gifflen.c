/*
 * Stand-in for libgifflen, the native GIF encoder that garsavia.photo2gif.Giffle loads; no build
 * of it is served. It encodes with Debian's giflib (libgif-dev): each frame gets its own colour
 * table of at most the colour count given to Init, made by giflib's median cut, so the quality
 * argument has nothing to tune. The file loops forever.
 */
#include <jni.h>
#include <stdbool.h>
#include <stdlib.h>
#include <gif_lib.h>

static GifFileType *gif;
static int width, height, colors, default_delay;

/* Init(file, width, height, colour count, quality, default delay in 1/100 s); 0 on success. */
JNIEXPORT jint JNICALL Java_garsavia_photo2gif_Giffle_Init(JNIEnv *env, jclass cls, jstring file,
        jint w, jint h, jint color_count, jint quality, jint delay)
{
    static GifByteType loop[] = {1, 0, 0};
    const char *path = (*env)->GetStringUTFChars(env, file, NULL);
    int error;

    gif = EGifOpenFileName(path, false, &error);
    (*env)->ReleaseStringUTFChars(env, file, path);
    if (gif == NULL)
        return error;
    width = w;
    height = h;
    colors = color_count < 256 ? color_count : 256;
    default_delay = delay;
    EGifSetGifVersion(gif, true);
    if (EGifPutScreenDesc(gif, w, h, 8, 0, NULL) == GIF_ERROR
            || EGifPutExtensionLeader(gif, APPLICATION_EXT_FUNC_CODE) == GIF_ERROR
            || EGifPutExtensionBlock(gif, 11, "NETSCAPE2.0") == GIF_ERROR
            || EGifPutExtensionBlock(gif, sizeof loop, loop) == GIF_ERROR
            || EGifPutExtensionTrailer(gif) == GIF_ERROR)
        return gif->Error;
    return 0;
}

/* AddFrame(delay in 1/100 s, ARGB pixels of width x height); 0 on success. */
JNIEXPORT jint JNICALL Java_garsavia_photo2gif_Giffle_AddFrame(JNIEnv *env, jclass cls, jint delay,
        jintArray pixels)
{
    int n = width * height, count = colors, result = 0, i;
    GifByteType *red = malloc(4 * n), *green = red + n, *blue = green + n, *indices = blue + n;
    GifColorType palette[256] = {{0}};
    GraphicsControlBlock control = {DISPOSAL_UNSPECIFIED, false, delay > 0 ? delay : default_delay,
            NO_TRANSPARENT_COLOR};
    GifByteType extension[4];
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    ColorMapObject *map;

    for (i = 0; i < n; i++) {
        red[i] = argb[i] >> 16;
        green[i] = argb[i] >> 8;
        blue[i] = argb[i];
    }
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);

    if (GifQuantizeBuffer(width, height, &count, red, green, blue, indices, palette) == GIF_ERROR) {
        free(red);
        return -1;
    }
    map = GifMakeMapObject(1 << GifBitSize(count), palette);
    if (EGifPutExtension(gif, GRAPHICS_EXT_FUNC_CODE, EGifGCBToExtension(&control, extension), extension)
            == GIF_ERROR
            || EGifPutImageDesc(gif, 0, 0, width, height, false, map) == GIF_ERROR
            || EGifPutLine(gif, indices, n) == GIF_ERROR)
        result = gif->Error;
    GifFreeMapObject(map);
    free(red);
    return result;
}

JNIEXPORT void JNICALL Java_garsavia_photo2gif_Giffle_Close(JNIEnv *env, jclass cls)
{
    int error;

    EGifCloseFile(gif, &error);
    gif = NULL;
}
