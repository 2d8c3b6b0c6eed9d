/*
 * Stand-in for the port library StarIOPort (a driver of printer ports): the functions that the
 * stand-in JNI library StarIOJ calls. Errors are StarIOPortException's codes.
 */
#ifndef STARIOPORT_H
#define STARIOPORT_H

#define STAR_ERROR_NOT_OPEN      -1
#define STAR_ERROR_IO_FAIL       -2
#define STAR_ERROR_NOT_AVAILABLE -3

/* Returns a port handle above zero, or an error. */
int starOpenPort(const char *name, const char *settings);
int starClosePort(int port);
/* Return the count of bytes read or written, or an error. */
int starReadPort(int port, unsigned char *data, int capacity);
int starWritePort(int port, const unsigned char *data, int size);
/* Set *offline from the printer's status byte; return 0 or an error. */
int starGetParsedStatus(int port, int *offline);
int starBeginCheckedBlock(int port, int *offline);
int starEndCheckedBlock(int port, int *offline);
int starResetDevice(int port);

#endif
