/*
 * Stand-in (not the real engine): what the stand-in JNI library CommandEmulatorJ and its two
 * stand-in plug-ins, StarLineModeSE (source emulator) and StarTSPTC (target converter), share.
 * The JNI library owns both states and looks up each plug-in's entry points by name.
 */
#ifndef PLUGIN_H
#define PLUGIN_H

#include <stdlib.h>
#include <string.h>

typedef struct {
	unsigned char *data;
	int            length;
	int            capacity;
} Buffer;

/* Appends length bytes of data, or length zero bytes when data is NULL. */
static inline void bufferAppend(Buffer *b, const void *data, int length)
{
	if (b->length + length > b->capacity) {
		b->capacity = (b->length + length) * 2;
		b->data = realloc(b->data, b->capacity);
	}
	if (data != NULL) {
		memcpy(b->data + b->length, data, length);
	}
	else {
		memset(b->data + b->length, 0, length);
	}
	b->length += length;
}

/* The target converter's state: raster row width in bytes, and what this call completed. */
typedef struct {
	int    width;
	int    pageOpen;
	Buffer out;
} Target;

/* The source emulator's state, carried from call to call. */
typedef struct {
	Buffer line;
	int    escape; /* 0: plain text; 1: after ESC; 2: after ESC 'd' */
} Source;

/* Entry points: "targetLine" and "targetCut" in the target plug-in, "sourceFeed" in the source. */
typedef void (*TargetLineFn)(Target *target, const unsigned char *text, int length);
typedef void (*TargetCutFn)(Target *target);
typedef void (*SourceFeedFn)(Source *source, const unsigned char *data, int length,
                             Target *target, TargetLineFn line, TargetCutFn cut);

#endif
