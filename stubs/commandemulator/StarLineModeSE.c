/*
 * Stand-in for the source emulator plug-in StarLineModeSE (line-mode commands): printable bytes
 * build the current text line and LF completes it; the cut command ESC 'd' n ends the page.
 * CR, other control bytes, and ESC with the byte after it are dropped.
 */
#include "plugin.h"

void sourceFeed(Source *source, const unsigned char *data, int length,
                Target *target, TargetLineFn line, TargetCutFn cut)
{
	for (int i = 0; i < length; ++i) {
		unsigned char c = data[i];
		if (source->escape == 1) {
			source->escape = (c == 'd') ? 2 : 0;
		}
		else if (source->escape == 2) {
			source->escape = 0;
			cut(target);
		}
		else if (c == 0x1b) {
			source->escape = 1;
		}
		else if (c == '\n') {
			line(target, source->line.data, source->line.length);
			source->line.length = 0;
		}
		else if (c >= 0x20 && c != 0x7f) {
			bufferAppend(&source->line, &c, 1);
		}
	}
}
