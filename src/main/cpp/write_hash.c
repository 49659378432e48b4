/*
 * write-hash-lib: native methods of jp.co.telvezo.smartfield.util.FileUtils.
 *
 * The hash is a JPEG comment segment (COM, 0xFFFE) placed after SOI and the APPn segments that
 * follow it (so JFIF/Exif stay first):
 *
 *   FF FE <length, 2 bytes big endian> "HASH-SHA256:" <64 lowercase hex digits>
 *
 * The digest is SHA-256 of the file without that segment, i.e. of the picture as it was before
 * the hash was written. Decoders skip COM segments, so the picture stays a valid JPEG.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "sha256.h"

#define HASH_PREFIX "HASH-SHA256:"
#define HASH_PREFIX_LEN (sizeof(HASH_PREFIX) - 1)
#define HASH_HEX_LEN (SHA256_DIGEST_SIZE * 2)
#define HASH_PAYLOAD_LEN (HASH_PREFIX_LEN + HASH_HEX_LEN)
#define HASH_SEGMENT_LEN (4 + HASH_PAYLOAD_LEN) /* marker, length and payload */

/* Results; writeHash returns 0 on success, checkHash 1 when the hash holds. */
#define RESULT_OK 0
#define RESULT_HASH_HOLDS 1
#define ERR_ARGUMENT (-1)
#define ERR_READ (-2)
#define ERR_NOT_JPEG (-3)
#define ERR_MEMORY (-4)
#define ERR_WRITE (-5)

#define MARKER_SOI 0xD8
#define MARKER_SOS 0xDA
#define MARKER_EOI 0xD9
#define MARKER_COM 0xFE

typedef struct {
    size_t insert_at;   /* where a new hash segment goes: after SOI and the leading APPn segments */
    size_t hash_at;     /* offset of the hash segment found, or 0 if none */
    size_t hash_len;    /* its whole length including the marker */
} jpeg_layout;

static int read_file(const char *path, unsigned char **data, size_t *size)
{
    FILE *fp = fopen(path, "rb");
    long length;
    unsigned char *buffer;

    if (fp == NULL) {
        return ERR_READ;
    }
    if (fseek(fp, 0, SEEK_END) != 0 || (length = ftell(fp)) < 0 || fseek(fp, 0, SEEK_SET) != 0) {
        fclose(fp);
        return ERR_READ;
    }
    buffer = malloc(length > 0 ? (size_t)length : 1);
    if (buffer == NULL) {
        fclose(fp);
        return ERR_MEMORY;
    }
    if (fread(buffer, 1, (size_t)length, fp) != (size_t)length) {
        free(buffer);
        fclose(fp);
        return ERR_READ;
    }
    fclose(fp);
    *data = buffer;
    *size = (size_t)length;
    return RESULT_OK;
}

static int is_hash_segment(const unsigned char *data, size_t size, size_t pos, size_t seg_len)
{
    return data[pos + 1] == MARKER_COM && seg_len == HASH_SEGMENT_LEN && pos + seg_len <= size
            && memcmp(data + pos + 4, HASH_PREFIX, HASH_PREFIX_LEN) == 0;
}

/*
 * Walks the header segments up to SOS. Returns ERR_NOT_JPEG if the data is no JPEG or a segment
 * runs past the end.
 */
static int parse_jpeg(const unsigned char *data, size_t size, jpeg_layout *layout)
{
    size_t pos = 2;
    int leading_app = 1;

    if (size < 4 || data[0] != 0xFF || data[1] != MARKER_SOI) {
        return ERR_NOT_JPEG;
    }
    layout->insert_at = 2;
    layout->hash_at = 0;
    layout->hash_len = 0;

    for (;;) {
        unsigned char marker;
        size_t seg_len;

        if (pos + 1 >= size || data[pos] != 0xFF) {
            return ERR_NOT_JPEG;
        }
        /* Fill bytes (0xFF) may stand before a marker. */
        while (pos + 1 < size && data[pos + 1] == 0xFF) {
            pos++;
        }
        if (pos + 1 >= size) {
            return ERR_NOT_JPEG;
        }
        marker = data[pos + 1];
        if (marker == MARKER_SOS || marker == MARKER_EOI) {
            return RESULT_OK;
        }
        if (marker == MARKER_SOI || marker == 0x00 || (marker >= 0xD0 && marker <= 0xD7) || marker == 0x01) {
            /* No length follows these; none belongs in the header. */
            return ERR_NOT_JPEG;
        }
        if (pos + 3 >= size) {
            return ERR_NOT_JPEG;
        }
        seg_len = 2 + (((size_t)data[pos + 2] << 8) | data[pos + 3]);
        if (seg_len < 4 || pos + seg_len > size) {
            return ERR_NOT_JPEG;
        }
        if (layout->hash_at == 0 && is_hash_segment(data, size, pos, seg_len)) {
            layout->hash_at = pos;
            layout->hash_len = seg_len;
        }
        if (leading_app && marker >= 0xE0 && marker <= 0xEF) {
            layout->insert_at = pos + seg_len;
        } else {
            leading_app = 0;
        }
        pos += seg_len;
    }
}

/* SHA-256 of data with the bytes [skip_at, skip_at + skip_len) left out, as hex. */
static void hash_hex(const unsigned char *data, size_t size, size_t skip_at, size_t skip_len,
                     char hex[HASH_HEX_LEN + 1])
{
    static const char digits[] = "0123456789abcdef";
    sha256_ctx ctx;
    uint8_t digest[SHA256_DIGEST_SIZE];
    int i;

    sha256_init(&ctx);
    sha256_update(&ctx, data, skip_at);
    sha256_update(&ctx, data + skip_at + skip_len, size - skip_at - skip_len);
    sha256_final(&ctx, digest);
    for (i = 0; i < SHA256_DIGEST_SIZE; i++) {
        hex[i * 2] = digits[digest[i] >> 4];
        hex[i * 2 + 1] = digits[digest[i] & 0x0F];
    }
    hex[HASH_HEX_LEN] = '\0';
}

/*
 * Copies the JPEG at path to hashed_path with the hash segment inserted. A hash segment already
 * in the source is replaced.
 */
static int write_hash(const char *path, const char *hashed_path)
{
    unsigned char *data = NULL;
    size_t size = 0;
    jpeg_layout layout;
    unsigned char segment[HASH_SEGMENT_LEN];
    char hex[HASH_HEX_LEN + 1];
    FILE *fp;
    int result = read_file(path, &data, &size);

    if (result != RESULT_OK) {
        return result;
    }
    result = parse_jpeg(data, size, &layout);
    if (result == RESULT_OK && layout.hash_len > 0) {
        /* Drop the old segment; the picture is then as it was before it was hashed. */
        memmove(data + layout.hash_at, data + layout.hash_at + layout.hash_len,
                size - layout.hash_at - layout.hash_len);
        size -= layout.hash_len;
        result = parse_jpeg(data, size, &layout);
    }
    if (result != RESULT_OK) {
        free(data);
        return result;
    }

    hash_hex(data, size, 0, 0, hex);
    segment[0] = 0xFF;
    segment[1] = MARKER_COM;
    segment[2] = (unsigned char)((HASH_SEGMENT_LEN - 2) >> 8);
    segment[3] = (unsigned char)((HASH_SEGMENT_LEN - 2) & 0xFF);
    memcpy(segment + 4, HASH_PREFIX, HASH_PREFIX_LEN);
    memcpy(segment + 4 + HASH_PREFIX_LEN, hex, HASH_HEX_LEN);

    fp = fopen(hashed_path, "wb");
    if (fp == NULL) {
        free(data);
        return ERR_WRITE;
    }
    if (fwrite(data, 1, layout.insert_at, fp) != layout.insert_at
            || fwrite(segment, 1, sizeof(segment), fp) != sizeof(segment)
            || fwrite(data + layout.insert_at, 1, size - layout.insert_at, fp) != size - layout.insert_at) {
        result = ERR_WRITE;
    }
    if (fclose(fp) != 0) {
        result = ERR_WRITE;
    }
    free(data);
    if (result != RESULT_OK) {
        remove(hashed_path);
    }
    return result;
}

/* 1 when the file holds a hash segment that matches its content, 0 when not. */
static int check_hash(const char *hashed_path)
{
    unsigned char *data = NULL;
    size_t size = 0;
    jpeg_layout layout;
    char hex[HASH_HEX_LEN + 1];
    int result = read_file(hashed_path, &data, &size);

    if (result != RESULT_OK) {
        return result;
    }
    result = parse_jpeg(data, size, &layout);
    if (result != RESULT_OK) {
        free(data);
        return result;
    }
    if (layout.hash_len == 0) {
        free(data);
        return 0;
    }
    hash_hex(data, size, layout.hash_at, layout.hash_len, hex);
    result = memcmp(data + layout.hash_at + 4 + HASH_PREFIX_LEN, hex, HASH_HEX_LEN) == 0
            ? RESULT_HASH_HOLDS : 0;
    free(data);
    return result;
}

JNIEXPORT jint JNICALL
Java_jp_co_telvezo_smartfield_util_FileUtils_writeHash(JNIEnv *env, jclass clazz, jstring path,
                                                       jstring hashedPath)
{
    const char *src;
    const char *dst;
    jint result;

    (void)clazz;
    if (path == NULL || hashedPath == NULL) {
        return ERR_ARGUMENT;
    }
    src = (*env)->GetStringUTFChars(env, path, NULL);
    dst = (*env)->GetStringUTFChars(env, hashedPath, NULL);
    if (src == NULL || dst == NULL) {
        result = ERR_MEMORY;
    } else if (strcmp(src, dst) == 0) {
        result = ERR_ARGUMENT;
    } else {
        result = write_hash(src, dst);
    }
    if (src != NULL) {
        (*env)->ReleaseStringUTFChars(env, path, src);
    }
    if (dst != NULL) {
        (*env)->ReleaseStringUTFChars(env, hashedPath, dst);
    }
    return result;
}

JNIEXPORT jint JNICALL
Java_jp_co_telvezo_smartfield_util_FileUtils_checkHash(JNIEnv *env, jclass clazz, jstring hashedPath)
{
    const char *path;
    jint result;

    (void)clazz;
    if (hashedPath == NULL) {
        return ERR_ARGUMENT;
    }
    path = (*env)->GetStringUTFChars(env, hashedPath, NULL);
    if (path == NULL) {
        return ERR_MEMORY;
    }
    result = check_hash(path);
    (*env)->ReleaseStringUTFChars(env, hashedPath, path);
    return result;
}
