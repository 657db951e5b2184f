/*
 * Stands in for FTDI's D2XX library (libftd2xx.so), which FTD2xxJ extracts from /natives/<platform>/
 * on the classpath and loads, so that the tests see the project's FTDI stand-ins (the handhelds of
 * com.dradelio.stubs.FtdiHandheld) instead of this machine's (empty) USB bus. Built by the Maven
 * build into target/test-classes/natives/linux-<arch>/, ahead of FTD2xxJ's own copy on the test
 * classpath. It has the calls RAHHDevice makes through FTDevice; JNA binds each on first use.
 *
 * The devices are served by com.dradelio.stubs.HidStandIns on the unix socket RACOM_HID_SOCKET
 * (default /tmp/racom-hid.sock), in the frames of the hidapi stand-in (stubs/hidapi/hidapi.c): 2-byte
 * big-endian length, then the bytes. A connection opens with "L" (the program answers one frame per
 * device, "VID PID serial\tdescription\topened" with VID and PID in hex, then an empty frame) or
 * "O serial" (answer "OK..." or, when another handle has it open, "BUSY"); the connection is then
 * the device's serial line: "S baud bits stop parity" sets it, "W" and bytes go out on it, and each
 * frame back is bytes received. With no program listening there is no device.
 */
#define _GNU_SOURCE /* POLLRDHUP */
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

#include "../standin_socket.h"

typedef unsigned int DWORD;
typedef DWORD FT_STATUS;
enum { FT_OK, FT_INVALID_HANDLE, FT_DEVICE_NOT_FOUND, FT_DEVICE_NOT_OPENED, FT_IO_ERROR, FT_INVALID_PARAMETER = 6 };
enum { FT_OPEN_BY_SERIAL_NUMBER = 1, FT_FLAGS_OPENED = 1, FT_DEVICE_232R = 5 };

/** An open device. Never freed, so that a closed handle stays invalid instead of dangling or reused. */
typedef struct {
    int fd, closed, busy;
    DWORD read_timeout, baud;
    unsigned char bits, stop, parity;
    pthread_mutex_t lock;
    unsigned char in[65536];
    int at, have;
} port;

/** The list FT_CreateDeviceInfoList made. */
static struct {
    unsigned vid, pid, opened;
    char serial[16], description[64];
} listed[16];
static DWORD listed_count;
/** The VID and PID FT_SetVIDPID adds to FTDI's own 0403:6001, 6010, 6011, 6014 and 6015. */
static unsigned custom_vid, custom_pid;

static int put(int fd, char tag, const void *data, int length) {
    unsigned char frame[3 + 4096];
    int n = length + (tag != 0);
    if (length < 0 || length > 4096) {
        return -1;
    }
    frame[0] = n >> 8;
    frame[1] = n & 0xFF;
    frame[2] = tag;
    memcpy(frame + 2 + (tag != 0), data, length);
    return send(fd, frame, n + 2, MSG_NOSIGNAL) == n + 2 ? length : -1;
}

/** One frame into buffer (of 65536 bytes); its length, or -1 when the connection is gone. */
static int get(int fd, unsigned char *buffer) {
    unsigned char head[2];
    int length;
    if (fill(fd, head, 2) != 0) {
        return -1;
    }
    length = head[0] << 8 | head[1];
    return fill(fd, buffer, length) == 0 ? length : -1;
}

static int known(unsigned vid, unsigned pid) {
    return (vid == 0x0403 && (pid == 0x6001 || pid == 0x6010 || pid == 0x6011 || pid == 0x6014 || pid == 0x6015))
            || (vid == custom_vid && pid == custom_pid);
}

/** Starts a call on an open handle (0 when it is closed); end finishes it. */
static int begin(port *p) {
    int open;
    if (!p) {
        return 0;
    }
    pthread_mutex_lock(&p->lock);
    open = !p->closed;
    p->busy += open;
    pthread_mutex_unlock(&p->lock);
    return open;
}

static void end(port *p) {
    pthread_mutex_lock(&p->lock);
    if (--p->busy == 0 && p->closed && p->fd >= 0) {
        close(p->fd);
        p->fd = -1;
    }
    pthread_mutex_unlock(&p->lock);
}

static FT_STATUS line(port *p) {
    char text[64];
    int n = snprintf(text, sizeof text, "%u %u %u %u", p->baud, p->bits, p->stop, p->parity);
    FT_STATUS status;
    if (!begin(p)) {
        return FT_INVALID_HANDLE;
    }
    status = put(p->fd, 'S', text, n) == n ? FT_OK : FT_IO_ERROR;
    end(p);
    return status;
}

FT_STATUS FT_SetVIDPID(DWORD vid, DWORD pid) {
    custom_vid = vid;
    custom_pid = pid;
    return FT_OK;
}

FT_STATUS FT_CreateDeviceInfoList(DWORD *count) {
    unsigned char frame[65536];
    char *text = (char *) frame, *rest, *f[3];
    unsigned vid, pid;
    int i, n, at, fd = dial();
    listed_count = 0;
    if (fd >= 0 && put(fd, 0, "L", 1) == 1) {
        while ((n = get(fd, frame)) > 0 && n < (int) sizeof frame && listed_count < 16) {
            text[n] = 0;
            if (sscanf(text, "%x %x %n", &vid, &pid, &at) < 2) {
                break;
            }
            for (rest = text + at, i = 0; i < 3; i++) {
                f[i] = rest ? strsep(&rest, "\t") : "";
            }
            if (known(vid, pid)) {
                listed[listed_count].vid = vid;
                listed[listed_count].pid = pid;
                listed[listed_count].opened = f[2][0] == '1';
                snprintf(listed[listed_count].serial, 16, "%s", f[0]);
                snprintf(listed[listed_count].description, 64, "%s", f[1]);
                listed_count++;
            }
        }
    }
    if (fd >= 0) {
        close(fd);
    }
    *count = listed_count;
    return FT_OK;
}

FT_STATUS FT_GetDeviceInfoDetail(DWORD index, DWORD *flags, DWORD *type, DWORD *id, DWORD *location, char *serial,
        char *description, void **handle) {
    if (index >= listed_count) {
        return FT_DEVICE_NOT_FOUND;
    }
    *flags = listed[index].opened ? FT_FLAGS_OPENED : 0;
    *type = FT_DEVICE_232R;
    *id = listed[index].vid << 16 | listed[index].pid;
    *location = 0x101 + index;
    strcpy(serial, listed[index].serial);
    strcpy(description, listed[index].description);
    *handle = NULL;
    return FT_OK;
}

FT_STATUS FT_OpenEx(void *what, DWORD how, port **handle) {
    char request[64];
    unsigned char answer[65536];
    int n, fd;
    port *p;
    if (how != FT_OPEN_BY_SERIAL_NUMBER) {
        return FT_INVALID_PARAMETER;
    }
    n = snprintf(request, sizeof request, "O %s", (const char *) what);
    if ((fd = dial()) < 0) {
        return FT_DEVICE_NOT_FOUND;
    }
    if (put(fd, 0, request, n) != n || (n = get(fd, answer)) < 2 || memcmp(answer, "OK", 2) != 0) {
        close(fd);
        return n >= 4 && memcmp(answer, "BUSY", 4) == 0 ? FT_DEVICE_NOT_OPENED : FT_DEVICE_NOT_FOUND;
    }
    p = calloc(1, sizeof *p);
    p->fd = fd;
    pthread_mutex_init(&p->lock, NULL);
    *handle = p;
    return FT_OK;
}

/** Hangs up and waits (a second at most) for the program to hang up too, once the device is free. */
FT_STATUS FT_Close(port *p) {
    struct pollfd hangup;
    if (!begin(p)) {
        return FT_INVALID_HANDLE;
    }
    pthread_mutex_lock(&p->lock);
    p->closed = 1;
    pthread_mutex_unlock(&p->lock);
    hangup = (struct pollfd) {.fd = p->fd, .events = POLLRDHUP};
    shutdown(p->fd, SHUT_WR);
    while (poll(&hangup, 1, 1000) < 0 && errno == EINTR) {
    }
    end(p);
    return FT_OK;
}

FT_STATUS FT_SetBaudRate(port *p, DWORD baud) {
    if (p) {
        p->baud = baud;
    }
    return line(p);
}

FT_STATUS FT_SetDataCharacteristics(port *p, unsigned char bits, unsigned char stop, unsigned char parity) {
    if (p) {
        p->bits = bits;
        p->stop = stop;
        p->parity = parity;
    }
    return line(p);
}

FT_STATUS FT_SetTimeouts(port *p, DWORD read, DWORD write) {
    if (!p || p->closed) {
        return FT_INVALID_HANDLE;
    }
    p->read_timeout = read;
    return FT_OK;
}

FT_STATUS FT_Write(port *p, const void *data, DWORD length, DWORD *written) {
    FT_STATUS status = FT_OK;
    *written = 0;
    if (!begin(p)) {
        return FT_INVALID_HANDLE;
    }
    for (DWORD at = 0; at < length && status == FT_OK; at += 4096) {
        int n = length - at < 4096 ? length - at : 4096;
        status = put(p->fd, 'W', (const char *) data + at, n) == n ? FT_OK : FT_IO_ERROR;
        *written += status == FT_OK ? n : 0;
    }
    end(p);
    return status;
}

/** Waits for size bytes until the read timeout (0: no timeout) and gives what came. */
FT_STATUS FT_Read(port *p, unsigned char *buffer, DWORD size, DWORD *got) {
    struct timespec start, now;
    FT_STATUS status = FT_OK;
    *got = 0;
    if (!begin(p)) {
        return FT_INVALID_HANDLE;
    }
    clock_gettime(CLOCK_MONOTONIC, &start);
    while (*got < size && status == FT_OK) {
        if (p->have > 0) {
            int n = size - *got < (DWORD) p->have ? (int) (size - *got) : p->have;
            memcpy(buffer + *got, p->in + p->at, n);
            p->at += n;
            p->have -= n;
            *got += n;
            continue;
        }
        clock_gettime(CLOCK_MONOTONIC, &now);
        long left = (long) p->read_timeout - ((now.tv_sec - start.tv_sec) * 1000 + (now.tv_nsec - start.tv_nsec) / 1000000);
        struct pollfd ready = {.fd = p->fd, .events = POLLIN};
        if (p->read_timeout && left <= 0) {
            break;
        }
        int polled = poll(&ready, 1, p->read_timeout ? (int) left : -1);
        if (polled == 0 || (polled < 0 && errno == EINTR)) {
            continue;
        }
        p->at = 0;
        p->have = polled < 0 ? -1 : get(p->fd, p->in);
        if (p->have < 0) {
            p->have = 0;
            status = p->closed ? FT_INVALID_HANDLE : FT_IO_ERROR;
        }
    }
    end(p);
    return status;
}
