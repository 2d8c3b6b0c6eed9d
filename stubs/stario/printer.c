/*
 * Stand-in for a receipt printer (a device is not rebuilt): printer LINK PAPER [offline]
 * opens a pseudo-terminal in raw mode and makes LINK a symbolic link to its device. It appends
 * every byte that it receives to the file PAPER, except the status requests ESC ACK SOH, which it
 * answers with its status byte (0x08, offline, when started with "offline"; else 0). It runs
 * until it is killed.
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

int main(int argc, char **argv)
{
    static const unsigned char request[] = {0x1b, 0x06, 0x01};
    unsigned char              buffer[4096];
    unsigned char              status;
    struct termios             raw;
    int                        master, device, paper, held = 0;
    ssize_t                    count;

    if (argc < 3 || argc > 4 || (argc == 4 && strcmp(argv[3], "offline") != 0))
    {
        fprintf(stderr, "usage: printer LINK PAPER [offline]\n");
        return 2;
    }
    status = argc == 4 ? 0x08 : 0;
    master = posix_openpt(O_RDWR | O_NOCTTY);
    if (master < 0 || grantpt(master) != 0 || unlockpt(master) != 0)
    {
        perror("printer: pseudo-terminal");
        return 1;
    }
    /* Kept open, so that the terminal lives on when a port closes it. */
    device = open(ptsname(master), O_RDWR | O_NOCTTY);
    paper = open(argv[2], O_WRONLY | O_CREAT | O_APPEND, 0644);
    if (device < 0 || paper < 0 || tcgetattr(device, &raw) != 0)
    {
        perror("printer");
        return 1;
    }
    cfmakeraw(&raw);
    tcsetattr(device, TCSANOW, &raw);
    unlink(argv[1]);
    if (symlink(ptsname(master), argv[1]) != 0)
    {
        perror("printer: link");
        return 1;
    }

    while ((count = read(master, buffer, sizeof buffer)) > 0)
    {
        for (ssize_t i = 0; i < count; ++i)
        {
            /* held counts the bytes of a status request received so far. */
            if (buffer[i] == request[held])
            {
                if (++held == sizeof request)
                {
                    write(master, &status, 1);
                    held = 0;
                }
                continue;
            }
            write(paper, request, held);
            held = buffer[i] == request[0];
            if (!held)
                write(paper, &buffer[i], 1);
        }
    }
    return 0;
}
