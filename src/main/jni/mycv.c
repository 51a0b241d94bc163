/*
 * mycv: the native stereo routines behind mycv.java.
 *
 * Pixels come in as ARGB ints, row by row. The preview pair is mixed half and half into a 24-bit
 * BMP for the adjust page; the full-size pair is cut to the overlap of the moved right image and
 * written as two JPEG files for the GIF.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>

typedef struct {
    jint *pixels;
    int w, h;
} Image;

static Image previewL, previewR, stereoL, stereoR;
static unsigned char *adjustedBmp;
static int adjustedBmpSize;

static void freeImage(Image *img) {
    free(img->pixels);
    img->pixels = NULL;
    img->w = img->h = 0;
}

static jboolean storeImage(JNIEnv *env, Image *img, jintArray pixels, jint w, jint h) {
    freeImage(img);
    if (pixels == NULL || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, pixels) < (jlong) w * h) {
        return JNI_FALSE;
    }
    img->pixels = malloc((size_t) w * h * sizeof(jint));
    if (img->pixels == NULL) {
        return JNI_FALSE;
    }
    (*env)->GetIntArrayRegion(env, pixels, 0, w * h, img->pixels);
    img->w = w;
    img->h = h;
    return JNI_TRUE;
}

/*
 * Where the pixel (x, y) of the left image's frame falls in the right image, once the right image
 * is turned by angle degrees about its centre (positive is counter-clockwise on screen, whose y
 * axis points down) and moved by the offsets (positive offsetX moves it left, positive offsetY
 * up). Returns the right image's pixel, or -1 where the moved right image has none.
 */
static int rightIndexAt(const Image *right, int x, int y, int offsetX, int offsetY, double c, double s) {
    double cx = right->w / 2.0, cy = right->h / 2.0;
    double dx = x + offsetX - cx, dy = y + offsetY - cy;
    int sx = (int) floor(cx + dx * c - dy * s + 0.5);
    int sy = (int) floor(cy + dx * s + dy * c + 0.5);
    if (sx < 0 || sy < 0 || sx >= right->w || sy >= right->h) {
        return -1;
    }
    return sy * right->w + sx;
}

static void putLittleEndian(unsigned char *p, unsigned int v) {
    p[0] = v & 0xFF;
    p[1] = (v >> 8) & 0xFF;
    p[2] = (v >> 16) & 0xFF;
    p[3] = (v >> 24) & 0xFF;
}

JNIEXPORT jboolean JNICALL Java_com_calretro_gif3d_free_mycv_setSourceImageL(JNIEnv *env, jobject obj, jintArray imageL, jint w, jint h) {
    return storeImage(env, &previewL, imageL, w, h);
}

JNIEXPORT jboolean JNICALL Java_com_calretro_gif3d_free_mycv_setSourceImageR(JNIEnv *env, jobject obj, jintArray imageR, jint w, jint h) {
    return storeImage(env, &previewR, imageR, w, h);
}

JNIEXPORT jboolean JNICALL Java_com_calretro_gif3d_free_mycv_setSourceImageLforStereo(JNIEnv *env, jobject obj, jintArray imageL, jint w, jint h) {
    return storeImage(env, &stereoL, imageL, w, h);
}

JNIEXPORT jboolean JNICALL Java_com_calretro_gif3d_free_mycv_setSourceImageRforStereo(JNIEnv *env, jobject obj, jintArray imageR, jint w, jint h, jint max_x, jint max_y) {
    return storeImage(env, &stereoR, imageR, w, h);
}

/* Builds the preview on the left image's size as a 24-bit BMP: rows bottom-up, padded to 4 bytes. */
JNIEXPORT void JNICALL Java_com_calretro_gif3d_free_mycv_adjustImages(JNIEnv *env, jobject obj, jint offsetX, jint offsetY, jfloat skew) {
    if (previewL.pixels == NULL || previewR.pixels == NULL) {
        return;
    }
    int w = previewL.w, h = previewL.h;
    int rowSize = (w * 3 + 3) & ~3;
    int size = 54 + rowSize * h;
    unsigned char *bmp = calloc(size, 1);
    if (bmp == NULL) {
        return;
    }
    bmp[0] = 'B';
    bmp[1] = 'M';
    putLittleEndian(bmp + 2, size);
    putLittleEndian(bmp + 10, 54);
    putLittleEndian(bmp + 14, 40);
    putLittleEndian(bmp + 18, w);
    putLittleEndian(bmp + 22, h);
    bmp[26] = 1;
    bmp[28] = 24;
    putLittleEndian(bmp + 34, rowSize * h);

    double angle = skew * M_PI / 180.0, c = cos(angle), s = sin(angle);
    for (int y = 0; y < h; y++) {
        unsigned char *row = bmp + 54 + (size_t) (h - 1 - y) * rowSize;
        for (int x = 0; x < w; x++) {
            unsigned int left = previewL.pixels[y * w + x];
            unsigned int mixed = left;
            int r = rightIndexAt(&previewR, x, y, offsetX, offsetY, c, s);
            if (r >= 0) {
                unsigned int right = previewR.pixels[r];
                mixed = ((left & 0xFEFEFE) >> 1) + ((right & 0xFEFEFE) >> 1) + (left & right & 0x010101);
            }
            row[x * 3] = mixed & 0xFF;
            row[x * 3 + 1] = (mixed >> 8) & 0xFF;
            row[x * 3 + 2] = (mixed >> 16) & 0xFF;
        }
    }
    free(adjustedBmp);
    adjustedBmp = bmp;
    adjustedBmpSize = size;
}

JNIEXPORT jbyteArray JNICALL Java_com_calretro_gif3d_free_mycv_getAdjustedImage(JNIEnv *env, jobject obj) {
    if (adjustedBmp == NULL) {
        return NULL;
    }
    jbyteArray result = (*env)->NewByteArray(env, adjustedBmpSize);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, adjustedBmpSize, (const jbyte *) adjustedBmp);
    }
    return result;
}

static int writeJpeg(const char *path, const unsigned char *rgb, int w, int h) {
    FILE *file = fopen(path, "wb");
    if (file == NULL) {
        return 0;
    }
    struct jpeg_compress_struct cinfo;
    struct jpeg_error_mgr jerr;
    cinfo.err = jpeg_std_error(&jerr);
    jpeg_create_compress(&cinfo);
    jpeg_stdio_dest(&cinfo, file);
    cinfo.image_width = w;
    cinfo.image_height = h;
    cinfo.input_components = 3;
    cinfo.in_color_space = JCS_RGB;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, 90, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    while (cinfo.next_scanline < cinfo.image_height) {
        JSAMPROW row = (JSAMPROW) (rgb + (size_t) cinfo.next_scanline * w * 3);
        jpeg_write_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    fclose(file);
    return 1;
}

static void putRgb(unsigned char *p, unsigned int argb) {
    p[0] = (argb >> 16) & 0xFF;
    p[1] = (argb >> 8) & 0xFF;
    p[2] = argb & 0xFF;
}

/*
 * Moves the stereo right image as adjustImages does, cuts both to the rectangle where the moved
 * right image's bounds overlap the left image, and writes the two as JPEG files of one size. Where
 * the turned right image leaves a corner empty, its frame takes the left pixel.
 */
JNIEXPORT void JNICALL Java_com_calretro_gif3d_free_mycv_saveStereoImages(JNIEnv *env, jobject obj, jstring path_Left, jstring path_Right, jint posX, jint posY, jfloat xfactor) {
    if (stereoL.pixels == NULL || stereoR.pixels == NULL) {
        return;
    }
    int x0 = -posX > 0 ? -posX : 0;
    int y0 = -posY > 0 ? -posY : 0;
    int x1 = stereoR.w - posX < stereoL.w ? stereoR.w - posX : stereoL.w;
    int y1 = stereoR.h - posY < stereoL.h ? stereoR.h - posY : stereoL.h;
    int w = x1 - x0, h = y1 - y0;
    if (w <= 0 || h <= 0) {
        return;
    }
    unsigned char *left = malloc((size_t) w * h * 3);
    unsigned char *right = malloc((size_t) w * h * 3);
    if (left != NULL && right != NULL) {
        double angle = xfactor * M_PI / 180.0, c = cos(angle), s = sin(angle);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                unsigned int l = stereoL.pixels[(y + y0) * stereoL.w + x + x0];
                int r = rightIndexAt(&stereoR, x + x0, y + y0, posX, posY, c, s);
                putRgb(left + ((size_t) y * w + x) * 3, l);
                putRgb(right + ((size_t) y * w + x) * 3, r >= 0 ? (unsigned int) stereoR.pixels[r] : l);
            }
        }
        const char *pathL = (*env)->GetStringUTFChars(env, path_Left, NULL);
        const char *pathR = (*env)->GetStringUTFChars(env, path_Right, NULL);
        writeJpeg(pathL, left, w, h);
        writeJpeg(pathR, right, w, h);
        (*env)->ReleaseStringUTFChars(env, path_Left, pathL);
        (*env)->ReleaseStringUTFChars(env, path_Right, pathR);
    }
    free(left);
    free(right);
}

JNIEXPORT void JNICALL Java_com_calretro_gif3d_free_mycv_releaseImages(JNIEnv *env, jobject obj) {
    freeImage(&previewL);
    freeImage(&previewR);
    freeImage(&stereoL);
    freeImage(&stereoR);
    free(adjustedBmp);
    adjustedBmp = NULL;
    adjustedBmpSize = 0;
}
