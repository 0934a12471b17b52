// native-lib: Crossfade's stitching engine.
//
// Holds the native side of com.renmeren.stitch: compositions (a collage frame
// and the parts placed in it), the automatic layout from the layout templates,
// and the stitcher that renders the parts into one bitmap in which overlapping
// photos cross-fade into each other while traced outlines and detected objects
// stay whole.
//
// Coordinates: a composition's frame and its parts' targets are in the
// workspace view's pixels. A part's target is a quad (upperLeft, upperRight,
// lowerRight, lowerLeft) onto which the photo's corners are mapped.

#include <jni.h>

#include <algorithm>
#include <atomic>
#include <chrono>
#include <cmath>
#include <cstdint>
#include <cstring>
#include <fstream>
#include <limits>
#include <map>
#include <memory>
#include <mutex>
#include <sstream>
#include <string>
#include <vector>

namespace {

// ------------------------------------------------------------------ model --

constexpr double kDefaultZoom = 1.2;   // auto layout: fitted photo scaled about its cell centre
constexpr double kMinZoom = 0.05;
constexpr double kFadeBand = 0.12;     // fade band, as a fraction of a part's smaller side
constexpr double kMinWeight = 1e-4;    // a part's weight at its very edge

struct Vec2 {
    double x = 0, y = 0;
};

struct RectD {
    double l = 0, t = 0, r = 0, b = 0;
    double w() const { return r - l; }
    double h() const { return b - t; }
};

// upperLeft, upperRight, lowerRight, lowerLeft
struct Quad {
    Vec2 p[4];
    Vec2 center() const {
        return {(p[0].x + p[1].x + p[2].x + p[3].x) / 4, (p[0].y + p[1].y + p[2].y + p[3].y) / 4};
    }
};

struct Part {
    std::string imageId;
    int uniqueId = 0;
    bool hasTarget = false;
    Quad target;
    int origW = 0, origH = 0;
};

struct Composition {
    RectD frame;
    int64_t operationId = 0;
    double zoom = std::numeric_limits<double>::quiet_NaN();
    std::vector<Part> parts;

    int find(const std::string& imageId, int uniqueId) const {
        for (size_t i = 0; i < parts.size(); i++)
            if (parts[i].uniqueId == uniqueId && parts[i].imageId == imageId) return (int)i;
        return -1;
    }
};

// What a StitcherOutput keeps: the composition it shows and where each part shows.
struct OutputState {
    std::shared_ptr<const Composition> composition;
    RectD frame;
    double sx = 1, sy = 1;
    int width = 0, height = 0;
    std::vector<int16_t> contributors;  // part index per output pixel, -1 = background; empty = no map
};

struct StitcherState {
    std::atomic<int> generation{0};
    std::mutex mutex;  // guards the fields below
    jobject handler = nullptr;  // global ref
    int maxEdge = 1024;
    int red = 0, green = 0, blue = 0;
    int quality = 1;  // Quality.Medium
    bool contributorMap = false;
};

// Guards the native state of StitchCompositionF objects (and their pointers).
std::recursive_mutex g_compMutex;
// Guards the pointer fields of StitcherOutput / Stitcher on finalize.
std::mutex g_ptrMutex;

// Output size for a frame: the longer edge is maxEdge, the frame's aspect kept.
void expectedSize(const RectD& frame, int maxEdge, int& w, int& h) {
    w = h = 0;
    if (!(frame.w() > 0) || !(frame.h() > 0) || maxEdge <= 0) return;
    if (frame.w() >= frame.h()) {
        w = maxEdge;
        h = std::max(1, (int)std::lround(maxEdge * frame.h() / frame.w()));
    } else {
        h = maxEdge;
        w = std::max(1, (int)std::lround(maxEdge * frame.w() / frame.h()));
    }
}

Quad scaledAboutCenter(const Quad& q, double s) {
    Vec2 c = q.center();
    Quad r;
    for (int k = 0; k < 4; k++) {
        r.p[k].x = c.x + (q.p[k].x - c.x) * s;
        r.p[k].y = c.y + (q.p[k].y - c.y) * s;
    }
    return r;
}

Quad quadFromRect(double l, double t, double r, double b) {
    Quad q;
    q.p[0] = {l, t};
    q.p[1] = {r, t};
    q.p[2] = {r, b};
    q.p[3] = {l, b};
    return q;
}

// ------------------------------------------------------------ short names --

std::mutex g_namesMutex;
std::map<std::string, std::string> g_shortNames;

std::string shortName(const std::string& loc) {
    {
        std::lock_guard<std::mutex> lock(g_namesMutex);
        auto it = g_shortNames.find(loc);
        if (it != g_shortNames.end()) return it->second;
    }
    size_t slash = loc.find_last_of('/');
    return slash == std::string::npos ? loc : loc.substr(slash + 1);
}

// ------------------------------------------------------------------ timers --

std::mutex g_timerMutex;
std::map<std::string, std::chrono::steady_clock::time_point> g_timers;
std::chrono::steady_clock::time_point g_lastTimer = std::chrono::steady_clock::now();
double g_lastElapsedMs = 0;

// --------------------------------------------------------------- Java ids --

struct JavaIds {
    jclass partId, compF, comp, output, rotRectF, rotRect, pointF, point, rect, rectF, size, features,
        list, hashSet, stitcherUtil, handler, bitmap, throwable, buffer, stitcher;
    jmethodID partIdCtor;
    jfieldID partIdImage, partIdUnique;
    jmethodID compFCtor;
    jfieldID compFPtr, compFPartIds;
    jmethodID compCtor;
    jfieldID compPartIds;
    jmethodID outputCtor;
    jfieldID outputPtr, outputComposition;
    jmethodID rotRectFCtor;
    jfieldID rrfCorner[4];
    jmethodID rotRectCtor;
    jfieldID pointFX, pointFY;
    jfieldID pointX, pointY;
    jmethodID rectCtor;
    jfieldID rectL, rectT, rectR, rectB;
    jmethodID rectFCtor;
    jfieldID rectFL, rectFT, rectFR, rectFB;
    jmethodID sizeCtor, sizeGetW, sizeGetH;
    jmethodID featOrigSize, featObjects, featOutlines;
    jmethodID listSize, listGet;
    jmethodID hashSetCtor, hashSetAdd, hashSetAddAll;
    jmethodID loadFeatures, loadIntoBuffer, createBitmap, getDocsDir;
    jmethodID onCompleted, onFailed, onArranged;
    jmethodID bitmapGetPixel;
    jmethodID throwableToString;
    jmethodID bufferPosition;
    jfieldID stitcherPtr;
};

JavaIds J;
std::atomic<bool> g_ready{false};
std::mutex g_initMutex;

jclass globalClass(JNIEnv* env, const char* name, bool& ok) {
    jclass local = env->FindClass(name);
    if (!local) {
        ok = false;
        return nullptr;
    }
    jclass global = (jclass)env->NewGlobalRef(local);
    env->DeleteLocalRef(local);
    return global;
}

// Looks up and caches every class, method and field id the library uses.
// The only place that calls FindClass.
bool initJavaIds(JNIEnv* env) {
    std::lock_guard<std::mutex> lock(g_initMutex);
    if (g_ready.load()) {
        // Same classes (one class loader per loaded library): nothing to do.
        jclass c = env->FindClass("com/renmeren/stitch/PartId");
        bool same = c && env->IsSameObject(c, J.partId);
        if (c) env->DeleteLocalRef(c);
        if (env->ExceptionCheck()) env->ExceptionClear();
        if (same) return true;
    }
    bool ok = true;
    JavaIds j{};
    j.partId = globalClass(env, "com/renmeren/stitch/PartId", ok);
    j.compF = globalClass(env, "com/renmeren/stitch/StitchCompositionF", ok);
    j.comp = globalClass(env, "com/renmeren/stitch/StitchComposition", ok);
    j.output = globalClass(env, "com/renmeren/stitch/StitcherOutput", ok);
    j.rotRectF = globalClass(env, "com/renmeren/stitch/RotatedRectF", ok);
    j.rotRect = globalClass(env, "com/renmeren/stitch/RotatedRect", ok);
    j.pointF = globalClass(env, "android/graphics/PointF", ok);
    j.point = globalClass(env, "android/graphics/Point", ok);
    j.rect = globalClass(env, "android/graphics/Rect", ok);
    j.rectF = globalClass(env, "android/graphics/RectF", ok);
    j.size = globalClass(env, "com/renmeren/stitch/Size", ok);
    j.features = globalClass(env, "com/renmeren/stitch/ImageFeatures", ok);
    j.list = globalClass(env, "java/util/List", ok);  // ArrayList's methods, through its interface
    j.hashSet = globalClass(env, "java/util/HashSet", ok);
    j.stitcherUtil = globalClass(env, "com/renmeren/stitch/StitcherUtil", ok);
    j.handler = globalClass(env, "com/renmeren/stitch/StitchProgressHandler", ok);
    j.bitmap = globalClass(env, "android/graphics/Bitmap", ok);
    j.throwable = globalClass(env, "java/lang/Throwable", ok);
    j.buffer = globalClass(env, "java/nio/Buffer", ok);
    j.stitcher = globalClass(env, "com/renmeren/stitch/Stitcher", ok);
    if (!ok) return false;

#define MID(var, cls, name, sig) \
    if (ok && !(j.var = env->GetMethodID(j.cls, name, sig))) ok = false
#define SMID(var, cls, name, sig) \
    if (ok && !(j.var = env->GetStaticMethodID(j.cls, name, sig))) ok = false
#define FID(var, cls, name, sig) \
    if (ok && !(j.var = env->GetFieldID(j.cls, name, sig))) ok = false

    MID(partIdCtor, partId, "<init>", "(Ljava/lang/String;I)V");
    FID(partIdImage, partId, "_imageId", "Ljava/lang/String;");
    FID(partIdUnique, partId, "_uniqueId", "I");
    MID(compFCtor, compF, "<init>", "()V");
    FID(compFPtr, compF, "_nativeSharedPtr", "J");
    FID(compFPartIds, compF, "_partIds", "Ljava/util/HashSet;");
    MID(compCtor, comp, "<init>", "()V");
    FID(compPartIds, comp, "_partIds", "Ljava/util/HashSet;");
    MID(outputCtor, output, "<init>", "()V");
    FID(outputPtr, output, "_nativeSharedPtr", "J");
    FID(outputComposition, output, "_composition", "Lcom/renmeren/stitch/StitchComposition;");
    MID(rotRectFCtor, rotRectF, "<init>", "(FFFFFFFF)V");
    FID(rrfCorner[0], rotRectF, "upperLeft", "Landroid/graphics/PointF;");
    FID(rrfCorner[1], rotRectF, "upperRight", "Landroid/graphics/PointF;");
    FID(rrfCorner[2], rotRectF, "lowerRight", "Landroid/graphics/PointF;");
    FID(rrfCorner[3], rotRectF, "lowerLeft", "Landroid/graphics/PointF;");
    MID(rotRectCtor, rotRect, "<init>", "(IIIIIIII)V");
    FID(pointFX, pointF, "x", "F");
    FID(pointFY, pointF, "y", "F");
    FID(pointX, point, "x", "I");
    FID(pointY, point, "y", "I");
    MID(rectCtor, rect, "<init>", "(IIII)V");
    FID(rectL, rect, "left", "I");
    FID(rectT, rect, "top", "I");
    FID(rectR, rect, "right", "I");
    FID(rectB, rect, "bottom", "I");
    MID(rectFCtor, rectF, "<init>", "(FFFF)V");
    FID(rectFL, rectF, "left", "F");
    FID(rectFT, rectF, "top", "F");
    FID(rectFR, rectF, "right", "F");
    FID(rectFB, rectF, "bottom", "F");
    MID(sizeCtor, size, "<init>", "(II)V");
    MID(sizeGetW, size, "getWidth", "()I");
    MID(sizeGetH, size, "getHeight", "()I");
    MID(featOrigSize, features, "getOrigSize", "()Lcom/renmeren/stitch/Size;");
    MID(featObjects, features, "getObjects", "()Ljava/util/ArrayList;");
    MID(featOutlines, features, "getOutlines", "()Ljava/util/ArrayList;");
    MID(listSize, list, "size", "()I");
    MID(listGet, list, "get", "(I)Ljava/lang/Object;");
    MID(hashSetCtor, hashSet, "<init>", "()V");
    MID(hashSetAdd, hashSet, "add", "(Ljava/lang/Object;)Z");
    MID(hashSetAddAll, hashSet, "addAll", "(Ljava/util/Collection;)Z");
    SMID(loadFeatures, stitcherUtil, "loadImageFeatures", "(Ljava/lang/String;)Lcom/renmeren/stitch/ImageFeatures;");
    SMID(loadIntoBuffer, stitcherUtil, "loadImageToFitFrameIntoBuffer",
         "(Ljava/lang/String;Lcom/renmeren/stitch/RotatedRect;ILjava/nio/Buffer;)V");
    SMID(createBitmap, stitcherUtil, "createArgbBitmapFromBuffer", "(IILjava/nio/Buffer;)Landroid/graphics/Bitmap;");
    SMID(getDocsDir, stitcherUtil, "getAppDocsDirectory", "()Ljava/lang/String;");
    MID(onCompleted, handler, "stitchCompleted", "(Landroid/graphics/Bitmap;Lcom/renmeren/stitch/StitcherOutput;)V");
    MID(onFailed, handler, "stitchFailed", "(Ljava/lang/String;)V");
    MID(onArranged, handler, "tilesArranged", "(Lcom/renmeren/stitch/StitchCompositionF;)V");
    MID(bitmapGetPixel, bitmap, "getPixel", "(II)I");
    MID(throwableToString, throwable, "toString", "()Ljava/lang/String;");
    MID(bufferPosition, buffer, "position", "()I");
    FID(stitcherPtr, stitcher, "_nativeSharedPtr", "J");
#undef MID
#undef SMID
#undef FID
    if (!ok) return false;
    J = j;
    g_ready.store(true);
    return true;
}

// Every entry point that needs the ids: initialises them if initPlatform was not called.
bool ready(JNIEnv* env) {
    if (g_ready.load()) return true;
    if (initJavaIds(env)) return true;
    if (env->ExceptionCheck()) env->ExceptionClear();
    return false;
}

// ------------------------------------------------------------ JNI helpers --

struct LocalFrame {
    JNIEnv* env;
    bool pushed;
    LocalFrame(JNIEnv* e, int capacity) : env(e), pushed(e->PushLocalFrame(capacity) == 0) {}
    ~LocalFrame() {
        if (pushed) env->PopLocalFrame(nullptr);
    }
};

std::string toStd(JNIEnv* env, jstring s) {
    if (!s) return std::string();
    const char* chars = env->GetStringUTFChars(s, nullptr);
    if (!chars) return std::string();
    std::string out(chars);
    env->ReleaseStringUTFChars(s, chars);
    return out;
}

// Describes and clears the pending exception.
std::string takeException(JNIEnv* env) {
    jthrowable ex = env->ExceptionOccurred();
    env->ExceptionClear();
    std::string msg = "unknown Java exception";
    if (ex) {
        jstring s = (jstring)env->CallObjectMethod(ex, J.throwableToString);
        if (env->ExceptionCheck())
            env->ExceptionClear();
        else if (s)
            msg = toStd(env, s);
        if (s) env->DeleteLocalRef(s);
        env->DeleteLocalRef(ex);
    }
    return msg;
}

bool readRectF(JNIEnv* env, jobject r, RectD& out) {
    if (!r) return false;
    out.l = env->GetFloatField(r, J.rectFL);
    out.t = env->GetFloatField(r, J.rectFT);
    out.r = env->GetFloatField(r, J.rectFR);
    out.b = env->GetFloatField(r, J.rectFB);
    return true;
}

bool readRect(JNIEnv* env, jobject r, RectD& out) {
    if (!r) return false;
    out.l = env->GetIntField(r, J.rectL);
    out.t = env->GetIntField(r, J.rectT);
    out.r = env->GetIntField(r, J.rectR);
    out.b = env->GetIntField(r, J.rectB);
    return true;
}

jobject newRectF(JNIEnv* env, const RectD& r) {
    return env->NewObject(J.rectF, J.rectFCtor, (jfloat)r.l, (jfloat)r.t, (jfloat)r.r, (jfloat)r.b);
}

jobject newRect(JNIEnv* env, int l, int t, int r, int b) {
    return env->NewObject(J.rect, J.rectCtor, (jint)l, (jint)t, (jint)r, (jint)b);
}

bool readQuad(JNIEnv* env, jobject rr, Quad& q) {
    if (!rr) return false;
    for (int k = 0; k < 4; k++) {
        jobject p = env->GetObjectField(rr, J.rrfCorner[k]);
        if (!p) return false;
        q.p[k].x = env->GetFloatField(p, J.pointFX);
        q.p[k].y = env->GetFloatField(p, J.pointFY);
        env->DeleteLocalRef(p);
    }
    return true;
}

jobject newRotatedRectF(JNIEnv* env, const Quad& q) {
    return env->NewObject(J.rotRectF, J.rotRectFCtor, (jfloat)q.p[0].x, (jfloat)q.p[0].y, (jfloat)q.p[1].x,
                          (jfloat)q.p[1].y, (jfloat)q.p[2].x, (jfloat)q.p[2].y, (jfloat)q.p[3].x, (jfloat)q.p[3].y);
}

bool readPartId(JNIEnv* env, jobject pid, std::string& imageId, int& uniqueId) {
    if (!pid || !env->IsInstanceOf(pid, J.partId)) return false;
    jstring s = (jstring)env->GetObjectField(pid, J.partIdImage);
    imageId = toStd(env, s);
    if (s) env->DeleteLocalRef(s);
    uniqueId = env->GetIntField(pid, J.partIdUnique);
    return true;
}

jobject newPartId(JNIEnv* env, const Part& p) {
    jstring s = env->NewStringUTF(p.imageId.c_str());
    if (!s) return nullptr;
    jobject o = env->NewObject(J.partId, J.partIdCtor, s, (jint)p.uniqueId);
    env->DeleteLocalRef(s);
    return o;
}

Composition* compositionOf(JNIEnv* env, jobject self) {
    return self ? reinterpret_cast<Composition*>(env->GetLongField(self, J.compFPtr)) : nullptr;
}

// A new Java StitchCompositionF holding a copy of c. Its _partIds are those of
// partIdsFrom (a StitchCompositionF) when given, else made from c's parts.
jobject newCompositionObject(JNIEnv* env, const Composition& c, jobject partIdsFrom) {
    jobject o = env->NewObject(J.compF, J.compFCtor);
    if (!o || env->ExceptionCheck()) return nullptr;
    {
        std::lock_guard<std::recursive_mutex> lock(g_compMutex);
        Composition* p = compositionOf(env, o);
        if (!p) {
            p = new Composition();
            env->SetLongField(o, J.compFPtr, (jlong) reinterpret_cast<intptr_t>(p));
        }
        *p = c;
    }
    jobject set = env->GetObjectField(o, J.compFPartIds);
    if (!set) {
        set = env->NewObject(J.hashSet, J.hashSetCtor);
        if (!set) return nullptr;
        env->SetObjectField(o, J.compFPartIds, set);
    }
    jobject from = partIdsFrom ? env->GetObjectField(partIdsFrom, J.compFPartIds) : nullptr;
    if (from) {
        env->CallBooleanMethod(set, J.hashSetAddAll, from);
        env->DeleteLocalRef(from);
    } else {
        for (const Part& p : c.parts) {
            jobject pid = newPartId(env, p);
            if (!pid) break;
            env->CallBooleanMethod(set, J.hashSetAdd, pid);
            env->DeleteLocalRef(pid);
            if (env->ExceptionCheck()) break;
        }
    }
    env->DeleteLocalRef(set);
    if (env->ExceptionCheck()) {
        env->DeleteLocalRef(o);
        return nullptr;
    }
    return o;
}

std::string fmt(double v) {
    std::ostringstream s;
    s.precision(6);
    s << v;
    return s.str();
}

std::string describe(const Composition& c) {
    std::ostringstream s;
    s << "StitchCompositionF{frame=[" << fmt(c.frame.l) << ", " << fmt(c.frame.t) << ", " << fmt(c.frame.r) << ", "
      << fmt(c.frame.b) << "] (" << fmt(c.frame.w()) << "x" << fmt(c.frame.h()) << ")";
    s << ", zoom=" << (std::isnan(c.zoom) ? std::string("none") : fmt(c.zoom));
    s << ", operationId=" << c.operationId << ", parts=[";
    for (size_t i = 0; i < c.parts.size(); i++) {
        const Part& p = c.parts[i];
        if (i) s << ", ";
        s << p.uniqueId << ":" << shortName(p.imageId);
        if (p.hasTarget) {
            s << " at [";
            for (int k = 0; k < 4; k++) s << (k ? " " : "") << "(" << fmt(p.target.p[k].x) << "," << fmt(p.target.p[k].y) << ")";
            s << "]";
        } else {
            s << " (no target)";
        }
    }
    s << "]}";
    return s.str();
}

bool near(double a, double b, double tol) { return std::fabs(a - b) <= tol; }

bool quadsEqual(const Quad& a, const Quad& b, double tol) {
    for (int k = 0; k < 4; k++)
        if (!near(a.p[k].x, b.p[k].x, tol) || !near(a.p[k].y, b.p[k].y, tol)) return false;
    return true;
}

bool compositionsEqual(const Composition& a, const Composition& b, double tol) {
    if (!near(a.frame.l, b.frame.l, tol) || !near(a.frame.t, b.frame.t, tol) || !near(a.frame.r, b.frame.r, tol) ||
        !near(a.frame.b, b.frame.b, tol))
        return false;
    if (a.parts.size() != b.parts.size()) return false;
    for (const Part& p : a.parts) {
        int i = b.find(p.imageId, p.uniqueId);
        if (i < 0) return false;
        const Part& q = b.parts[i];
        if (p.hasTarget != q.hasTarget) return false;
        if (p.hasTarget && !quadsEqual(p.target, q.target, tol)) return false;
    }
    return true;
}

// --------------------------------------------------------------- layouts --

struct Cell {
    double x, y, w, h;  // fractions of the frame
};
typedef std::vector<Cell> Layout;

// Template file: '#' starts a comment; a line "cells N"; then one layout per
// line, N cells "x y w h" (fractions of the collage frame) separated by ';'.
bool readTemplates(const std::string& path, int n, std::vector<Layout>& layouts, std::string& err) {
    std::ifstream in(path);
    if (!in) {
        err = "cannot open layout template " + path;
        return false;
    }
    std::string line;
    int declared = -1;
    while (std::getline(in, line)) {
        size_t hash = line.find('#');
        if (hash != std::string::npos) line.erase(hash);
        if (line.find_first_not_of(" \t\r") == std::string::npos) continue;
        if (declared < 0) {
            std::istringstream s(line);
            std::string word;
            if (!(s >> word >> declared) || word != "cells") {
                err = "layout template " + path + " does not start with 'cells N'";
                return false;
            }
            if (declared != n) {
                err = "layout template " + path + " is for " + std::to_string(declared) + " photos, not " +
                      std::to_string(n);
                return false;
            }
            continue;
        }
        Layout layout;
        bool valid = true;
        std::istringstream cells(line);
        std::string cellText;
        while (std::getline(cells, cellText, ';')) {
            std::istringstream s(cellText);
            Cell c;
            std::string extra;
            if (!(s >> c.x >> c.y >> c.w >> c.h) || (s >> extra)) {
                valid = false;
                break;
            }
            const double eps = 1e-3;
            if (c.w <= 0 || c.h <= 0 || c.x < -eps || c.y < -eps || c.x + c.w > 1 + eps || c.y + c.h > 1 + eps) {
                valid = false;
                break;
            }
            layout.push_back(c);
        }
        if (valid && (int)layout.size() == n) layouts.push_back(layout);
    }
    if (layouts.empty()) {
        err = "layout template " + path + " holds no layout for " + std::to_string(n) + " photos";
        return false;
    }
    return true;
}

// Sorted matching of log aspect ratios: optimal for the sum of |log(cell/photo)|.
double assignCells(const std::vector<double>& photoLogAspect, const std::vector<double>& cellLogAspect,
                   std::vector<int>& cellOfPhoto) {
    size_t n = photoLogAspect.size();
    std::vector<int> photos(n), cells(n);
    for (size_t i = 0; i < n; i++) photos[i] = cells[i] = (int)i;
    std::stable_sort(photos.begin(), photos.end(),
                     [&](int a, int b) { return photoLogAspect[a] < photoLogAspect[b]; });
    std::stable_sort(cells.begin(), cells.end(), [&](int a, int b) { return cellLogAspect[a] < cellLogAspect[b]; });
    cellOfPhoto.assign(n, 0);
    double cost = 0;
    for (size_t k = 0; k < n; k++) {
        cellOfPhoto[photos[k]] = cells[k];
        cost += std::fabs(photoLogAspect[photos[k]] - cellLogAspect[cells[k]]);
    }
    return cost;
}

// Places every part of c in a cell of the best template layout: fitted keeping
// its aspect, then scaled about the cell centre by the default zoom.
bool arrange(Composition& c, const std::string& docsDir, std::string& err) {
    const int n = (int)c.parts.size();
    if (n == 0) return true;
    std::vector<Layout> layouts;
    if (n == 1) {
        layouts.push_back(Layout{Cell{0, 0, 1, 1}});
    } else if (!readTemplates(docsDir + "templates_" + std::to_string(n) + ".bin", n, layouts, err)) {
        return false;
    }
    const RectD& f = c.frame;
    std::vector<double> photoLog(n);
    for (int i = 0; i < n; i++) photoLog[i] = std::log((double)c.parts[i].origW / c.parts[i].origH);

    double bestCost = std::numeric_limits<double>::infinity();
    size_t best = 0;
    std::vector<int> bestAssign, assign;
    for (size_t l = 0; l < layouts.size(); l++) {
        std::vector<double> cellLog(n);
        for (int j = 0; j < n; j++) cellLog[j] = std::log((layouts[l][j].w * f.w()) / (layouts[l][j].h * f.h()));
        double cost = assignCells(photoLog, cellLog, assign);
        if (cost < bestCost - 1e-9) {
            bestCost = cost;
            best = l;
            bestAssign = assign;
        }
    }
    for (int i = 0; i < n; i++) {
        Part& p = c.parts[i];
        const Cell& cell = layouts[best][bestAssign[i]];
        double cl = f.l + cell.x * f.w(), ct = f.t + cell.y * f.h();
        double cw = cell.w * f.w(), ch = cell.h * f.h();
        double s = std::min(cw / p.origW, ch / p.origH);
        double pw = p.origW * s, ph = p.origH * s;
        double cx = cl + cw / 2, cy = ct + ch / 2;
        Quad fitted = quadFromRect(cx - pw / 2, cy - ph / 2, cx + pw / 2, cy + ph / 2);
        p.target = scaledAboutCenter(fitted, kDefaultZoom);
        p.hasTarget = true;
    }
    c.zoom = kDefaultZoom;
    return true;
}

// ---------------------------------------------------------------- stitch --

std::atomic<int> g_byteOrder{0};  // 1: R,G,B,A buffers (devices); 2: B,G,R,A (Robolectric native graphics)

struct Features {
    int origW = 0, origH = 0;
    std::vector<std::vector<Vec2>> regions;  // object rects and outlines, in photo pixels
};

// A part as drawn into the output: its quad in output pixels and its pixels.
struct PartRender {
    bool active = false;
    Vec2 o, e1, e2;        // quad origin (upperLeft) and edges, output pixels
    double det = 0;
    double lenU = 0, lenV = 0, band = 1;
    double ls = 1;         // buffer pixels per output pixel
    int minIx = 0, minIy = 0;
    int bw = 0, bh = 0;
    std::vector<uint8_t> pixels;
    int x0 = 0, x1 = 0, y0 = 0, y1 = 0;  // output pixels it can touch
    struct Poly {
        std::vector<Vec2> pts;
        double minY, maxY;
    };
    std::vector<Poly> regions;  // in output pixels

    // Premultiplied bilinear sample at the centre of output pixel (x, y).
    void sample(int x, int y, float out[4]) const {
        double fx = (x + 0.5) * ls - minIx - 0.5;
        double fy = (y + 0.5) * ls - minIy - 0.5;
        int ix = (int)std::floor(fx), iy = (int)std::floor(fy);
        float ax = (float)(fx - ix), ay = (float)(fy - iy);
        out[0] = out[1] = out[2] = out[3] = 0;
        for (int dy = 0; dy < 2; dy++) {
            float wy = dy ? ay : 1 - ay;
            int yy = iy + dy;
            if (wy <= 0 || yy < 0 || yy >= bh) continue;
            for (int dx = 0; dx < 2; dx++) {
                float wx = dx ? ax : 1 - ax;
                int xx = ix + dx;
                if (wx <= 0 || xx < 0 || xx >= bw) continue;
                const uint8_t* px = &pixels[((size_t)yy * bw + xx) * 4];
                float w = wx * wy;
                out[0] += w * px[0];
                out[1] += w * px[1];
                out[2] += w * px[2];
                out[3] += w * px[3];
            }
        }
    }

    // Cross-fade weight at the centre of output pixel (x, y): ~0 at the edges, 1 inside the band.
    double weight(int x, int y) const {
        double dx = x + 0.5 - o.x, dy = y + 0.5 - o.y;
        double u = (dx * e2.y - dy * e2.x) / det;
        double v = (e1.x * dy - e1.y * dx) / det;
        u = std::min(1.0, std::max(0.0, u));
        v = std::min(1.0, std::max(0.0, v));
        auto ramp = [this](double d) {
            double t = std::min(1.0, std::max(0.0, d / band));
            return t * t * (3 - 2 * t);
        };
        double w = ramp(std::min(u, 1 - u) * lenU) * ramp(std::min(v, 1 - v) * lenV);
        return std::max(kMinWeight, w);
    }

    Vec2 photoToOutput(double u, double v) const { return {o.x + u * e1.x + v * e2.x, o.y + u * e1.y + v * e2.y}; }
};

class StitchJob {
public:
    StitchJob(JNIEnv* env, StitcherState* st, jobject handler) : env_(env), st_(st), handler_(handler) {
        std::lock_guard<std::mutex> lock(st->mutex);
        generation_ = st->generation.load();
        maxEdge_ = st->maxEdge;
        bg_[0] = st->red;
        bg_[1] = st->green;
        bg_[2] = st->blue;
        quality_ = st->quality;
        wantMap_ = st->contributorMap;
    }

    void run(jobject jcomp);

private:
    bool cancelled() const { return st_->generation.load() != generation_; }

    void fail(const std::string& msg) {
        if (env_->ExceptionCheck()) env_->ExceptionClear();
        if (cancelled() || !handler_) return;
        jstring s = env_->NewStringUTF(msg.c_str());
        if (s) {
            env_->CallVoidMethod(handler_, J.onFailed, s);
            env_->DeleteLocalRef(s);
        }
        if (env_->ExceptionCheck()) env_->ExceptionClear();
    }

    bool loadFeatures(const Part& p, Features& f, std::string& err);
    bool detectByteOrder(std::string& err);
    bool prepare(const Part& p, const Features& f, PartRender& r, std::string& err);
    bool render(const Composition& c, std::vector<uint8_t>& out, std::vector<int16_t>& map, std::string& err);
    void complete(const Composition& c, std::vector<uint8_t>& out, std::vector<int16_t>& map);

    JNIEnv* env_;
    StitcherState* st_;
    jobject handler_;
    int generation_ = 0;
    int maxEdge_ = 0;
    int bg_[3] = {0, 0, 0};
    int quality_ = 1;
    bool wantMap_ = false;
    int width_ = 0, height_ = 0;
    double sx_ = 1, sy_ = 1;
    double frameL_ = 0, frameT_ = 0;
    std::vector<Features> features_;
};

bool StitchJob::loadFeatures(const Part& p, Features& f, std::string& err) {
    LocalFrame frame(env_, 32);
    jstring id = env_->NewStringUTF(p.imageId.c_str());
    jobject feats = id ? env_->CallStaticObjectMethod(J.stitcherUtil, J.loadFeatures, id) : nullptr;
    if (env_->ExceptionCheck()) {
        err = "cannot load the features of " + shortName(p.imageId) + ": " + takeException(env_);
        return false;
    }
    if (!feats) {
        err = "no image features for " + shortName(p.imageId);
        return false;
    }
    jobject size = env_->CallObjectMethod(feats, J.featOrigSize);
    if (size && !env_->ExceptionCheck()) {
        f.origW = env_->CallIntMethod(size, J.sizeGetW);
        f.origH = env_->CallIntMethod(size, J.sizeGetH);
    }
    if (env_->ExceptionCheck()) {
        err = "cannot read the size of " + shortName(p.imageId) + ": " + takeException(env_);
        return false;
    }
    if (f.origW <= 0 || f.origH <= 0) {
        err = "image " + shortName(p.imageId) + " has no size";
        return false;
    }
    jobject objects = env_->CallObjectMethod(feats, J.featObjects);
    int count = objects && !env_->ExceptionCheck() ? env_->CallIntMethod(objects, J.listSize) : 0;
    for (int i = 0; i < count && !env_->ExceptionCheck(); i++) {
        jobject r = env_->CallObjectMethod(objects, J.listGet, (jint)i);
        RectD rect;
        if (r && env_->IsInstanceOf(r, J.rect) && readRect(env_, r, rect) && rect.w() > 0 && rect.h() > 0)
            f.regions.push_back({{rect.l, rect.t}, {rect.r, rect.t}, {rect.r, rect.b}, {rect.l, rect.b}});
        if (r) env_->DeleteLocalRef(r);
    }
    jobject outlines = env_->ExceptionCheck() ? nullptr : env_->CallObjectMethod(feats, J.featOutlines);
    count = outlines && !env_->ExceptionCheck() ? env_->CallIntMethod(outlines, J.listSize) : 0;
    for (int i = 0; i < count && !env_->ExceptionCheck(); i++) {
        jobject line = env_->CallObjectMethod(outlines, J.listGet, (jint)i);
        if (!line || env_->ExceptionCheck() || !env_->IsInstanceOf(line, J.list)) {
            if (line) env_->DeleteLocalRef(line);
            continue;
        }
        std::vector<Vec2> poly;
        int n = env_->CallIntMethod(line, J.listSize);
        for (int k = 0; k < n && !env_->ExceptionCheck(); k++) {
            jobject pt = env_->CallObjectMethod(line, J.listGet, (jint)k);
            if (pt && env_->IsInstanceOf(pt, J.point))
                poly.push_back({(double)env_->GetIntField(pt, J.pointX), (double)env_->GetIntField(pt, J.pointY)});
            if (pt) env_->DeleteLocalRef(pt);
        }
        if (poly.size() >= 3) f.regions.push_back(poly);
        env_->DeleteLocalRef(line);
    }
    if (env_->ExceptionCheck()) {
        err = "cannot read the features of " + shortName(p.imageId) + ": " + takeException(env_);
        return false;
    }
    return true;
}

// Finds out once whether bitmap buffers are R,G,B,A or B,G,R,A on this host.
bool StitchJob::detectByteOrder(std::string& err) {
    if (g_byteOrder.load()) return true;
    LocalFrame frame(env_, 8);
    uint8_t probe[8] = {1, 2, 3, 255, 0, 0, 0, 0};
    jobject buf = env_->NewDirectByteBuffer(probe, 4);
    jobject bmp = buf ? env_->CallStaticObjectMethod(J.stitcherUtil, J.createBitmap, (jint)1, (jint)1, buf) : nullptr;
    jint pixel = (bmp && !env_->ExceptionCheck()) ? env_->CallIntMethod(bmp, J.bitmapGetPixel, (jint)0, (jint)0) : 0;
    if (env_->ExceptionCheck() || !bmp) {
        err = "cannot create a bitmap: " + (env_->ExceptionCheck() ? takeException(env_) : std::string("no bitmap"));
        return false;
    }
    int red = (pixel >> 16) & 0xff;
    g_byteOrder.store(red == 3 ? 2 : 1);
    return true;
}

// Maps a part into output pixels and loads its pixels through the Java loader.
bool StitchJob::prepare(const Part& p, const Features& f, PartRender& r, std::string& err) {
    Vec2 q[4];
    for (int k = 0; k < 4; k++) {
        q[k].x = (p.target.p[k].x - frameL_) * sx_;
        q[k].y = (p.target.p[k].y - frameT_) * sy_;
    }
    r.o = q[0];
    r.e1 = {q[1].x - q[0].x, q[1].y - q[0].y};
    r.e2 = {q[3].x - q[0].x, q[3].y - q[0].y};
    r.det = r.e1.x * r.e2.y - r.e1.y * r.e2.x;
    r.lenU = std::hypot(r.e1.x, r.e1.y);
    r.lenV = std::hypot(r.e2.x, r.e2.y);
    if (std::fabs(r.det) < 1e-6 || r.lenU < 1 || r.lenV < 1) return true;  // degenerate: shows nowhere
    r.band = std::max(1.0, kFadeBand * std::min(r.lenU, r.lenV));

    double minX = q[0].x, maxX = q[0].x, minY = q[0].y, maxY = q[0].y;
    for (int k = 1; k < 4; k++) {
        minX = std::min(minX, q[k].x);
        maxX = std::max(maxX, q[k].x);
        minY = std::min(minY, q[k].y);
        maxY = std::max(maxY, q[k].y);
    }
    if (maxX <= 0 || maxY <= 0 || minX >= width_ || minY >= height_) return true;  // outside the frame

    // Very large parts (zoomed far in) are loaded at a lower resolution.
    double area = (maxX - minX) * (maxY - minY);
    double cap = std::max(4.0 * width_ * height_, 4.0e6);
    r.ls = area > cap ? std::sqrt(cap / area) : 1.0;

    long ix[4], iy[4];
    for (int k = 0; k < 4; k++) {
        ix[k] = std::lround(q[k].x * r.ls);
        iy[k] = std::lround(q[k].y * r.ls);
    }
    long mnx = *std::min_element(ix, ix + 4), mxx = *std::max_element(ix, ix + 4);
    long mny = *std::min_element(iy, iy + 4), mxy = *std::max_element(iy, iy + 4);
    r.minIx = (int)mnx;
    r.minIy = (int)mny;
    r.bw = (int)(mxx - mnx);
    r.bh = (int)(mxy - mny);
    if (r.bw < 2 || r.bh < 2) return true;

    size_t capacity = (size_t)(r.bw + 2) * (size_t)(r.bh + 2) * 4 + 64;
    r.pixels.assign(capacity, 0);
    {
        LocalFrame frame(env_, 16);
        jstring id = env_->NewStringUTF(p.imageId.c_str());
        jobject rr = env_->NewObject(J.rotRect, J.rotRectCtor, (jint)(ix[0] - mnx), (jint)(iy[0] - mny),
                                     (jint)(ix[1] - mnx), (jint)(iy[1] - mny), (jint)(ix[2] - mnx),
                                     (jint)(iy[2] - mny), (jint)(ix[3] - mnx), (jint)(iy[3] - mny));
        jobject buf = env_->NewDirectByteBuffer(r.pixels.data(), (jlong)capacity);
        if (!id || !rr || !buf || env_->ExceptionCheck()) {
            err = "out of memory while loading " + shortName(p.imageId);
            if (env_->ExceptionCheck()) err += ": " + takeException(env_);
            return false;
        }
        env_->CallStaticVoidMethod(J.stitcherUtil, J.loadIntoBuffer, id, rr, (jint)quality_, buf);
        if (env_->ExceptionCheck()) {
            err = "cannot load image " + shortName(p.imageId) + ": " + takeException(env_);
            return false;
        }
        jint written = env_->CallIntMethod(buf, J.bufferPosition);
        if (env_->ExceptionCheck()) {
            err = takeException(env_);
            return false;
        }
        if ((long)written != (long)r.bw * r.bh * 4) {
            // The loader rounded the bitmap's size differently: find the size it used.
            int bestW = 0, bestH = 0, bestD = 100;
            for (int w = r.bw - 2; w <= r.bw + 2; w++)
                for (int h = r.bh - 2; h <= r.bh + 2; h++)
                    if (w > 0 && h > 0 && (long)w * h * 4 == (long)written &&
                        std::abs(w - r.bw) + std::abs(h - r.bh) < bestD) {
                        bestD = std::abs(w - r.bw) + std::abs(h - r.bh);
                        bestW = w;
                        bestH = h;
                    }
            if (!bestW) {
                err = "image " + shortName(p.imageId) + " was loaded with an unexpected size (" +
                      std::to_string(written) + " bytes for " + std::to_string(r.bw) + "x" + std::to_string(r.bh) + ")";
                return false;
            }
            r.bw = bestW;
            r.bh = bestH;
        }
    }
    r.x0 = std::max(0, (int)std::floor(r.minIx / r.ls) - 1);
    r.y0 = std::max(0, (int)std::floor(r.minIy / r.ls) - 1);
    r.x1 = std::min(width_, (int)std::ceil((r.minIx + r.bw) / r.ls) + 1);
    r.y1 = std::min(height_, (int)std::ceil((r.minIy + r.bh) / r.ls) + 1);
    r.active = r.x0 < r.x1 && r.y0 < r.y1;

    for (const auto& region : f.regions) {
        PartRender::Poly poly;
        poly.minY = std::numeric_limits<double>::infinity();
        poly.maxY = -poly.minY;
        for (const Vec2& pt : region) {
            Vec2 o = r.photoToOutput(pt.x / f.origW, pt.y / f.origH);
            poly.pts.push_back(o);
            poly.minY = std::min(poly.minY, o.y);
            poly.maxY = std::max(poly.maxY, o.y);
        }
        r.regions.push_back(std::move(poly));
    }
    return true;
}

bool StitchJob::render(const Composition& c, std::vector<uint8_t>& out, std::vector<int16_t>& map, std::string& err) {
    const int n = (int)c.parts.size();
    std::vector<PartRender> parts(n);
    for (int i = 0; i < n; i++) {
        if (cancelled()) return true;
        if (!prepare(c.parts[i], features_[i], parts[i], err)) return false;
    }
    if (cancelled()) return true;

    const int W = width_, H = height_;
    uint8_t bg[3];
    if (g_byteOrder.load() == 2) {
        bg[0] = (uint8_t)bg_[2];
        bg[1] = (uint8_t)bg_[1];
        bg[2] = (uint8_t)bg_[0];
    } else {
        bg[0] = (uint8_t)bg_[0];
        bg[1] = (uint8_t)bg_[1];
        bg[2] = (uint8_t)bg_[2];
    }
    out.assign((size_t)W * H * 4, 0);
    if (wantMap_) map.assign((size_t)W * H, -1);

    std::vector<float> acc((size_t)W * 4), cov(W), best(W);
    std::vector<int16_t> owner(W);
    std::vector<double> xs;
    for (int y = 0; y < H; y++) {
        if ((y & 31) == 0 && cancelled()) return true;
        std::fill(acc.begin(), acc.end(), 0.f);
        std::fill(cov.begin(), cov.end(), 0.f);
        std::fill(best.begin(), best.end(), 0.f);
        std::fill(owner.begin(), owner.end(), (int16_t)-1);

        // Cross-fade: weight-normalised mix of every part that shows here.
        for (int i = 0; i < n; i++) {
            const PartRender& r = parts[i];
            if (!r.active || y < r.y0 || y >= r.y1) continue;
            for (int x = r.x0; x < r.x1; x++) {
                float s[4];
                r.sample(x, y, s);
                if (s[3] <= 0.5f) continue;
                float w = (float)r.weight(x, y);
                float* a = &acc[(size_t)x * 4];
                a[0] += w * s[0];
                a[1] += w * s[1];
                a[2] += w * s[2];
                a[3] += w * s[3];
                cov[x] = std::max(cov[x], s[3] / 255.f);
                if (w * s[3] > best[x]) {
                    best[x] = w * s[3];
                    owner[x] = (int16_t)i;
                }
            }
        }
        uint8_t* row = &out[(size_t)y * W * 4];
        for (int x = 0; x < W; x++) {
            uint8_t* px = row + (size_t)x * 4;
            const float* a = &acc[(size_t)x * 4];
            float k = std::min(1.f, cov[x]);
            for (int ch = 0; ch < 3; ch++) {
                float colour = a[3] > 0 ? a[ch] * 255.f / a[3] : 0.f;
                float v = colour * k + bg[ch] * (1 - k);
                px[ch] = (uint8_t)std::min(255.f, std::max(0.f, std::floor(v + 0.5f)));
            }
            px[3] = 255;
        }

        // Objects and outlines: drawn whole over the parts beneath, in part order.
        double yc = y + 0.5;
        for (int i = 0; i < n; i++) {
            const PartRender& r = parts[i];
            if (!r.active || r.regions.empty() || y < r.y0 || y >= r.y1) continue;
            for (const auto& poly : r.regions) {
                if (yc < poly.minY || yc > poly.maxY) continue;
                xs.clear();
                size_t m = poly.pts.size();
                for (size_t e = 0, prev = m - 1; e < m; prev = e++) {
                    const Vec2& a = poly.pts[prev];
                    const Vec2& b = poly.pts[e];
                    if ((a.y > yc) != (b.y > yc)) xs.push_back(a.x + (yc - a.y) * (b.x - a.x) / (b.y - a.y));
                }
                std::sort(xs.begin(), xs.end());
                for (size_t k = 0; k + 1 < xs.size(); k += 2) {  // even-odd
                    int xa = std::max(r.x0, (int)std::ceil(xs[k] - 0.5));
                    int xb = std::min(r.x1, (int)std::ceil(xs[k + 1] - 0.5));
                    for (int x = xa; x < xb; x++) {
                        float s[4];
                        r.sample(x, y, s);
                        if (s[3] <= 0.5f) continue;
                        float alpha = s[3] / 255.f;
                        uint8_t* px = row + (size_t)x * 4;
                        for (int ch = 0; ch < 3; ch++) {
                            float colour = s[ch] * 255.f / s[3];
                            float v = colour * alpha + px[ch] * (1 - alpha);
                            px[ch] = (uint8_t)std::min(255.f, std::max(0.f, std::floor(v + 0.5f)));
                        }
                        if (alpha >= 0.5f) owner[x] = (int16_t)i;
                    }
                }
            }
        }
        if (wantMap_) std::copy(owner.begin(), owner.end(), map.begin() + (size_t)y * W);
    }
    return true;
}

void StitchJob::complete(const Composition& c, std::vector<uint8_t>& out, std::vector<int16_t>& map) {
    LocalFrame frame(env_, 64);
    jobject buf = env_->NewDirectByteBuffer(out.data(), (jlong)out.size());
    jobject bitmap =
        buf ? env_->CallStaticObjectMethod(J.stitcherUtil, J.createBitmap, (jint)width_, (jint)height_, buf) : nullptr;
    if (env_->ExceptionCheck() || !bitmap) {
        fail("cannot create the collage bitmap: " +
             (env_->ExceptionCheck() ? takeException(env_) : std::string("no bitmap")));
        return;
    }
    jobject output = env_->NewObject(J.output, J.outputCtor);
    jobject comp = output ? env_->NewObject(J.comp, J.compCtor) : nullptr;
    jobject ids = comp ? env_->NewObject(J.hashSet, J.hashSetCtor) : nullptr;
    for (size_t i = 0; ids && i < c.parts.size() && !env_->ExceptionCheck(); i++) {
        jobject pid = newPartId(env_, c.parts[i]);
        if (pid) env_->CallBooleanMethod(ids, J.hashSetAdd, pid);
        if (pid) env_->DeleteLocalRef(pid);
    }
    if (env_->ExceptionCheck() || !ids) {
        fail("cannot create the stitcher output: " +
             (env_->ExceptionCheck() ? takeException(env_) : std::string("out of memory")));
        return;
    }
    auto state = std::make_shared<OutputState>();
    state->composition = std::make_shared<const Composition>(c);
    state->frame = c.frame;
    state->sx = sx_;
    state->sy = sy_;
    state->width = width_;
    state->height = height_;
    state->contributors.swap(map);
    env_->SetObjectField(comp, J.compPartIds, ids);
    env_->SetLongField(output, J.outputPtr,
                       (jlong) reinterpret_cast<intptr_t>(new std::shared_ptr<OutputState>(state)));
    env_->SetObjectField(output, J.outputComposition, comp);
    if (cancelled()) return;
    if (handler_) {
        env_->CallVoidMethod(handler_, J.onCompleted, bitmap, output);
        if (env_->ExceptionCheck()) fail("stitchCompleted failed: " + takeException(env_));
    }
}

void StitchJob::run(jobject jcomp) {
    Composition c;
    {
        std::lock_guard<std::recursive_mutex> lock(g_compMutex);
        Composition* src = compositionOf(env_, jcomp);
        if (src) c = *src;
    }
    if (!jcomp) return fail("nothing to stitch: no composition");
    if (!(c.frame.w() > 0) || !(c.frame.h() > 0)) return fail("the collage frame is empty");
    if (maxEdge_ <= 0) return fail("the collage's maximum edge is not set");

    std::string err;
    features_.assign(c.parts.size(), Features());
    for (size_t i = 0; i < c.parts.size(); i++) {
        if (cancelled()) return;
        if (!loadFeatures(c.parts[i], features_[i], err)) return fail(err);
        c.parts[i].origW = features_[i].origW;
        c.parts[i].origH = features_[i].origH;
    }
    if (cancelled()) return;

    bool needsLayout = std::any_of(c.parts.begin(), c.parts.end(), [](const Part& p) { return !p.hasTarget; });
    if (needsLayout) {
        std::string docsDir;
        if (c.parts.size() > 1) {
            LocalFrame frame(env_, 4);
            jstring dir = (jstring)env_->CallStaticObjectMethod(J.stitcherUtil, J.getDocsDir);
            if (env_->ExceptionCheck()) return fail("no layout templates: " + takeException(env_));
            docsDir = toStd(env_, dir);
        }
        if (!arrange(c, docsDir, err)) return fail(err);
    }
    {
        LocalFrame frame(env_, 16);
        jobject arranged = newCompositionObject(env_, c, jcomp);
        if (!arranged) {
            return fail("cannot create the arranged composition: " +
                        (env_->ExceptionCheck() ? takeException(env_) : std::string("out of memory")));
        }
        if (cancelled()) return;
        if (handler_) env_->CallVoidMethod(handler_, J.onArranged, arranged);
        if (env_->ExceptionCheck()) return fail("tilesArranged failed: " + takeException(env_));
    }
    if (cancelled()) return;

    expectedSize(c.frame, maxEdge_, width_, height_);
    sx_ = width_ / c.frame.w();
    sy_ = height_ / c.frame.h();
    frameL_ = c.frame.l;
    frameT_ = c.frame.t;
    if (!detectByteOrder(err)) return fail(err);

    std::vector<uint8_t> out;
    std::vector<int16_t> map;
    if (!render(c, out, map, err)) return fail(err);
    if (cancelled()) return;
    complete(c, out, map);
}

template <typename T>
T* pointerField(JNIEnv* env, jobject self, jfieldID field) {
    return self ? reinterpret_cast<T*>(env->GetLongField(self, field)) : nullptr;
}

// Takes the pointer out of the field (once), under g_ptrMutex.
template <typename T>
T* takePointer(JNIEnv* env, jobject self, jfieldID field) {
    std::lock_guard<std::mutex> lock(g_ptrMutex);
    T* p = pointerField<T>(env, self, field);
    if (p) env->SetLongField(self, field, (jlong)0);
    return p;
}

}  // namespace

// ================================================================ exports ==

extern "C" {

// --------------------------------------------------------------- StitcherUtil

JNIEXPORT void JNICALL Java_com_renmeren_stitch_StitcherUtil_initPlatform(JNIEnv* env, jclass) {
    if (!initJavaIds(env) && env->ExceptionCheck()) env->ExceptionClear();
}

JNIEXPORT void JNICALL Java_com_renmeren_stitch_StitcherUtil_startTimer(JNIEnv* env, jclass, jstring name) {
    std::string n = toStd(env, name);
    auto now = std::chrono::steady_clock::now();
    std::lock_guard<std::mutex> lock(g_timerMutex);
    g_timers[n] = now;
    g_lastTimer = now;
}

JNIEXPORT void JNICALL Java_com_renmeren_stitch_StitcherUtil_timerCheckPoint(JNIEnv* env, jclass, jstring name) {
    std::string n = toStd(env, name);
    auto now = std::chrono::steady_clock::now();
    std::lock_guard<std::mutex> lock(g_timerMutex);
    auto it = g_timers.find(n);
    auto start = it != g_timers.end() ? it->second : g_lastTimer;
    g_lastElapsedMs = std::chrono::duration<double, std::milli>(now - start).count();
}

JNIEXPORT jstring JNICALL Java_com_renmeren_stitch_StitcherUtil_shortString(JNIEnv* env, jclass, jstring loc) {
    if (!loc) return nullptr;
    return env->NewStringUTF(shortName(toStd(env, loc)).c_str());
}

JNIEXPORT void JNICALL Java_com_renmeren_stitch_StitcherUtil_shortenString(JNIEnv* env, jclass, jstring loc,
                                                                          jstring shortened) {
    if (!loc || !shortened) return;
    std::string l = toStd(env, loc), s = toStd(env, shortened);
    std::lock_guard<std::mutex> lock(g_namesMutex);
    g_shortNames[l] = s;
}

JNIEXPORT jobject JNICALL Java_com_renmeren_stitch_StitcherUtil_getRectangleFToFitRectangle(JNIEnv* env, jclass,
                                                                                           jobject source,
                                                                                           jobject target) {
    if (!ready(env)) return nullptr;
    RectD s, t;
    if (!readRectF(env, source, s) || !readRectF(env, target, t)) return nullptr;
    if (!(s.w() > 0) || !(s.h() > 0)) return newRectF(env, t);
    double k = std::min(t.w() / s.w(), t.h() / s.h());
    double w = s.w() * k, h = s.h() * k;
    double l = t.l + (t.w() - w) / 2, top = t.t + (t.h() - h) / 2;
    return newRectF(env, RectD{l, top, l + w, top + h});
}

JNIEXPORT jobject JNICALL Java_com_renmeren_stitch_StitcherUtil_getRectangleToFitRectangle(
    JNIEnv* env, jclass, jobject source, jobject target, jboolean stretchOnlyLargerSource) {
    if (!ready(env)) return nullptr;
    RectD s, t;
    if (!readRect(env, source, s) || !readRect(env, target, t)) return nullptr;
    int tw = (int)t.w(), th = (int)t.h();
    int w, h;
    if (s.w() <= 0 || s.h() <= 0) {
        w = h = 0;
    } else if (stretchOnlyLargerSource && s.w() <= tw && s.h() <= th) {
        w = (int)s.w();
        h = (int)s.h();
    } else {
        double k = std::min(tw / s.w(), th / s.h());
        w = std::min(tw, (int)std::lround(s.w() * k));
        h = std::min(th, (int)std::lround(s.h() * k));
    }
    int l = (int)t.l + (tw - w) / 2, top = (int)t.t + (th - h) / 2;
    return newRect(env, l, top, l + w, top + h);
}

// --------------------------------------------------------- StitchCompositionF

JNIEXPORT void JNICALL Java_com_renmeren_stitch_StitchCompositionF_nativeInit(JNIEnv* env, jobject self) {
    if (!ready(env)) return;
    std::lock_guard<std::recursive_mutex> lock(g_compMutex);
    delete compositionOf(env, self);
    env->SetLongField(self, J.compFPtr, (jlong) reinterpret_cast<intptr_t>(new Composition()));
}

JNIEXPORT void JNICALL Java_com_renmeren_stitch_StitchCompositionF_finalize(JNIEnv* env, jobject self) {
    if (!ready(env)) return;
    Composition* c;
    {
        std::lock_guard<std::recursive_mutex> lock(g_compMutex);
        c = compositionOf(env, self);
        if (c) env->SetLongField(self, J.compFPtr, (jlong)0);
    }
    delete c;
}

JNIEXPORT void JNICALL Java_com_renmeren_stitch_StitchCompositionF_setCollageFrame(JNIEnv* env, jobject self,
                                                                                  jobject frame) {
    if (!ready(env)) return;
    RectD r;
    if (!readRectF(env, frame, r)) return;
    std::lock_guard<std::recursive_mutex> lock(g_compMutex);
    if (Composition* c = compositionOf(env, self)) c->frame = r;
}

JNIEXPORT jobject JNICALL Java_com_renmeren_stitch_StitchCompositionF_getCollageFrame(JNIEnv* env, jobject self) {
    if (!ready(env)) return nullptr;
    RectD r;
    {
        std::lock_guard<std::recursive_mutex> lock(g_compMutex);
        if (Composition* c = compositionOf(env, self)) r = c->frame;
    }
    return newRectF(env, r);
}

JNIEXPORT void JNICALL Java_com_renmeren_stitch_StitchCompositionF_setOperationId(JNIEnv* env, jobject self,
                                                                                 jlong id) {
    if (!ready(env)) return;
    std::lock_guard<std::recursive_mutex> lock(g_compMutex);
    if (Composition* c = compositionOf(env, self)) c->operationId = id;
}

JNIEXPORT jlong JNICALL Java_com_renmeren_stitch_StitchCompositionF_getOperationId(JNIEnv* env, jobject self) {
    if (!ready(env)) return 0;
    std::lock_guard<std::recursive_mutex> lock(g_compMutex);
    Composition* c = compositionOf(env, self);
    return c ? (jlong)c->operationId : 0;
}

JNIEXPORT jboolean JNICALL Java_com_renmeren_stitch_StitchCompositionF_addInputNoTarget(JNIEnv* env, jobject self,
                                                                                       jobject partId) {
    if (!ready(env)) return JNI_FALSE;
    Part p;
    if (!readPartId(env, partId, p.imageId, p.uniqueId)) return JNI_FALSE;
    std::lock_guard<std::recursive_mutex> lock(g_compMutex);
    Composition* c = compositionOf(env, self);
    if (!c || c->find(p.imageId, p.uniqueId) >= 0) return JNI_FALSE;
    c->parts.push_back(p);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_renmeren_stitch_StitchCompositionF_addInputAtTarget(JNIEnv* env, jobject self,
                                                                                       jobject partId,
                                                                                       jobject,
                                                                                       jobject target) {
    if (!ready(env)) return JNI_FALSE;
    Part p;
    if (!readPartId(env, partId, p.imageId, p.uniqueId)) return JNI_FALSE;
    p.hasTarget = readQuad(env, target, p.target);
    std::lock_guard<std::recursive_mutex> lock(g_compMutex);
    Composition* c = compositionOf(env, self);
    if (!c || c->find(p.imageId, p.uniqueId) >= 0) return JNI_FALSE;
    c->parts.push_back(p);
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL Java_com_renmeren_stitch_StitchCompositionF_getFrameForPart(JNIEnv* env, jobject self,
                                                                                     jobject partId) {
    if (!ready(env)) return nullptr;
    std::string imageId;
    int uniqueId;
    if (!readPartId(env, partId, imageId, uniqueId)) return nullptr;
    Quad q;
    {
        std::lock_guard<std::recursive_mutex> lock(g_compMutex);
        Composition* c = compositionOf(env, self);
        int i = c ? c->find(imageId, uniqueId) : -1;
        if (i < 0 || !c->parts[i].hasTarget) return nullptr;
        q = c->parts[i].target;
    }
    return newRotatedRectF(env, q);
}

JNIEXPORT jobject JNICALL Java_com_renmeren_stitch_StitchCompositionF_clone(JNIEnv* env, jobject self) {
    if (!ready(env)) return nullptr;
    Composition copy;
    {
        std::lock_guard<std::recursive_mutex> lock(g_compMutex);
        if (Composition* c = compositionOf(env, self)) copy = *c;
    }
    return newCompositionObject(env, copy, self);
}

JNIEXPORT jboolean JNICALL Java_com_renmeren_stitch_StitchCompositionF_isNativeObjectEqual(JNIEnv* env,
                                                                                          jobject self,
                                                                                          jobject that,
                                                                                          jfloat tolerance) {
    if (!ready(env) || !that) return JNI_FALSE;
    std::lock_guard<std::recursive_mutex> lock(g_compMutex);
    Composition* a = compositionOf(env, self);
    Composition* b = compositionOf(env, that);
    if (!a || !b) return (!a && !b) ? JNI_TRUE : JNI_FALSE;
    return compositionsEqual(*a, *b, std::max(0.0, (double)tolerance)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_renmeren_stitch_StitchCompositionF_toString(JNIEnv* env, jobject self) {
    if (!ready(env)) return nullptr;
    std::string text;
    {
        std::lock_guard<std::recursive_mutex> lock(g_compMutex);
        Composition* c = compositionOf(env, self);
        text = c ? describe(*c) : std::string("StitchCompositionF{released}");
    }
    return env->NewStringUTF(text.c_str());
}

JNIEXPORT jobject JNICALL Java_com_renmeren_stitch_StitchCompositionF_getExpectedSizeForMaxEdge(JNIEnv* env,
                                                                                               jobject self,
                                                                                               jint maxEdge) {
    if (!ready(env)) return nullptr;
    RectD frame;
    {
        std::lock_guard<std::recursive_mutex> lock(g_compMutex);
        if (Composition* c = compositionOf(env, self)) frame = c->frame;
    }
    int w, h;
    expectedSize(frame, maxEdge, w, h);
    return env->NewObject(J.size, J.sizeCtor, (jint)w, (jint)h);
}

JNIEXPORT jfloat JNICALL Java_com_renmeren_stitch_StitchCompositionF_getZoomLevel(JNIEnv* env, jobject self) {
    if (!ready(env)) return std::numeric_limits<float>::quiet_NaN();
    std::lock_guard<std::recursive_mutex> lock(g_compMutex);
    Composition* c = compositionOf(env, self);
    return c ? (jfloat)c->zoom : std::numeric_limits<float>::quiet_NaN();
}

JNIEXPORT jobject JNICALL Java_com_renmeren_stitch_StitchCompositionF_newWithZoomLevel(JNIEnv* env, jobject self,
                                                                                      jfloat zoom) {
    if (!ready(env)) return nullptr;
    Composition copy;
    {
        std::lock_guard<std::recursive_mutex> lock(g_compMutex);
        if (Composition* c = compositionOf(env, self)) copy = *c;
    }
    if (!std::isnan(copy.zoom) && !std::isnan(zoom)) {
        double z = std::max(kMinZoom, (double)zoom);
        double factor = z / copy.zoom;
        for (Part& p : copy.parts)
            if (p.hasTarget) p.target = scaledAboutCenter(p.target, factor);
        copy.zoom = z;
    }
    return newCompositionObject(env, copy, self);
}

// ---------------------------------------------------------- StitchComposition

JNIEXPORT void JNICALL Java_com_renmeren_stitch_StitchComposition_finalize(JNIEnv*, jobject) {}

// -------------------------------------------------------------- StitcherOutput

JNIEXPORT void JNICALL Java_com_renmeren_stitch_StitcherOutput_finalize(JNIEnv* env, jobject self) {
    if (!ready(env)) return;
    delete takePointer<std::shared_ptr<OutputState>>(env, self, J.outputPtr);
}

JNIEXPORT jobject JNICALL Java_com_renmeren_stitch_StitcherOutput_getPartAtPoint(JNIEnv* env, jobject self,
                                                                                jobject point) {
    if (!ready(env) || !point) return nullptr;
    auto* holder = pointerField<std::shared_ptr<OutputState>>(env, self, J.outputPtr);
    if (!holder || !*holder) return nullptr;
    const OutputState& s = **holder;
    if (s.contributors.empty()) return nullptr;
    double px = env->GetFloatField(point, J.pointFX), py = env->GetFloatField(point, J.pointFY);
    double fx = std::floor((px - s.frame.l) * s.sx), fy = std::floor((py - s.frame.t) * s.sy);
    if (!(fx >= 0 && fy >= 0 && fx < s.width && fy < s.height)) return nullptr;
    int index = s.contributors[(size_t)fy * s.width + (size_t)fx];
    if (index < 0 || index >= (int)s.composition->parts.size()) return nullptr;
    return newPartId(env, s.composition->parts[index]);
}

// --------------------------------------------------------------------- Stitcher

JNIEXPORT void JNICALL Java_com_renmeren_stitch_Stitcher_nativeInit(JNIEnv* env, jobject self) {
    if (!ready(env)) return;
    std::lock_guard<std::mutex> lock(g_ptrMutex);
    delete pointerField<StitcherState>(env, self, J.stitcherPtr);
    env->SetLongField(self, J.stitcherPtr, (jlong) reinterpret_cast<intptr_t>(new StitcherState()));
}

JNIEXPORT void JNICALL Java_com_renmeren_stitch_Stitcher_finalize(JNIEnv* env, jobject self) {
    if (!ready(env)) return;
    StitcherState* st = takePointer<StitcherState>(env, self, J.stitcherPtr);
    if (!st) return;
    if (st->handler) env->DeleteGlobalRef(st->handler);
    delete st;
}

JNIEXPORT void JNICALL Java_com_renmeren_stitch_Stitcher_setNativeEventHandler(JNIEnv* env, jobject self,
                                                                              jobject handler) {
    if (!ready(env)) return;
    StitcherState* st = pointerField<StitcherState>(env, self, J.stitcherPtr);
    if (!st) return;
    jobject ref = handler ? env->NewGlobalRef(handler) : nullptr;
    jobject old;
    {
        std::lock_guard<std::mutex> lock(st->mutex);
        old = st->handler;
        st->handler = ref;
    }
    if (old) env->DeleteGlobalRef(old);
}

JNIEXPORT void JNICALL Java_com_renmeren_stitch_Stitcher_setCollageMaxEdge(JNIEnv* env, jobject self, jint maxEdge) {
    if (!ready(env)) return;
    if (StitcherState* st = pointerField<StitcherState>(env, self, J.stitcherPtr)) {
        std::lock_guard<std::mutex> lock(st->mutex);
        st->maxEdge = maxEdge;
    }
}

JNIEXPORT void JNICALL Java_com_renmeren_stitch_Stitcher_setColorForMissingPixels(JNIEnv* env, jobject self, jint r,
                                                                                 jint g, jint b) {
    if (!ready(env)) return;
    if (StitcherState* st = pointerField<StitcherState>(env, self, J.stitcherPtr)) {
        std::lock_guard<std::mutex> lock(st->mutex);
        st->red = r;
        st->green = g;
        st->blue = b;
    }
}

JNIEXPORT void JNICALL Java_com_renmeren_stitch_Stitcher_setQualityHelper(JNIEnv* env, jobject self, jint quality) {
    if (!ready(env)) return;
    if (StitcherState* st = pointerField<StitcherState>(env, self, J.stitcherPtr)) {
        std::lock_guard<std::mutex> lock(st->mutex);
        st->quality = quality;
    }
}

JNIEXPORT void JNICALL Java_com_renmeren_stitch_Stitcher_setShouldGenerateContributorMap(JNIEnv* env, jobject self,
                                                                                        jboolean flag) {
    if (!ready(env)) return;
    if (StitcherState* st = pointerField<StitcherState>(env, self, J.stitcherPtr)) {
        std::lock_guard<std::mutex> lock(st->mutex);
        st->contributorMap = flag == JNI_TRUE;
    }
}

JNIEXPORT void JNICALL Java_com_renmeren_stitch_Stitcher_cancelOperation(JNIEnv* env, jobject self, jboolean) {
    if (!ready(env)) return;
    if (StitcherState* st = pointerField<StitcherState>(env, self, J.stitcherPtr)) st->generation.fetch_add(1);
}

JNIEXPORT void JNICALL Java_com_renmeren_stitch_Stitcher_stitch(JNIEnv* env, jobject self, jobject composition) {
    if (!ready(env)) return;
    StitcherState* st = pointerField<StitcherState>(env, self, J.stitcherPtr);
    if (!st) return;
    jobject handler;
    {
        std::lock_guard<std::mutex> lock(st->mutex);
        handler = st->handler ? env->NewLocalRef(st->handler) : nullptr;
    }
    {
        StitchJob job(env, st, handler);
        job.run(composition);
    }
    if (env->ExceptionCheck()) env->ExceptionClear();
    if (handler) env->DeleteLocalRef(handler);
}

}  // extern "C"
