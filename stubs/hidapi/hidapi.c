/*
 * Stands in for hidapi (libhidapi.so), the native library hid4java loads, so that the tests see
 * the project's USB HID stand-ins instead of this machine's (empty) USB bus. The devices are served
 * by the stand-in program com.dradelio.stubs.HidStandIns on the unix socket named by
 * RACOM_HID_SOCKET (default /tmp/racom-hid.sock); with no program listening there is no device.
 * Built by the Maven build into target/stubs/libhidapi.so; surefire and stubs/hid.sh put that
 * directory on LD_LIBRARY_PATH, where JNA finds it before hid4java's own copy.
 *
 * On the socket every message is a frame: 2-byte big-endian length, then the bytes. A connection
 * opens with "E" (the program answers one frame per device, "VID PID RELEASE path\tmanufacturer\t
 * product\tserial" in hex, then an empty frame) or "O path" (answer "OK\tmanufacturer\tproduct\t
 * serial"; the connection is then the open device: output reports go out as frames, input reports
 * come back as frames; the program closes it when the device goes away).
 */
#include <errno.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>
#include <wchar.h>

#include "../standin_socket.h"

struct hid_device_info {
    char *path;
    unsigned short vendor_id;
    unsigned short product_id;
    wchar_t *serial_number;
    unsigned short release_number;
    wchar_t *manufacturer_string;
    wchar_t *product_string;
    unsigned short usage_page;
    unsigned short usage;
    int interface_number;
    struct hid_device_info *next;
    int bus_type;
};

typedef struct {
    int fd;
    int nonblocking;
    char strings[3][64];
} hid_device;

struct hid_api_version {
    int major, minor, patch;
};

static int put(int fd, const void *data, int length) {
    unsigned char frame[2 + 1024];
    if (length < 0 || length > 1024) {
        return -1;
    }
    frame[0] = length >> 8;
    frame[1] = length & 0xFF;
    memcpy(frame + 2, data, length);
    return send(fd, frame, length + 2, MSG_NOSIGNAL) == length + 2 ? length : -1;
}

/** One frame into buffer (cut to size bytes); its length, or -1 when the connection is gone. */
static int get(int fd, unsigned char *buffer, int size) {
    unsigned char head[2], frame[65536];
    int length;
    if (fill(fd, head, 2) != 0) {
        return -1;
    }
    length = head[0] << 8 | head[1];
    if (fill(fd, frame, length) != 0) {
        return -1;
    }
    length = length < size ? length : size;
    memcpy(buffer, frame, length);
    return length;
}

static wchar_t *wide(const char *text) {
    size_t i, n = strlen(text);
    wchar_t *w = calloc(n + 1, sizeof *w);
    for (i = 0; i < n; i++) {
        w[i] = (unsigned char) text[i];
    }
    return w;
}

/** Splits "a\tb\tc\td" in place into at most count fields; missing ones are "". */
static void fields(char *text, char **out, int count) {
    int i;
    for (i = 0; i < count; i++) {
        out[i] = text ? strsep(&text, "\t") : "";
    }
}

int hid_init(void) {
    return 0;
}

int hid_exit(void) {
    return 0;
}

struct hid_device_info *hid_enumerate(unsigned short vendor_id, unsigned short product_id) {
    struct hid_device_info *first = NULL, **tail = &first;
    char line[1025], *f[4];
    unsigned vid, pid, release;
    int n, at, fd = dial();
    if (fd < 0) {
        return NULL;
    }
    if (put(fd, "E", 1) == 1) {
        while ((n = get(fd, (unsigned char *) line, sizeof line - 1)) > 0) {
            line[n] = 0;
            if (sscanf(line, "%x %x %x %n", &vid, &pid, &release, &at) < 3) {
                break;
            }
            if ((vendor_id && vendor_id != vid) || (product_id && product_id != pid)) {
                continue;
            }
            fields(line + at, f, 4);
            struct hid_device_info *d = calloc(1, sizeof *d);
            d->path = strdup(f[0]);
            d->vendor_id = vid;
            d->product_id = pid;
            d->release_number = release;
            d->manufacturer_string = wide(f[1]);
            d->product_string = wide(f[2]);
            d->serial_number = wide(f[3]);
            d->usage_page = 0xFF00;
            d->usage = 1;
            *tail = d;
            tail = &d->next;
        }
    }
    close(fd);
    return first;
}

void hid_free_enumeration(struct hid_device_info *devices) {
    while (devices) {
        struct hid_device_info *next = devices->next;
        free(devices->path);
        free(devices->serial_number);
        free(devices->manufacturer_string);
        free(devices->product_string);
        free(devices);
        devices = next;
    }
}

hid_device *hid_open_path(const char *path) {
    char request[1024], answer[1025], *f[4];
    int i, n, fd = dial();
    hid_device *device;
    if (fd < 0) {
        return NULL;
    }
    n = snprintf(request, sizeof request, "O %s", path);
    if (put(fd, request, n) != n || (n = get(fd, (unsigned char *) answer, sizeof answer - 1)) < 2
            || strncmp(answer, "OK", 2) != 0) {
        close(fd);
        return NULL;
    }
    answer[n] = 0;
    fields(answer, f, 4);
    device = calloc(1, sizeof *device);
    device->fd = fd;
    for (i = 0; i < 3; i++) {
        snprintf(device->strings[i], sizeof device->strings[i], "%s", f[i + 1]);
    }
    return device;
}

hid_device *hid_open(unsigned short vendor_id, unsigned short product_id, const wchar_t *serial) {
    struct hid_device_info *devices = hid_enumerate(vendor_id, product_id), *d;
    hid_device *device = NULL;
    for (d = devices; d && !device; d = d->next) {
        if (!serial || wcscmp(serial, d->serial_number) == 0) {
            device = hid_open_path(d->path);
        }
    }
    hid_free_enumeration(devices);
    return device;
}

void hid_close(hid_device *device) {
    if (device) {
        close(device->fd);
        free(device);
    }
}

int hid_write(hid_device *device, const unsigned char *data, int length) {
    return put(device->fd, data, length);
}

int hid_read_timeout(hid_device *device, unsigned char *data, int length, int milliseconds) {
    struct pollfd p = {.fd = device->fd, .events = POLLIN};
    int ready = poll(&p, 1, milliseconds);
    if (ready == 0 || (ready < 0 && errno == EINTR)) {
        return 0;
    }
    return ready < 0 ? -1 : get(device->fd, data, length);
}

int hid_read(hid_device *device, unsigned char *data, int length) {
    return hid_read_timeout(device, data, length, device->nonblocking ? 0 : -1);
}

int hid_set_nonblocking(hid_device *device, int nonblocking) {
    device->nonblocking = nonblocking;
    return 0;
}

static int string(hid_device *device, int which, wchar_t *out, int max) {
    int i;
    const char *text = device->strings[which];
    for (i = 0; i + 1 < max && text[i]; i++) {
        out[i] = (unsigned char) text[i];
    }
    if (max > 0) {
        out[i] = 0;
    }
    return 0;
}

int hid_get_manufacturer_string(hid_device *device, wchar_t *out, int max) {
    return string(device, 0, out, max);
}

int hid_get_product_string(hid_device *device, wchar_t *out, int max) {
    return string(device, 1, out, max);
}

int hid_get_serial_number_string(hid_device *device, wchar_t *out, int max) {
    return string(device, 2, out, max);
}

/* The stand-in devices have no feature reports, indexed strings or readable descriptor. */
int hid_send_feature_report(hid_device *device, const unsigned char *data, int length) {
    return -1;
}

int hid_get_feature_report(hid_device *device, unsigned char *data, int length) {
    return -1;
}

int hid_get_indexed_string(hid_device *device, int index, wchar_t *out, int max) {
    return -1;
}

int hid_get_report_descriptor(hid_device *device, unsigned char *out, int size) {
    return -1;
}

const wchar_t *hid_error(hid_device *device) {
    return NULL;
}

const struct hid_api_version *hid_version(void) {
    static const struct hid_api_version version = {0, 14, 0};
    return &version;
}

const char *hid_version_str(void) {
    return "0.14.0";
}
