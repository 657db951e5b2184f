/*
 * The stand-in device program's unix socket (RACOM_HID_SOCKET, by default /tmp/racom-hid.sock),
 * shared by the hidapi and libftd2xx stand-ins: connecting to it, and reading whole frames from it.
 */
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

static int dial(void) {
    const char *path = getenv("RACOM_HID_SOCKET");
    struct sockaddr_un address = {.sun_family = AF_UNIX};
    int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    snprintf(address.sun_path, sizeof address.sun_path, "%s", path && *path ? path : "/tmp/racom-hid.sock");
    if (fd >= 0 && connect(fd, (struct sockaddr *) &address, sizeof address) == 0) {
        return fd;
    }
    if (fd >= 0) {
        close(fd);
    }
    return -1;
}

static int fill(int fd, unsigned char *buffer, int length) {
    while (length > 0) {
        ssize_t got = recv(fd, buffer, length, 0);
        if (got < 0 && errno == EINTR) {
            continue;
        }
        if (got <= 0) {
            return -1;
        }
        buffer += got;
        length -= got;
    }
    return 0;
}
