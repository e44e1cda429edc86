/*
 * Stand-in for the native VPN engine (the app's JNI library), which these machines lack.
 * It negotiates nothing and carries no traffic: it keeps what the Java side configures, answers
 * the JNI calls of com.cytalia.via.ViaApplication and com.cytalia.via.vpn.ViaVpnService, and after
 * jniVpnIkeInit calls the service back from its own thread the way a negotiation would end:
 * cancel_fallback, an XAuth credentials request when the auth kind needs credentials and none were
 * set, then onIkeResult and onInitInterfaceUp. With a certificate it first checks the controller's
 * certificate (verifyCerificate; the controller stand-in's, which the build exports to
 * PEER_CERTIFICATE), asks findCerificate for the client certificate's issuer and, when no private
 * key was handed over, has the app sign the AUTH data (custom_sign_len, custom_sign); a failed step
 * ends the negotiation with onIkeError(AUTHENTICATION_FAILED). Its keys come from keys.properties
 * beside this file (build/android.sh turns them into engine_keys.h).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "engine_keys.h"

/* The tunnel the engine reports: a private test range, only values handed to Java. */
#define TUNNEL_ADDRESS "10.200.0.2"
#define TUNNEL_DNS "10.200.0.1"
#define TUNNEL_MTU 1400
#define INTERFACE_NAME "tun0"
/* The controller's certificate (DER), relative to the working directory, and IKEv2's notify 24. */
#define PEER_CERTIFICATE "target/native/controller.der"
#define AUTHENTICATION_FAILED 24

enum auth_kind { AUTH_NONE, AUTH_PSK, AUTH_MSCHAP, AUTH_CERT };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;

/* What the Java side configured. */
static struct {
    char plugin[1024];
    int fips;
    int auth;
    char host[256];
    char domain[256];
    char user[256];
    char password[256];
    int have_credentials;
    char source_ip[64];
    char destination_ip[64];
    int client_logging;
    int cc_logging;
    int tos;
    int tun_fd;
    long heartbeats;
    jbyteArray certificate; /* global ref: the client certificate of jniVpnConfigureCert */
    int key_given;
} config = { .client_logging = 1, .tun_fd = -1 };

/* The service object of jniSetReference. */
static jobject service_ref;

/* One negotiation: the engine thread of one jniVpnIkeInit, guarded by lock. */
struct session {
    pthread_t thread;
    jobject service;    /* global ref, released by the thread as it ends */
    int stop;
    int detached;       /* stopped from its own callback: the thread frees the session */
    int established;
    int wake_requests;
};

static JavaVM *vm;
static struct session *current;

static void copy_string(JNIEnv *env, jstring value, char *out, size_t size)
{
    out[0] = '\0';
    if (value == NULL) {
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars != NULL) {
        snprintf(out, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

/* Calls a method of the service; an exception it throws is reported and cleared. */
static void call_void(JNIEnv *env, jobject service, const char *name, const char *signature, ...)
{
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID method = (*env)->GetMethodID(env, cls, name, signature);
    if (method != NULL) {
        va_list args;
        va_start(args, signature);
        (*env)->CallVoidMethodV(env, service, method, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

/* Calls a method of the service that returns an object or a number; NULL / 0 on an exception. */
static jobject call_object(JNIEnv *env, jobject service, const char *name, const char *signature, ...)
{
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID method = (*env)->GetMethodID(env, cls, name, signature);
    jobject result = NULL;
    if (method != NULL) {
        va_list args;
        va_start(args, signature);
        result = (*env)->CallObjectMethodV(env, service, method, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        result = NULL;
    }
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

static jint call_int(JNIEnv *env, jobject service, const char *name, const char *signature, ...)
{
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID method = (*env)->GetMethodID(env, cls, name, signature);
    jint result = 0;
    if (method != NULL) {
        va_list args;
        va_start(args, signature);
        result = signature[strlen(signature) - 1] == 'Z' ? (*env)->CallBooleanMethodV(env, service, method, args)
                                                         : (*env)->CallIntMethodV(env, service, method, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        result = 0;
    }
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

/* The controller's certificate as a Java byte array, or NULL when the file cannot be read. */
static jbyteArray peer_certificate(JNIEnv *env)
{
    FILE *file = fopen(PEER_CERTIFICATE, "rb");
    if (file == NULL) {
        return NULL;
    }
    unsigned char der[8192];
    size_t length = fread(der, 1, sizeof der, file);
    fclose(file);
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) length, (const jbyte *) der);
    return bytes;
}

/*
 * The certificate part of the negotiation: the controller's certificate must verify against the
 * app's trust; the client certificate's issuer is looked up; without a private key the app signs
 * (ECDSA with SHA-256, ID 9, IKE form r||s of twice custom_sign_len bytes). Returns 1 when it holds.
 */
static int authenticate_with_certificate(JNIEnv *env, jobject service, jbyteArray client, int key_given)
{
    jbyteArray peer = peer_certificate(env);
    int ok = peer != NULL && call_int(env, service, "verifyCerificate", "([BZ)Z", peer, JNI_TRUE);
    if (ok && client != NULL) {
        jobject issuer = call_object(env, service, "findCerificate", "([Ljava/lang/String;[B)[B", NULL, client);
        if (issuer != NULL) {
            (*env)->DeleteLocalRef(env, issuer);
        }
    }
    if (ok && !key_given) {
        jint length = call_int(env, service, "custom_sign_len", "()I");
        jbyteArray data = (*env)->NewByteArray(env, 32);
        jbyte digest[32];
        for (int i = 0; i < 32; i++) {
            digest[i] = (jbyte) (i * 7 + 1);
        }
        (*env)->SetByteArrayRegion(env, data, 0, 32, digest);
        jbyteArray signature = call_object(env, service, "custom_sign", "([BIIZ)[B", data, (jint) 32, (jint) 9, JNI_FALSE);
        ok = length > 0 && signature != NULL && (*env)->GetArrayLength(env, signature) == 2 * length;
        (*env)->DeleteLocalRef(env, data);
        if (signature != NULL) {
            (*env)->DeleteLocalRef(env, signature);
        }
    }
    if (peer != NULL) {
        (*env)->DeleteLocalRef(env, peer);
    }
    return ok;
}

/* Hands the negotiated tunnel to Java: onIkeResult, then onInitInterfaceUp. */
static void report_tunnel(JNIEnv *env, jobject service)
{
    char logon[32];
    snprintf(logon, sizeof logon, "%ld", (long) time(NULL));
    jstring address = (*env)->NewStringUTF(env, TUNNEL_ADDRESS);
    jstring dns = (*env)->NewStringUTF(env, TUNNEL_DNS);
    jclass string_class = (*env)->GetObjectClass(env, address);
    jobjectArray dns_servers = (*env)->NewObjectArray(env, 1, string_class, dns);
    jstring last_logon = (*env)->NewStringUTF(env, logon);
    call_void(env, service, "onIkeResult", "(Ljava/lang/String;[Ljava/lang/String;ILjava/lang/String;)V",
              address, dns_servers, (jint) TUNNEL_MTU, last_logon);
    (*env)->DeleteLocalRef(env, address);
    (*env)->DeleteLocalRef(env, dns);
    (*env)->DeleteLocalRef(env, string_class);
    (*env)->DeleteLocalRef(env, dns_servers);
    (*env)->DeleteLocalRef(env, last_logon);
    call_void(env, service, "onInitInterfaceUp", "()V");
}

static void *engine_main(void *arg)
{
    struct session *session = arg;
    JNIEnv *env;
    JavaVMAttachArgs attach = { JNI_VERSION_1_6, "via-engine", NULL };
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, &attach) != JNI_OK) {
        return NULL;
    }
    jobject service = session->service;

    call_void(env, service, "cancel_fallback", "()V");

    int failed = 0;
    pthread_mutex_lock(&lock);
    if (config.auth == AUTH_CERT && !session->stop) {
        jbyteArray client = config.certificate != NULL ? (*env)->NewLocalRef(env, config.certificate) : NULL;
        int key_given = config.key_given;
        pthread_mutex_unlock(&lock);
        failed = !authenticate_with_certificate(env, service, client, key_given);
        if (failed) {
            call_void(env, service, "onIkeError", "(I)V", (jint) AUTHENTICATION_FAILED);
        }
        pthread_mutex_lock(&lock);
        if (client != NULL) {
            (*env)->DeleteLocalRef(env, client);
        }
    }
    int needs_credentials = config.auth == AUTH_PSK || config.auth == AUTH_MSCHAP;
    if (needs_credentials && !config.have_credentials && !session->stop) {
        char text[300];
        snprintf(text, sizeof text, "Enter credentials for %s", config.host);
        pthread_mutex_unlock(&lock);
        jstring info = (*env)->NewStringUTF(env, text);
        call_void(env, service, "onIkeXauthCredentialsRequest", "(Ljava/lang/String;)V", info);
        (*env)->DeleteLocalRef(env, info);
        pthread_mutex_lock(&lock);
        while (!config.have_credentials && !session->stop) {
            pthread_cond_wait(&changed, &lock);
        }
    }
    while (!session->stop) {
        if (!failed && (!session->established || session->wake_requests > 0)) {
            session->established = 1;
            session->wake_requests = 0;
            pthread_mutex_unlock(&lock);
            report_tunnel(env, service);
            pthread_mutex_lock(&lock);
        } else {
            pthread_cond_wait(&changed, &lock);
        }
    }
    int detached = session->detached;
    pthread_mutex_unlock(&lock);

    (*env)->DeleteGlobalRef(env, service);
    (*vm)->DetachCurrentThread(vm);
    if (detached) {
        free(session);
    }
    return NULL;
}

/* Ends the engine thread; the caller holds no lock. Returns once no callback can follow. */
static void stop_engine(void)
{
    pthread_mutex_lock(&lock);
    struct session *session = current;
    current = NULL;
    if (session == NULL) {
        pthread_mutex_unlock(&lock);
        return;
    }
    session->stop = 1;
    int own_thread = pthread_equal(session->thread, pthread_self());
    session->detached = own_thread;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);

    if (own_thread) {
        /* Asked from one of its own callbacks: it ends when the callback returns. */
        pthread_detach(session->thread);
    } else {
        pthread_join(session->thread, NULL);
        free(session);
    }
}

/* Starts a new configuration: the auth kind and credentials of the previous one are dropped. */
static void configure_auth(JNIEnv *env, int auth, jstring host, jstring domain)
{
    pthread_mutex_lock(&lock);
    config.auth = auth;
    copy_string(env, host, config.host, sizeof config.host);
    copy_string(env, domain, config.domain, sizeof config.domain);
    config.user[0] = '\0';
    config.password[0] = '\0';
    config.have_credentials = 0;
    pthread_mutex_unlock(&lock);
}

/* ---- com.cytalia.via.ViaApplication ---- */

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_ViaApplication_jniLoadVpnPlugin(JNIEnv *env, jobject thiz, jstring path)
{
    (void) thiz;
    pthread_mutex_lock(&lock);
    copy_string(env, path, config.plugin, sizeof config.plugin);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_ViaApplication_jniVpnInitMocana(JNIEnv *env, jobject thiz, jint fips)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    config.fips = fips;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_ViaApplication_jniVpnAddEntropy(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL
Java_com_cytalia_via_ViaApplication_jniGetArubaKey(JNIEnv *env, jobject thiz, jint index)
{
    (void) thiz;
    switch (index) {
    case 0:
        return (*env)->NewStringUTF(env, ENGINE_KEY0);
    case 1:
        return (*env)->NewStringUTF(env, ENGINE_KEY1);
    default:
        return NULL;
    }
}

/* ---- com.cytalia.via.vpn.ViaVpnService ---- */

JNIEXPORT jstring JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniGetInterfaceName(JNIEnv *env, jobject thiz, jint fd)
{
    (void) thiz;
    (void) fd;
    return (*env)->NewStringUTF(env, INTERFACE_NAME);
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniSetReference(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    jobject old = service_ref;
    service_ref = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_unlock(&lock);
    if (old != NULL) {
        (*env)->DeleteGlobalRef(env, old);
    }
    return service_ref != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniResetReference(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    pthread_mutex_lock(&lock);
    jobject old = service_ref;
    service_ref = NULL;
    pthread_mutex_unlock(&lock);
    if (old != NULL) {
        (*env)->DeleteGlobalRef(env, old);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnHandleTun(JNIEnv *env, jobject thiz, jint fd)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    config.tun_fd = fd;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnConfigureClientLogging(JNIEnv *env, jobject thiz, jint client_logging)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    config.client_logging = client_logging;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnConfigurePsk(JNIEnv *env, jobject thiz, jstring host, jboolean is_cc,
                                                          jint dh_group, jstring domain, jstring identity, jstring key,
                                                          jboolean suppress)
{
    (void) thiz;
    (void) is_cc;
    (void) dh_group;
    (void) identity;
    (void) key;
    (void) suppress;
    configure_auth(env, AUTH_PSK, host, domain);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnConfigureMschap(JNIEnv *env, jobject thiz, jstring host, jboolean is_cc,
                                                             jint dh_group, jstring domain)
{
    (void) thiz;
    (void) is_cc;
    (void) dh_group;
    configure_auth(env, AUTH_MSCHAP, host, domain);
    return JNI_TRUE;
}

/* Empty or missing credentials count as none: the engine asks for them when it needs them. */
JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnSetCredentials(JNIEnv *env, jobject thiz, jstring user, jstring password)
{
    (void) thiz;
    pthread_mutex_lock(&lock);
    copy_string(env, user, config.user, sizeof config.user);
    copy_string(env, password, config.password, sizeof config.password);
    config.have_credentials = config.user[0] != '\0' && config.password[0] != '\0';
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnConfigureCC(JNIEnv *env, jobject thiz, jint def_logging)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    config.cc_logging = def_logging;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnConfigureCert(JNIEnv *env, jobject thiz, jstring host, jboolean is_cc,
                                                           jint dh_group, jstring domain, jint auth_group,
                                                           jbyteArray cert, jbyteArray rsa_key, jstring cert_username,
                                                           jint key_strength, jobjectArray ca)
{
    (void) thiz;
    (void) is_cc;
    (void) dh_group;
    (void) auth_group;
    (void) key_strength;
    (void) ca;
    configure_auth(env, AUTH_CERT, host, domain);
    pthread_mutex_lock(&lock);
    if (config.certificate != NULL) {
        (*env)->DeleteGlobalRef(env, config.certificate);
    }
    config.certificate = cert != NULL ? (*env)->NewGlobalRef(env, cert) : NULL;
    config.key_given = rsa_key != NULL;
    copy_string(env, cert_username, config.user, sizeof config.user);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnConfigureOCSP(JNIEnv *env, jobject thiz, jboolean split_tunnel,
                                                           jboolean tunnel_all, jboolean keep_alive)
{
    (void) env;
    (void) thiz;
    (void) split_tunnel;
    (void) tunnel_all;
    (void) keep_alive;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnConfigureRDN(JNIEnv *env, jobject thiz, jbyteArray username,
                                                          jbyteArray password, jbyteArray cli_path, jbyteArray server_path)
{
    (void) env;
    (void) thiz;
    (void) username;
    (void) password;
    (void) cli_path;
    (void) server_path;
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnSetBestInterfaceIP(JNIEnv *env, jobject thiz, jstring source,
                                                                jstring destination)
{
    (void) thiz;
    pthread_mutex_lock(&lock);
    copy_string(env, source, config.source_ip, sizeof config.source_ip);
    copy_string(env, destination, config.destination_ip, sizeof config.destination_ip);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnInit(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    return JNI_TRUE;
}

/* Starts the negotiation on the engine thread and returns at once. */
JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnIkeInit(JNIEnv *env, jobject thiz)
{
    stop_engine();
    if (vm == NULL && (*env)->GetJavaVM(env, &vm) != JNI_OK) {
        return JNI_FALSE;
    }
    struct session *session = calloc(1, sizeof *session);
    if (session == NULL) {
        return JNI_FALSE;
    }
    session->service = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_lock(&lock);
    int started = pthread_create(&session->thread, NULL, engine_main, session) == 0;
    if (started) {
        current = session;
    }
    pthread_mutex_unlock(&lock);
    if (!started) {
        (*env)->DeleteGlobalRef(env, session->service);
        free(session);
    }
    return started ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnIkeConfigure(JNIEnv *env, jobject thiz, jstring id, jint type,
                                                          jstring server, jstring eap_id, jint lifetime,
                                                          jobjectArray encs, jobjectArray auths, jint seconds,
                                                          jint kbytes, jint fips)
{
    (void) env;
    (void) thiz;
    (void) id;
    (void) type;
    (void) server;
    (void) eap_id;
    (void) lifetime;
    (void) encs;
    (void) auths;
    (void) seconds;
    (void) kbytes;
    (void) fips;
    return 0;
}

/* Ends the session: the engine thread is stopped and joined, so no callback follows. */
JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnShutdown(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    stop_engine();
    pthread_mutex_lock(&lock);
    config.tun_fd = -1;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnSuspend(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    return JNI_TRUE;
}

/* After a network change: the engine reports the tunnel again (onIkeResult, onInitInterfaceUp). */
JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnWakeUp(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    int running = current != NULL;
    if (running && current->established) {
        current->wake_requests++;
        pthread_cond_broadcast(&changed);
    }
    pthread_mutex_unlock(&lock);
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnSendHeartBeatMsg(JNIEnv *env, jobject thiz, jstring controller)
{
    (void) env;
    (void) thiz;
    (void) controller;
    pthread_mutex_lock(&lock);
    config.heartbeats++;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnConfigurePPK_1ID(JNIEnv *env, jobject thiz, jstring ppk_id)
{
    (void) env;
    (void) thiz;
    (void) ppk_id;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnConfigurePPK_1Value(JNIEnv *env, jobject thiz, jstring ppk_value)
{
    (void) env;
    (void) thiz;
    (void) ppk_value;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniSetToS(JNIEnv *env, jobject thiz, jint tos)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    config.tos = tos;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_cytalia_via_vpn_ViaVpnService_jniVpnSetDropNetworks(JNIEnv *env, jobject thiz, jstring networks)
{
    (void) env;
    (void) thiz;
    (void) networks;
    return JNI_TRUE;
}
