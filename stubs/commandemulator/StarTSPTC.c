/*
 * Stand-in for the target converter plug-in StarTSPTC (raster commands): ESC '*' 'r' 'A' opens a
 * page, each text line becomes bands of 8 rows 'b' n1 n2 and width bytes (one byte a character,
 * the stand-in's plain glyph, then zeros), and ESC '*' 'r' 'B' ends the page.
 */
#include "plugin.h"

static void openPage(Target *target)
{
	if (!target->pageOpen) {
		bufferAppend(&target->out, "\x1b*rA", 4);
		target->pageOpen = 1;
	}
}

void targetLine(Target *target, const unsigned char *text, int length)
{
	unsigned char row[3] = {'b', target->width % 256, target->width / 256};
	int           start = 0;

	openPage(target);
	do {
		int count = length - start < target->width ? length - start : target->width;
		for (int i = 0; i < 8; ++i) {
			bufferAppend(&target->out, row, 3);
			bufferAppend(&target->out, text + start, count);
			bufferAppend(&target->out, NULL, target->width - count);
		}
		start += count;
	} while (start < length);
}

void targetCut(Target *target)
{
	openPage(target);
	bufferAppend(&target->out, "\x1b*rB", 4);
	target->pageOpen = 0;
}
