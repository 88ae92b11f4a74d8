/*
 * Stand-in for the Vakten native library libvakten_jni-1.41.0 (served by no registry): the JNI
 * functions of com.drareza.vakten.lib.{VaktenContext, Operation, AuthenticateOperation,
 * AssociateOperation}.
 *
 * An operation sends what it is given, with this device's id (kept in the app's files folder), as
 * JSON to <client API URL>/authenticate or /associate over plain HTTP and returns the "status" of
 * the answer. An HTTP error or an unreachable server throws VaktenException. The system property
 * vakten.server (e.g. http://127.0.0.1:8080) replaces the scheme, host and port of the URL.
 * Without READ_PHONE_STATE the device cannot be identified and the result is 214 (not permitted).
 *
 * Built by the Maven build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <unistd.h>

#define RESULT_OK 1
#define RESULT_NOT_PERMITTED 214

typedef struct {
    jobject context;          /* global ref to the android.content.Context */
    char *files_dir;
} vakten_context;

typedef struct {
    vakten_context *ctx;
    char *path;               /* "authenticate" or "associate" */
    char *server_url;
    char *field_name[2];
    char *field_value[2];
    int result;
} vakten_operation;

static char *copy_string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static void throw_vakten(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "com/drareza/vakten/lib/VaktenException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

/* ---- VaktenContext ---- */

JNIEXPORT jlong JNICALL Java_com_drareza_vakten_lib_VaktenContext_create(JNIEnv *env, jclass cls,
        jobject context, jstring files_dir) {
    vakten_context *ctx = calloc(1, sizeof(vakten_context));
    ctx->context = (*env)->NewGlobalRef(env, context);
    ctx->files_dir = copy_string(env, files_dir);
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT void JNICALL Java_com_drareza_vakten_lib_VaktenContext_destroy(JNIEnv *env, jclass cls, jlong handle) {
    vakten_context *ctx = (vakten_context *) (intptr_t) handle;
    if (ctx == NULL) return;
    (*env)->DeleteGlobalRef(env, ctx->context);
    free(ctx->files_dir);
    free(ctx);
}

/* The stand-in server checks no application label, version, client key or company credential:
 * accepted and not kept. */
JNIEXPORT void JNICALL Java_com_drareza_vakten_lib_VaktenContext_setApplicationLabel(JNIEnv *env, jclass cls,
        jlong handle, jstring label) {
}

JNIEXPORT void JNICALL Java_com_drareza_vakten_lib_VaktenContext_setApplicationVersion(JNIEnv *env, jclass cls,
        jlong handle, jstring version) {
}

JNIEXPORT jint JNICALL Java_com_drareza_vakten_lib_VaktenContext_setClientApiKey(JNIEnv *env, jclass cls,
        jlong handle, jstring name, jbyteArray key) {
    return 1;
}

JNIEXPORT jint JNICALL Java_com_drareza_vakten_lib_VaktenContext_setServerCredential(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray company_id, jbyteArray company_secret) {
    return 1;
}

/* ---- operations ---- */

static jlong new_operation(JNIEnv *env, jlong context, const char *path, jstring server_url,
        const char *name0, jstring value0, const char *name1, jstring value1) {
    vakten_operation *op = calloc(1, sizeof(vakten_operation));
    op->ctx = (vakten_context *) (intptr_t) context;
    op->path = strdup(path);
    op->server_url = copy_string(env, server_url);
    op->field_name[0] = strdup(name0);
    op->field_value[0] = copy_string(env, value0);
    op->field_name[1] = name1 ? strdup(name1) : NULL;
    op->field_value[1] = name1 ? copy_string(env, value1) : NULL;
    return (jlong) (intptr_t) op;
}

JNIEXPORT jlong JNICALL Java_com_drareza_vakten_lib_AuthenticateOperation_create(JNIEnv *env, jclass cls,
        jlong context, jstring server_url, jstring service, jstring session_id) {
    return new_operation(env, context, "authenticate", server_url, "service", service, "sessionId", session_id);
}

JNIEXPORT jlong JNICALL Java_com_drareza_vakten_lib_AssociateOperation_create(JNIEnv *env, jclass cls,
        jlong context, jstring server_url, jstring code) {
    return new_operation(env, context, "associate", server_url, "code", code, NULL, NULL);
}

JNIEXPORT void JNICALL Java_com_drareza_vakten_lib_Operation_destroy(JNIEnv *env, jclass cls, jlong handle) {
    vakten_operation *op = (vakten_operation *) (intptr_t) handle;
    if (op == NULL) return;
    free(op->path);
    free(op->server_url);
    for (int i = 0; i < 2; i++) {
        free(op->field_name[i]);
        free(op->field_value[i]);
    }
    free(op);
}

JNIEXPORT jint JNICALL Java_com_drareza_vakten_lib_Operation_getResultCode(JNIEnv *env, jclass cls, jlong handle) {
    return ((vakten_operation *) (intptr_t) handle)->result;
}

static int has_permission(JNIEnv *env, jobject context, const char *permission) {
    jclass cls = (*env)->GetObjectClass(env, context);
    jmethodID check = (*env)->GetMethodID(env, cls, "checkSelfPermission", "(Ljava/lang/String;)I");
    jstring name = (*env)->NewStringUTF(env, permission);
    jint granted = (*env)->CallIntMethod(env, context, check, name);
    return !(*env)->ExceptionCheck(env) && granted == 0; /* PackageManager.PERMISSION_GRANTED */
}

static char *system_property(JNIEnv *env, const char *key) {
    jclass cls = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, cls, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, cls, get, (*env)->NewStringUTF(env, key));
    return copy_string(env, value);
}

/* Makes the folder and its parents if missing. */
static void make_dirs(const char *dir) {
    char path[4096];
    snprintf(path, sizeof path, "%s", dir);
    for (char *p = path + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        mkdir(path, 0700);
        *p = '/';
    }
    mkdir(path, 0700);
}

/* The device id: 16 random bytes in hex, made once and kept in <files dir>/vakten-device-id. */
static int device_id(const char *files_dir, char out[33]) {
    char path[4096];
    snprintf(path, sizeof path, "%s/vakten-device-id", files_dir);
    make_dirs(files_dir);
    FILE *f = fopen(path, "r");
    if (f != NULL) {
        size_t n = fread(out, 1, 32, f);
        fclose(f);
        out[n] = 0;
        if (n == 32) return 0;
    }
    unsigned char raw[16];
    FILE *random = fopen("/dev/urandom", "r");
    if (random == NULL || fread(raw, 1, sizeof raw, random) != sizeof raw) {
        if (random) fclose(random);
        return -1;
    }
    fclose(random);
    for (int i = 0; i < 16; i++) sprintf(out + 2 * i, "%02x", raw[i]);
    f = fopen(path, "w");
    if (f == NULL) return -1;
    fputs(out, f);
    fclose(f);
    return 0;
}

/* Appends s to buf as a JSON string. */
static void json_string(char *buf, size_t size, const char *s) {
    size_t n = strlen(buf);
    if (n + 1 < size) buf[n++] = '"';
    for (; s != NULL && *s && n + 7 < size; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') { buf[n++] = '\\'; buf[n++] = c; }
        else if (c < 0x20) n += sprintf(buf + n, "\\u%04x", c);
        else buf[n++] = c;
    }
    if (n + 1 < size) buf[n++] = '"';
    buf[n] = 0;
}

/* Splits "http://host[:port]/path" into its parts; other schemes are refused. */
static int parse_http_url(const char *url, char *host, size_t host_size, char *port, size_t port_size,
        const char **path) {
    if (strncmp(url, "http://", 7) != 0) return -1;
    const char *start = url + 7;
    const char *slash = strchr(start, '/');
    size_t len = slash ? (size_t) (slash - start) : strlen(start);
    const char *colon = memchr(start, ':', len);
    size_t host_len = colon ? (size_t) (colon - start) : len;
    if (host_len == 0 || host_len >= host_size) return -1;
    memcpy(host, start, host_len);
    host[host_len] = 0;
    if (colon) snprintf(port, port_size, "%.*s", (int) (len - host_len - 1), colon + 1);
    else snprintf(port, port_size, "80");
    *path = slash ? slash : "";
    return 0;
}

/* Path of a URL of any scheme: what follows "scheme://host[:port]". */
static const char *url_path(const char *url) {
    const char *start = strstr(url, "://");
    start = start ? start + 3 : url;
    const char *slash = strchr(start, '/');
    return slash ? slash : "";
}

/* POSTs body; returns the HTTP status and leaves the response body in response. */
static int http_post(const char *host, const char *port, const char *path, const char *body,
        char *response, size_t response_size) {
    struct addrinfo hints = {0}, *addresses;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &addresses) != 0) return -1;
    int fd = -1;
    for (struct addrinfo *a = addresses; a != NULL; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd < 0) continue;
        if (connect(fd, a->ai_addr, a->ai_addrlen) == 0) break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(addresses);
    if (fd < 0) return -1;

    char request[8192];
    int len = snprintf(request, sizeof request,
            "POST %s HTTP/1.1\r\nHost: %s:%s\r\nContent-Type: application/json\r\n"
            "Content-Length: %zu\r\nConnection: close\r\n\r\n%s", path, host, port, strlen(body), body);
    for (int sent = 0; sent < len;) {
        ssize_t n = send(fd, request + sent, len - sent, 0);
        if (n <= 0) { close(fd); return -1; }
        sent += n;
    }
    size_t total = 0;
    ssize_t n;
    while (total + 1 < response_size && (n = recv(fd, response + total, response_size - 1 - total, 0)) > 0)
        total += n;
    response[total] = 0;
    close(fd);

    int status;
    if (sscanf(response, "HTTP/%*s %d", &status) != 1) return -1;
    char *content = strstr(response, "\r\n\r\n");
    if (content != NULL) memmove(response, content + 4, strlen(content + 4) + 1);
    else response[0] = 0;
    return status;
}

JNIEXPORT void JNICALL Java_com_drareza_vakten_lib_Operation_execute(JNIEnv *env, jclass cls, jlong handle) {
    vakten_operation *op = (vakten_operation *) (intptr_t) handle;
    if (!has_permission(env, op->ctx->context, "android.permission.READ_PHONE_STATE")) {
        (*env)->ExceptionClear(env);
        op->result = RESULT_NOT_PERMITTED;
        return;
    }
    char device[33];
    if (device_id(op->ctx->files_dir, device) != 0) {
        throw_vakten(env, "cannot keep the device id in the files folder");
        return;
    }

    /* where to: the given URL, or its path on the server named by vakten.server */
    char *server = system_property(env, "vakten.server");
    char target[2048];
    if (server != NULL) snprintf(target, sizeof target, "%s%s/%s", server, url_path(op->server_url), op->path);
    else snprintf(target, sizeof target, "%s/%s", op->server_url, op->path);
    free(server);
    char host[256], port[16];
    const char *path;
    if (parse_http_url(target, host, sizeof host, port, sizeof port, &path) != 0) {
        throw_vakten(env, "client API URL must be http:// (set vakten.server)");
        return;
    }

    char body[4096] = "{";
    for (int i = 0; i < 2 && op->field_name[i] != NULL; i++) {
        json_string(body, sizeof body, op->field_name[i]);
        strcat(body, ":");
        json_string(body, sizeof body, op->field_value[i]);
        strcat(body, ",");
    }
    json_string(body, sizeof body, "deviceId");
    strcat(body, ":");
    json_string(body, sizeof body, device);
    strcat(body, "}");

    char response[8192];
    int status = http_post(host, port, path, body, response, sizeof response);
    if (status < 0) {
        char message[512];
        snprintf(message, sizeof message, "cannot reach %s:%s (%s)", host, port, strerror(errno));
        throw_vakten(env, message);
        return;
    }
    if (status != 200) {
        char message[512];
        snprintf(message, sizeof message, "%s refused (HTTP %d): %.400s", op->path, status, response);
        throw_vakten(env, message);
        return;
    }
    const char *field = strstr(response, "\"status\"");
    const char *colon = field ? strchr(field, ':') : NULL;
    if (colon == NULL) {
        throw_vakten(env, "answer without status");
        return;
    }
    op->result = (int) strtol(colon + 1, NULL, 10);
}
