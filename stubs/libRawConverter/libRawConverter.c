/*
 * Stand-in for the native half of com.dalrivio.rawConversion.LibRawConverter (libRawConverter.so):
 * a small JNI layer over Debian's LibRaw (libraw-dev). It opens and unpacks a camera raw file and
 * hands the Java peer the metadata, the CFA layout and the visible 16-bit CFA mosaic.
 * Built by build.sh (called from the Maven build).
 */
#include <jni.h>
#include <string.h>
#include <libraw/libraw.h>

static libraw_data_t *handle(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fid = (*env)->GetFieldID(env, cls, "nativeHandle", "J");
    return (libraw_data_t *) (intptr_t) (*env)->GetLongField(env, self, fid);
}

static void setHandle(JNIEnv *env, jobject self, libraw_data_t *data) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fid = (*env)->GetFieldID(env, cls, "nativeHandle", "J");
    (*env)->SetLongField(env, self, fid, (jlong) (intptr_t) data);
}

JNIEXPORT jint JNICALL Java_com_dalrivio_rawConversion_LibRawConverter_nativeOpen(JNIEnv *env, jobject self, jstring path) {
    libraw_data_t *data = libraw_init(0);
    if (data == NULL) return LIBRAW_UNSPECIFIED_ERROR;
    setHandle(env, self, data);
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    int code = libraw_open_file(data, file);
    (*env)->ReleaseStringUTFChars(env, path, file);
    return code;
}

JNIEXPORT jint JNICALL Java_com_dalrivio_rawConversion_LibRawConverter_nativeUnpack(JNIEnv *env, jobject self) {
    libraw_data_t *data = handle(env, self);
    return data == NULL ? LIBRAW_OUT_OF_ORDER_CALL : libraw_unpack(data);
}

/* shutter, iso, aperture, focal length, timestamp, black, maximum, cam_mul[4], pre_mul[4],
   raw width, raw height, width, height, top margin, left margin, filters, colors, raw bits,
   cblack[4], flip (LibRaw's turn of the image: 3, 5, 6 for EXIF orientations 3, 8, 6),
   rgb_cam[3][3] (camera RGB to sRGB, row by row) */
JNIEXPORT jdoubleArray JNICALL Java_com_dalrivio_rawConversion_LibRawConverter_nativeNumbers(JNIEnv *env, jobject self) {
    libraw_data_t *d = handle(env, self);
    jdouble v[40];
    memset(v, 0, sizeof(v));
    if (d != NULL) {
        v[0] = d->other.shutter; v[1] = d->other.iso_speed; v[2] = d->other.aperture;
        v[3] = d->other.focal_len; v[4] = (jdouble) d->other.timestamp;
        v[5] = d->color.black; v[6] = d->color.maximum;
        for (int i = 0; i < 4; i++) { v[7 + i] = d->color.cam_mul[i]; v[11 + i] = d->color.pre_mul[i]; }
        v[15] = d->sizes.raw_width; v[16] = d->sizes.raw_height; v[17] = d->sizes.width;
        v[18] = d->sizes.height; v[19] = d->sizes.top_margin; v[20] = d->sizes.left_margin;
        v[21] = (jdouble) d->idata.filters; v[22] = d->idata.colors; v[23] = d->color.raw_bps;
        for (int i = 0; i < 4; i++) v[24 + i] = d->color.cblack[i];
        v[28] = d->sizes.flip;
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) v[31 + 3 * i + j] = d->color.rgb_cam[i][j];
    }
    jdoubleArray out = (*env)->NewDoubleArray(env, 40);
    (*env)->SetDoubleArrayRegion(env, out, 0, 40, v);
    return out;
}

/* make, model, colour letters (cdesc), CFA pattern row by row (2x2 Bayer or 6x6 X-Trans) */
JNIEXPORT jobjectArray JNICALL Java_com_dalrivio_rawConversion_LibRawConverter_nativeStrings(JNIEnv *env, jobject self) {
    libraw_data_t *d = handle(env, self);
    char pattern[37];
    memset(pattern, 0, sizeof(pattern));
    if (d != NULL && d->idata.filters != 0) {
        int size = d->idata.filters == 9 ? 6 : 2;
        for (int row = 0; row < size; row++)
            for (int col = 0; col < size; col++) {
                int color = libraw_COLOR(d, row, col);
                char letter = (color >= 0 && color < 4) ? d->idata.cdesc[color] : 'G';
                pattern[row * size + col] = letter == 'E' ? 'G' : letter;
            }
    }
    jobjectArray out = (*env)->NewObjectArray(env, 4, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, out, 0, (*env)->NewStringUTF(env, d ? d->idata.make : ""));
    (*env)->SetObjectArrayElement(env, out, 1, (*env)->NewStringUTF(env, d ? d->idata.model : ""));
    (*env)->SetObjectArrayElement(env, out, 2, (*env)->NewStringUTF(env, d ? d->idata.cdesc : ""));
    (*env)->SetObjectArrayElement(env, out, 3, (*env)->NewStringUTF(env, pattern));
    return out;
}

/* the visible area of the CFA mosaic, row by row, or null when the file holds no mosaic */
JNIEXPORT jshortArray JNICALL Java_com_dalrivio_rawConversion_LibRawConverter_nativeRawImage(JNIEnv *env, jobject self) {
    libraw_data_t *d = handle(env, self);
    if (d == NULL || d->rawdata.raw_image == NULL) return NULL;
    int width = d->sizes.width, height = d->sizes.height;
    int pitch = d->sizes.raw_pitch / 2;
    jshortArray out = (*env)->NewShortArray(env, width * height);
    for (int row = 0; row < height; row++) {
        unsigned short *line = d->rawdata.raw_image + (size_t) (row + d->sizes.top_margin) * pitch + d->sizes.left_margin;
        (*env)->SetShortArrayRegion(env, out, row * width, width, (const jshort *) line);
    }
    return out;
}

JNIEXPORT void JNICALL Java_com_dalrivio_rawConversion_LibRawConverter_nativeClose(JNIEnv *env, jobject self) {
    libraw_data_t *d = handle(env, self);
    if (d != NULL) {
        libraw_close(d);
        setHandle(env, self, NULL);
    }
}
