// The MPY player behind com.quarazo.quarazo.App's native methods.
//
// An .mpy file is UTF-8 text, one entry a line:
//   title <text>
//   video <file name, in the same folder as the .mpy>
//   scene <start ms> <decision ms> <meter 0 attention, 1 meditation, 2 zone> <target 0-100>
//         <next scene if the target is reached> <next scene if not>
// Scenes are numbered from 0 in file order; -1 means no next scene. A URI that does not end in
// .mpy is a plain video: it plays with no scenes.
#include <jni.h>

#include <algorithm>
#include <cctype>
#include <cstdarg>
#include <fstream>
#include <sstream>
#include <string>
#include <vector>

namespace {

struct Scene {
    long start = 0, decision = 0;
    int meter = 0, target = 0, nextHit = -1, nextMiss = -1;
};

struct Mpy {
    std::string title, video;
    std::vector<Scene> scenes;
};

struct Player {
    Mpy mpy;
    std::string uri, videoUri;
    jobject activity = nullptr;
    int attention = 0, meditation = 0;
    int scene = -1; // the scene entered last
};

std::string toString(JNIEnv *env, jstring s) {
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

bool endsWithMpy(const std::string &uri) {
    if (uri.size() < 4) return false;
    std::string ext = uri.substr(uri.size() - 4);
    for (char &c : ext) c = (char)tolower(c);
    return ext == ".mpy";
}

std::string fileName(const std::string &uri) {
    return uri.substr(uri.find_last_of('/') + 1);
}

// Reads a content:// URI's asset through AssetManager.open, anything else as a file path.
bool readUri(JNIEnv *env, const std::string &uri, jobject assets, std::string &text) {
    const std::string scheme = "content://";
    if (uri.compare(0, scheme.size(), scheme) != 0) {
        std::ifstream in(uri, std::ios::binary);
        if (!in) return false;
        std::stringstream ss;
        ss << in.rdbuf();
        text = ss.str();
        return true;
    }
    size_t slash = uri.find('/', scheme.size());
    if (slash == std::string::npos || assets == nullptr) return false;
    jstring path = env->NewStringUTF(uri.substr(slash + 1).c_str());
    jmethodID open = env->GetMethodID(env->GetObjectClass(assets), "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject stream = env->CallObjectMethod(assets, open, path);
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
        return false;
    }
    jclass streamClass = env->GetObjectClass(stream);
    jmethodID read = env->GetMethodID(streamClass, "read", "([B)I");
    jbyteArray buffer = env->NewByteArray(4096);
    for (;;) {
        jint n = env->CallIntMethod(stream, read, buffer);
        if (env->ExceptionCheck()) {
            env->ExceptionClear();
            return false;
        }
        if (n < 0) break;
        std::vector<jbyte> bytes(n);
        env->GetByteArrayRegion(buffer, 0, n, bytes.data());
        text.append((const char *)bytes.data(), n);
    }
    env->CallVoidMethod(stream, env->GetMethodID(streamClass, "close", "()V"));
    env->ExceptionClear();
    return true;
}

bool readMpy(JNIEnv *env, const std::string &uri, jobject assets, Mpy &mpy) {
    std::string text;
    if (!readUri(env, uri, assets, text)) return false;
    std::istringstream lines(text);
    std::string line;
    while (std::getline(lines, line)) {
        if (!line.empty() && line.back() == '\r') line.pop_back();
        std::istringstream fields(line);
        std::string key;
        fields >> key;
        std::string rest;
        std::getline(fields >> std::ws, rest);
        if (key == "title") {
            mpy.title = rest;
        } else if (key == "video") {
            mpy.video = rest;
        } else if (key == "scene") {
            Scene s;
            std::istringstream values(rest);
            values >> s.start >> s.decision >> s.meter >> s.target >> s.nextHit >> s.nextMiss;
            mpy.scenes.push_back(s);
        }
    }
    return true;
}

// The video beside the .mpy: same scheme and folder.
std::string videoBeside(const std::string &mpyUri, const std::string &video) {
    return mpyUri.substr(0, mpyUri.find_last_of('/') + 1) + video;
}

Player *player(jlong handle) {
    return reinterpret_cast<Player *>(handle);
}

void call(JNIEnv *env, Player *p, const char *name, const char *signature, ...) {
    jmethodID method = env->GetMethodID(env->GetObjectClass(p->activity), name, signature);
    va_list args;
    va_start(args, signature);
    env->CallVoidMethodV(p->activity, method, args);
    va_end(args);
}

void playVideo(JNIEnv *env, Player *p) {
    jstring video = env->NewStringUTF(p->videoUri.c_str());
    call(env, p, "playVideo", "(Ljava/lang/String;)V", video);
    env->DeleteLocalRef(video);
}

void enterScene(JNIEnv *env, Player *p, int index) {
    const Scene &s = p->mpy.scenes[index];
    p->scene = index;
    call(env, p, "clearTargetPoints", "()V");
    for (int m = 0; m < 3; m++)
        call(env, p, "setMeterVisible", "(IZ)V", m, (jboolean)(m == s.meter));
    call(env, p, "addTargetPoint", "(II)V", s.target, s.meter);
    call(env, p, "showMeters", "(Z)V", (jboolean)true);
    call(env, p, "startTimer", "(JZ)V", (jlong)s.decision, (jboolean)false);
}

void goToScene(JNIEnv *env, Player *p, int index) {
    call(env, p, "seekVideo", "(I)V", (jint)p->mpy.scenes[index].start);
    enterScene(env, p, index);
}

// The last scene that starts at or before the current video time, or -1.
int currentScene(JNIEnv *env, Player *p) {
    jmethodID method = env->GetMethodID(env->GetObjectClass(p->activity), "getCurrentVideoTime", "()J");
    jlong time = env->CallLongMethod(p->activity, method);
    int current = -1;
    for (size_t i = 0; i < p->mpy.scenes.size(); i++)
        if (p->mpy.scenes[i].start <= time) current = (int)i;
    return current;
}

} // namespace

extern "C" {

JNIEXPORT jstring JNICALL Java_com_quarazo_quarazo_App_getMpyTitle(JNIEnv *env, jclass, jstring uri, jobject assets) {
    Mpy mpy;
    if (!readMpy(env, toString(env, uri), assets, mpy) || mpy.title.empty()) return nullptr;
    return env->NewStringUTF(mpy.title.c_str());
}

JNIEXPORT jstring JNICALL Java_com_quarazo_quarazo_App_getMpyVideo(JNIEnv *env, jclass, jstring uri, jobject assets) {
    std::string mpyUri = toString(env, uri);
    Mpy mpy;
    if (!readMpy(env, mpyUri, assets, mpy) || mpy.video.empty()) return nullptr;
    return env->NewStringUTF(videoBeside(mpyUri, mpy.video).c_str());
}

JNIEXPORT jlong JNICALL Java_com_quarazo_quarazo_App_newMpyPlayer(JNIEnv *env, jclass, jstring uri, jobject assets, jobject activity) {
    Player *p = new Player();
    p->uri = toString(env, uri);
    if (endsWithMpy(p->uri)) {
        if (!readMpy(env, p->uri, assets, p->mpy) || p->mpy.video.empty()) {
            delete p;
            return 0;
        }
        p->videoUri = videoBeside(p->uri, p->mpy.video);
    } else {
        p->videoUri = p->uri;
    }
    p->activity = env->NewGlobalRef(activity);
    return reinterpret_cast<jlong>(p);
}

JNIEXPORT void JNICALL Java_com_quarazo_quarazo_App_deleteMpyPlayer(JNIEnv *env, jclass, jlong handle) {
    if (handle == 0) return;
    env->DeleteGlobalRef(player(handle)->activity);
    delete player(handle);
}

JNIEXPORT jstring JNICALL Java_com_quarazo_quarazo_App_mpyPlayerGetTitle(JNIEnv *env, jclass, jlong handle) {
    if (handle == 0) return nullptr;
    Player *p = player(handle);
    if (!p->mpy.title.empty()) return env->NewStringUTF(p->mpy.title.c_str());
    std::string name = fileName(p->uri);
    size_t dot = name.find_last_of('.');
    return env->NewStringUTF((dot == std::string::npos || dot == 0 ? name : name.substr(0, dot)).c_str());
}

JNIEXPORT void JNICALL Java_com_quarazo_quarazo_App_mpyPlayerPlay(JNIEnv *env, jclass, jlong handle) {
    if (handle == 0) return;
    Player *p = player(handle);
    playVideo(env, p);
    // The first scene is entered from the timer's poll, once the activity has set itself up; a
    // later play resumes the scene it is in.
    if (!p->mpy.scenes.empty() && p->scene < 0)
        call(env, p, "startTimer", "(JZ)V", (jlong)std::max(p->mpy.scenes[0].start, 1L), (jboolean)false);
}

JNIEXPORT void JNICALL Java_com_quarazo_quarazo_App_mpyPlayerUnpause(JNIEnv *env, jclass, jlong handle) {
    if (handle == 0) return;
    playVideo(env, player(handle));
}

JNIEXPORT void JNICALL Java_com_quarazo_quarazo_App_mpyPlayerPause(JNIEnv *env, jclass, jlong handle) {
    if (handle == 0) return;
    call(env, player(handle), "pauseVideo", "()V");
}

// The pause before a state save is a plain pause.
JNIEXPORT void JNICALL Java_com_quarazo_quarazo_App_mpyPlayerPausePlayer(JNIEnv *env, jclass cls, jlong handle) {
    Java_com_quarazo_quarazo_App_mpyPlayerPause(env, cls, handle);
}

JNIEXPORT void JNICALL Java_com_quarazo_quarazo_App_mpyPlayerNext(JNIEnv *env, jclass, jlong handle) {
    if (handle == 0) return;
    Player *p = player(handle);
    int next = currentScene(env, p) + 1;
    if (next < (int)p->mpy.scenes.size()) goToScene(env, p, next);
}

JNIEXPORT void JNICALL Java_com_quarazo_quarazo_App_mpyPlayerPrev(JNIEnv *env, jclass, jlong handle) {
    if (handle == 0) return;
    Player *p = player(handle);
    int previous = currentScene(env, p) - 1;
    if (previous >= 0) goToScene(env, p, previous);
}

JNIEXPORT void JNICALL Java_com_quarazo_quarazo_App_mpyPlayerTimerExpired(JNIEnv *env, jclass, jlong handle) {
    if (handle == 0) return;
    Player *p = player(handle);
    if (p->scene < 0) {
        enterScene(env, p, 0);
        return;
    }
    const Scene &s = p->mpy.scenes[p->scene];
    int score = s.meter == 0 ? p->attention : s.meter == 1 ? p->meditation : (p->attention + p->meditation) / 2;
    int next = score >= s.target ? s.nextHit : s.nextMiss;
    if (next >= 0 && next < (int)p->mpy.scenes.size()) {
        goToScene(env, p, next);
    } else {
        call(env, p, "stopTimer", "()V");
        call(env, p, "showMeters", "(Z)V", (jboolean)false);
    }
}

JNIEXPORT void JNICALL Java_com_quarazo_quarazo_App_mpyPlayerRestorePlayer(JNIEnv *env, jclass, jlong handle, jobject activity) {
    if (handle == 0) return;
    Player *p = player(handle);
    env->DeleteGlobalRef(p->activity);
    p->activity = env->NewGlobalRef(activity);
}

JNIEXPORT void JNICALL Java_com_quarazo_quarazo_App_mpyPlayerCompletion(JNIEnv *env, jclass, jlong handle) {
    if (handle == 0) return;
    call(env, player(handle), "stopTimer", "()V");
}

JNIEXPORT void JNICALL Java_com_quarazo_quarazo_App_mpyPlayerMeditationData(JNIEnv *, jclass, jlong handle, jint meditation) {
    if (handle != 0) player(handle)->meditation = meditation;
}

JNIEXPORT void JNICALL Java_com_quarazo_quarazo_App_mpyPlayerAttentionData(JNIEnv *, jclass, jlong handle, jint attention) {
    if (handle != 0) player(handle)->attention = attention;
}

}
