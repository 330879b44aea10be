/*
 * Stand-in support code for the printer plug-in's native libraries "subsetup" and "sdk-extension",
 * which can't be had: a small SNMP v1 client (BER encoding, one varbind, community "public",
 * UDP port 161) that the two stand-in libraries use to talk to the stand-in printer
 * (stubs.printer.StandInPrinter). Plain C and POSIX sockets, no architecture specifics.
 */
#ifndef SNMP_V1_H
#define SNMP_V1_H

#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define SNMP_PORT 161
#define SNMP_GET 0xA0
#define SNMP_RESPONSE 0xA2
#define SNMP_SET 0xA3

typedef struct {
    int request_id;
    int error_status;
    int error_index;
    int varbinds;          /* 0 or 1 */
    char oid[128];         /* dotted */
    int syntax;            /* BER tag of the value */
    unsigned char value[1024];
    int value_len;
} snmp_reply;

/* appends tag, length and content */
static inline int ber_tlv(unsigned char *out, int tag, const unsigned char *content, int len) {
    int n = 0;
    out[n++] = (unsigned char) tag;
    if (len < 128) {
        out[n++] = (unsigned char) len;
    } else if (len < 256) {
        out[n++] = 0x81;
        out[n++] = (unsigned char) len;
    } else {
        out[n++] = 0x82;
        out[n++] = (unsigned char) (len >> 8);
        out[n++] = (unsigned char) len;
    }
    memmove(out + n, content, (size_t) len);
    return n + len;
}

static inline int ber_int(unsigned char *out, long v) {
    unsigned char tmp[8];
    int n = 0;
    /* big-endian two's complement, shortest form */
    for (int i = 7; i >= 0; i--) {
        tmp[7 - i] = (unsigned char) (v >> (i * 8));
    }
    int start = 0;
    while (start < 7 && ((tmp[start] == 0 && !(tmp[start + 1] & 0x80)) || (tmp[start] == 0xFF && (tmp[start + 1] & 0x80)))) {
        start++;
    }
    n = 8 - start;
    return ber_tlv(out, 0x02, tmp + start, n);
}

static inline int ber_oid(unsigned char *out, const char *dotted) {
    unsigned long parts[64] = {0};
    int count = 0;
    const char *p = dotted;
    while (*p && count < 64) {
        parts[count++] = strtoul(p, (char **) &p, 10);
        if (*p == '.') {
            p++;
        }
    }
    unsigned char body[256];
    int n = 0;
    body[n++] = (unsigned char) (parts[0] * 40 + (count > 1 ? parts[1] : 0));
    for (int i = 2; i < count; i++) {
        unsigned long v = parts[i];
        unsigned char rev[8];
        int r = 0;
        do {
            rev[r++] = (unsigned char) (v & 0x7F);
            v >>= 7;
        } while (v);
        while (r > 0) {
            r--;
            body[n++] = (unsigned char) (rev[r] | (r > 0 ? 0x80 : 0));
        }
    }
    return ber_tlv(out, 0x06, body, n);
}

/* reads a tag and length at *pos; returns the content start, or -1 */
static inline int ber_read(const unsigned char *in, int len, int *pos, int *tag, int *clen) {
    if (*pos + 2 > len) {
        return -1;
    }
    *tag = in[(*pos)++];
    int l = in[(*pos)++];
    if (l & 0x80) {
        int bytes = l & 0x7F;
        l = 0;
        while (bytes-- > 0 && *pos < len) {
            l = (l << 8) | in[(*pos)++];
        }
    }
    if (*pos + l > len) {
        return -1;
    }
    *clen = l;
    int start = *pos;
    return start;
}

static inline long ber_int_value(const unsigned char *c, int n) {
    long v = (n > 0 && (c[0] & 0x80)) ? -1 : 0;
    for (int i = 0; i < n; i++) {
        v = (v << 8) | c[i];
    }
    return v;
}

static inline void ber_oid_text(const unsigned char *c, int n, char *out, size_t size) {
    size_t o = (size_t) snprintf(out, size, "%d.%d", c[0] / 40, c[0] % 40);
    unsigned long v = 0;
    for (int i = 1; i < n && o < size; i++) {
        v = (v << 7) | (c[i] & 0x7F);
        if (!(c[i] & 0x80)) {
            o += (size_t) snprintf(out + o, size - o, ".%lu", v);
            v = 0;
        }
    }
}

/*
 * Sends one request (command SNMP_GET or SNMP_SET) with one varbind to host:161 and waits up to
 * 2 s (twice) for the answer. syntax/value are the varbind's value (NULL for a get).
 * Returns 0 and fills reply, or -1.
 */
static inline int snmp_request(const char *host, int command, int request_id, const char *oid, int syntax,
                        const unsigned char *value, int value_len, snmp_reply *reply) {
    unsigned char vb[1400], tmp[1400], pdu[1400], msg[1500];
    int n;
    /* varbind: SEQUENCE { OID, value } */
    n = ber_oid(tmp, oid);
    if (syntax == 0x02) {
        n += ber_int(tmp + n, strtol((const char *) value, NULL, 10));
    } else if (syntax == 0x05 || value == NULL) {
        n += ber_tlv(tmp + n, 0x05, NULL, 0);
    } else {
        n += ber_tlv(tmp + n, syntax, value, value_len);
    }
    int vbl = ber_tlv(vb, 0x30, tmp, n);
    int vbs = ber_tlv(tmp, 0x30, vb, vbl);           /* varbind list */
    n = ber_int(pdu, request_id);
    n += ber_int(pdu + n, 0);
    n += ber_int(pdu + n, 0);
    memcpy(pdu + n, tmp, (size_t) vbs);
    n += vbs;
    int pdul = ber_tlv(vb, command, pdu, n);
    n = ber_int(tmp, 0);                             /* version 1 */
    n += ber_tlv(tmp + n, 0x04, (const unsigned char *) "public", 6);
    memcpy(tmp + n, vb, (size_t) pdul);
    n += pdul;
    int msgl = ber_tlv(msg, 0x30, tmp, n);

    struct sockaddr_in to;
    memset(&to, 0, sizeof to);
    to.sin_family = AF_INET;
    to.sin_port = htons(SNMP_PORT);
    if (host == NULL || inet_pton(AF_INET, host, &to.sin_addr) != 1) {
        return -1;
    }
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0) {
        return -1;
    }
    struct timeval tv = {2, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    unsigned char in[1500];
    int got = -1;
    for (int attempt = 0; attempt < 2 && got < 0; attempt++) {
        if (sendto(fd, msg, (size_t) msgl, 0, (struct sockaddr *) &to, sizeof to) < 0) {
            break;
        }
        got = (int) recv(fd, in, sizeof in, 0);
    }
    close(fd);
    if (got <= 0) {
        return -1;
    }

    /* Message { version, community, GetResponse { id, status, index, list { varbind } } } */
    int pos = 0, tag, len;
    memset(reply, 0, sizeof *reply);
    if (ber_read(in, got, &pos, &tag, &len) < 0 || tag != 0x30) return -1;
    int c = ber_read(in, got, &pos, &tag, &len); if (c < 0) return -1; pos += len;      /* version */
    c = ber_read(in, got, &pos, &tag, &len); if (c < 0) return -1; pos += len;          /* community */
    if (ber_read(in, got, &pos, &tag, &len) < 0 || tag != SNMP_RESPONSE) return -1;
    c = ber_read(in, got, &pos, &tag, &len); if (c < 0) return -1;
    reply->request_id = (int) ber_int_value(in + c, len); pos += len;
    c = ber_read(in, got, &pos, &tag, &len); if (c < 0) return -1;
    reply->error_status = (int) ber_int_value(in + c, len); pos += len;
    c = ber_read(in, got, &pos, &tag, &len); if (c < 0) return -1;
    reply->error_index = (int) ber_int_value(in + c, len); pos += len;
    if (ber_read(in, got, &pos, &tag, &len) < 0 || tag != 0x30) return -1;
    if (len > 0 && ber_read(in, got, &pos, &tag, &len) >= 0 && tag == 0x30) {
        c = ber_read(in, got, &pos, &tag, &len);
        if (c < 0 || tag != 0x06) return -1;
        ber_oid_text(in + c, len, reply->oid, sizeof reply->oid);
        pos += len;
        c = ber_read(in, got, &pos, &tag, &len);
        if (c < 0) return -1;
        reply->syntax = tag;
        reply->value_len = len < (int) sizeof reply->value ? len : (int) sizeof reply->value - 1;
        memcpy(reply->value, in + c, (size_t) reply->value_len);
        reply->varbinds = 1;
    }
    return 0;
}

#endif
