/* allarix_logs: the native half of SmartGrowLogs.send. Builds the log's JSON body, POSTs it to
 * <baseUrl>api/logs with libcurl and returns the response body, or a failed result when no answer comes. */
#include <jni.h>
#include <curl/curl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *data;
    size_t len, cap;
} buffer;

static void append(buffer *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = '\0';
}

static void append_str(buffer *b, const char *s) {
    append(b, s, strlen(s));
}

/* One UTF-16 unit: ASCII as it is, the rest as \uXXXX; inside a JSON string quotes, backslashes and
 * control characters are escaped too. */
static void append_unit(buffer *b, unsigned c, int quoted) {
    char out[8];
    if (quoted && (c == '"' || c == '\\')) {
        out[0] = '\\';
        out[1] = (char) c;
        append(b, out, 2);
    } else if (c >= 0x80 || (quoted && c < 0x20)) {
        snprintf(out, sizeof out, "\\u%04x", c);
        append_str(b, out);
    } else {
        out[0] = (char) c;
        append(b, out, 1);
    }
}

/* A Java string as a JSON string, or as it is when it already holds JSON; null as null. */
static void append_java(JNIEnv *env, buffer *b, jstring s, int quoted) {
    if (s == NULL) {
        append_str(b, "null");
        return;
    }
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *chars = (*env)->GetStringChars(env, s, NULL);
    if (quoted) append_str(b, "\"");
    for (jsize i = 0; i < n; i++) append_unit(b, chars[i], quoted);
    if (quoted) append_str(b, "\"");
    (*env)->ReleaseStringChars(env, s, chars);
}

static void append_utf(JNIEnv *env, buffer *b, jstring s) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    append_str(b, chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static size_t on_body(char *data, size_t size, size_t count, void *response) {
    append(response, data, size * count);
    return size * count;
}

JNIEXPORT jstring JNICALL Java_app_allarix_smartgrowlogs_SmartGrowLogs_send(JNIEnv *env, jobject self,
        jstring baseUrl, jstring apiKey, jstring level, jstring message, jstring stackTrace, jstring source,
        jstring userId, jstring metadata, jstring deviceName, jstring deviceId, jstring deviceModel,
        jstring osName, jstring osVersion, jstring appVersion) {
    static const char *names[] = {"level", "message", "stack_trace", "source", "user_id", "metadata",
            "device_name", "device_id", "device_model", "os_name", "os_version", "app_version"};
    jstring values[] = {level, message, stackTrace, source, userId, metadata, deviceName, deviceId, deviceModel,
            osName, osVersion, appVersion};
    buffer body = {0}, url = {0}, key = {0}, response = {0};
    for (int i = 0; i < 12; i++) {
        append_str(&body, i == 0 ? "{\"" : ",\"");
        append_str(&body, names[i]);
        append_str(&body, "\":");
        /* metadata (index 5) is already a JSON object */
        append_java(env, &body, values[i], i != 5);
    }
    append_str(&body, "}");
    append_utf(env, &url, baseUrl);
    append_str(&url, "api/logs");
    append_str(&key, "X-API-Key: ");
    append_utf(env, &key, apiKey);

    CURL *curl = curl_easy_init();
    struct curl_slist *headers = curl_slist_append(NULL, "Content-Type: application/json");
    headers = curl_slist_append(headers, key.data);
    curl_easy_setopt(curl, CURLOPT_URL, url.data);
    curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
    curl_easy_setopt(curl, CURLOPT_POSTFIELDS, body.data);
    curl_easy_setopt(curl, CURLOPT_POSTFIELDSIZE, (long) body.len);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, on_body);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, &response);
    CURLcode code = curl_easy_perform(curl);
    if (code != CURLE_OK) {
        response.len = 0;
        append_str(&response, "{\"success\":false,\"error\":\"");
        for (const char *m = curl_easy_strerror(code); *m; m++) append_unit(&response, (unsigned char) *m, 1);
        append_str(&response, "\"}");
    }
    curl_slist_free_all(headers);
    curl_easy_cleanup(curl);

    /* The body is UTF-8, which NewStringUTF does not take whole: new String(bytes, "UTF-8") does. */
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) response.len);
    if (response.len > 0) (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) response.len, (const jbyte *) response.data);
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
    jstring result = (*env)->NewObject(env, stringClass, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
    free(body.data);
    free(url.data);
    free(key.data);
    free(response.data);
    return result;
}
