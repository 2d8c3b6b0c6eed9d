/*
 * Stand-in for the port library StarIOPort (see StarIOPort.h). A port name is the path of the
 * printer's device file; "usb" is the first USB printer, /dev/usb/lp0, or the device path that
 * the environment variable STARIO_USB names. Port settings are kept and not used.
 */
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#include "StarIOPort.h"

#define MAX_PORTS 64

typedef struct
{
    int   open;
    int   fd;
    char *settings;
} Port;

static Port s_ports[MAX_PORTS];

static Port *port(int handle)
{
    if (handle < 1 || handle > MAX_PORTS || !s_ports[handle - 1].open)
        return NULL;
    return &s_ports[handle - 1];
}

int starOpenPort(const char *name, const char *settings)
{
    const char    *path = name;
    struct termios raw;

    if (strcmp(name, "usb") == 0)
        path = getenv("STARIO_USB") != NULL ? getenv("STARIO_USB") : "/dev/usb/lp0";
    for (int i = 0; i < MAX_PORTS; ++i)
    {
        if (!s_ports[i].open)
        {
            int fd = open(path, O_RDWR | O_NOCTTY);
            if (fd < 0)
                return STAR_ERROR_NOT_OPEN;
            if (tcgetattr(fd, &raw) == 0)
            {
                cfmakeraw(&raw);
                tcsetattr(fd, TCSANOW, &raw);
            }
            s_ports[i] = (Port){1, fd, strdup(settings)};
            return i + 1;
        }
    }
    return STAR_ERROR_NOT_AVAILABLE;
}

int starClosePort(int handle)
{
    Port *p = port(handle);
    if (p == NULL)
        return STAR_ERROR_NOT_OPEN;
    close(p->fd);
    free(p->settings);
    p->open = 0;
    return 0;
}

/* Reads what the device has sent within timeout milliseconds: 0 when nothing arrives. */
static int readWithin(Port *p, unsigned char *data, int capacity, int timeout)
{
    struct pollfd ready = {p->fd, POLLIN, 0};
    int           count = poll(&ready, 1, timeout);
    if (count > 0)
        count = read(p->fd, data, capacity);
    return count < 0 ? STAR_ERROR_IO_FAIL : count;
}

int starReadPort(int handle, unsigned char *data, int capacity)
{
    Port *p = port(handle);
    return p == NULL ? STAR_ERROR_NOT_OPEN : readWithin(p, data, capacity, 100);
}

int starWritePort(int handle, const unsigned char *data, int size)
{
    Port *p = port(handle);
    int   written = 0;
    if (p == NULL)
        return STAR_ERROR_NOT_OPEN;
    while (written < size)
    {
        int count = write(p->fd, data + written, size - written);
        if (count < 0)
            return STAR_ERROR_IO_FAIL;
        written += count;
    }
    return written;
}

/* Sends the status request ESC ACK SOH and reads the status byte; bit 0x08 is offline. */
int starGetParsedStatus(int handle, int *offline)
{
    static const unsigned char request[] = {0x1b, 0x06, 0x01};
    unsigned char              status;
    Port                      *p = port(handle);
    if (p == NULL)
        return STAR_ERROR_NOT_OPEN;
    if (write(p->fd, request, sizeof request) != sizeof request
        || readWithin(p, &status, 1, 1000) != 1)
        return STAR_ERROR_IO_FAIL;
    *offline = (status & 0x08) != 0;
    return 0;
}

int starBeginCheckedBlock(int handle, int *offline)
{
    return starGetParsedStatus(handle, offline);
}

int starEndCheckedBlock(int handle, int *offline)
{
    Port *p = port(handle);
    if (p != NULL)
        tcdrain(p->fd);
    return starGetParsedStatus(handle, offline);
}

int starResetDevice(int handle)
{
    Port *p = port(handle);
    if (p == NULL)
        return STAR_ERROR_NOT_OPEN;
    tcflush(p->fd, TCIOFLUSH);
    return 0;
}
