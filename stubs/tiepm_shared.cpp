// Stand-in for the native tiepm engine libtiepm_shared (no registry serves it): the natives of PackageManager and
// CredentialReceiver over libcurl, nlohmann/json, OpenSSL and tar, as ../shared/DESIGN.md describes.
#include <jni.h>
#include <curl/curl.h>
#include <nlohmann/json.hpp>
#include <openssl/evp.h>
#include <spawn.h>
#include <sys/wait.h>
#include <algorithm>
#include <filesystem>
#include <fstream>
#include <functional>
#include <map>
#include <set>

using json = nlohmann::json;
using std::string;
namespace fs = std::filesystem;
extern char **environ;

enum Code { OK = 0, UNKNOWN, NET_ERR, AUTH_FAILED, REQUEST_INVALID, PACKAGE_NOTFOUND, PACKAGE_CONFLICT,
            FILE_TOO_LARGE, PROJECT_CONFIG_ERR, ARCHIVE_ERR, SHA256_INVALID, JSON_PARSE_ERR };

struct Repo { string url, alias; };
struct Manager { string install, cache; std::vector<Repo> repos; jobject provider = nullptr; };
struct Creds { bool given = false; string user, pass; };
struct Found { Repo repo; json meta; };
// Method empty: GET. A receiver hears progress of the upload (PUT) or download.
struct Req { string method, path, data; JNIEnv *env = nullptr; jobject receiver = nullptr; const char *progress = nullptr; };

#define P "Lcn/ixvonor/packages/"
#define PM(ret, name) extern "C" JNIEXPORT ret JNICALL Java_cn_ixvonor_packages_PackageManager_##name
#define M(h) reinterpret_cast<Manager *>(h)

static string str(JNIEnv *env, jstring s, const string &def = "") {
    if (!s) return def;
    const char *c = env->GetStringUTFChars(s, nullptr);
    string r(c);
    env->ReleaseStringUTFChars(s, c);
    return r;
}

static jstring out(JNIEnv *env, const json &j) { return j.is_null() ? nullptr : env->NewStringUTF(j.dump().c_str()); }

static void call(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
    if (!o) return;
    va_list a;
    va_start(a, sig);
    env->CallVoidMethodV(o, env->GetMethodID(env->GetObjectClass(o), name, sig), a);
    va_end(a);
}

// PackageManager.parseRepoInfo / parsePackageInfo (kind "RepoInfo" / "PackageInfo"): objects for callbacks.
static jobject parsed(JNIEnv *env, const string &kind, const json &j) {
    jclass c = env->FindClass("cn/ixvonor/packages/PackageManager");
    string sig = "(Ljava/lang/String;)" P + kind + ";";
    return env->CallStaticObjectMethod(c, env->GetStaticMethodID(c, ("parse" + kind).c_str(), sig.c_str()), out(env, j));
}

// Without a repository (none known yet) the receiver gets the empty RepoInfo.
static void publishError(JNIEnv *env, jobject rcv, int code, const string &msg, jobject repo = nullptr) {
    if (!repo) repo = parsed(env, "RepoInfo", nullptr);
    call(env, rcv, "onPublishError", "(ILjava/lang/String;" P "RepoInfo;)V", code, env->NewStringUTF(msg.c_str()), repo);
}

static json installError(JNIEnv *env, jobject rcv, int code, const string &msg, const json &info) {
    call(env, rcv, "onInstallError", "(ILjava/lang/String;" P "PackageInfo;)V", code, env->NewStringUTF(msg.c_str()),
         parsed(env, "PackageInfo", info));
    return json();
}

static json repoJson(const Repo &r) { return {{"url", r.url}, {"alias", r.alias}}; }
static json infoJson(const json &j) {
    return {{"platform", j.value("platform", "")}, {"name", j.value("name", "")}, {"version", j.value("version", "")}};
}

static bool readFile(const fs::path &p, string &data) {
    std::ifstream f(p, std::ios::binary);
    data.assign(std::istreambuf_iterator<char>(f), {});
    return f.good();
}

static bool writeFile(const fs::path &p, const string &data) {
    std::ofstream f(p, std::ios::binary);
    return f.write(data.data(), data.size()).flush().good();
}

static string sha256(const string &data) {
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int n = 0;
    char hex[2 * EVP_MAX_MD_SIZE + 1] = "";
    EVP_Digest(data.data(), data.size(), md, &n, EVP_sha256(), nullptr);
    for (unsigned int i = 0; i < n; i++) snprintf(hex + 2 * i, 3, "%02x", md[i]);
    return hex;
}

static bool tar(std::vector<string> args) {
    std::vector<char *> argv;
    for (auto &a : args) argv.push_back(a.data());
    argv.push_back(nullptr);
    pid_t pid;
    int status;
    return posix_spawnp(&pid, "tar", nullptr, nullptr, argv.data(), environ) == 0 && waitpid(pid, &status, 0) == pid &&
           WIFEXITED(status) && WEXITSTATUS(status) == 0;
}

static string esc(const string &s) {
    char *e = curl_easy_escape(nullptr, s.c_str(), (int) s.size());
    string r(e);
    curl_free(e);
    return r;
}

static string pkgPath(const json &j) {
    return "/packages/" + esc(j.value("platform", "")) + "/" + esc(j.value("name", "")) + "/" + esc(j.value("version", ""));
}

static string archiveName(const json &j) {
    return j.value("platform", "") + "-" + j.value("name", "") + "-" + j.value("version", "") + ".tgz";
}

static size_t onData(char *p, size_t size, size_t n, void *body) {
    static_cast<string *>(body)->append(p, size * n);
    return size * n;
}

static int onProgress(void *p, curl_off_t dlTotal, curl_off_t dlNow, curl_off_t ulTotal, curl_off_t ulNow) {
    auto *r = static_cast<const Req *>(p);
    bool up = !r->method.empty();
    if ((up ? ulTotal : dlTotal) > 0) call(r->env, r->receiver, r->progress, "(JJ)V", (jlong) (up ? ulNow : dlNow), (jlong) (up ? ulTotal : dlTotal));
    return 0;
}

// One HTTP exchange with a Bearer token or Basic credentials; the status, or -1 when curl fails.
static long perform(const string &url, const Req &r, const string &token, const string &basic, string &body) {
    CURL *c = curl_easy_init();
    curl_slist *h = curl_slist_append(nullptr, "Expect:");
    if (!token.empty()) h = curl_slist_append(h, ("Authorization: Bearer " + token).c_str());
    body.clear();
    curl_easy_setopt(c, CURLOPT_URL, url.c_str());
    curl_easy_setopt(c, CURLOPT_HTTPHEADER, h);
    curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, onData);
    curl_easy_setopt(c, CURLOPT_WRITEDATA, &body);
    if (!r.method.empty()) {
        curl_easy_setopt(c, CURLOPT_CUSTOMREQUEST, r.method.c_str());
        curl_easy_setopt(c, CURLOPT_POSTFIELDS, r.data.data());
        curl_easy_setopt(c, CURLOPT_POSTFIELDSIZE_LARGE, (curl_off_t) r.data.size());
    }
    if (!basic.empty()) curl_easy_setopt(c, CURLOPT_USERPWD, basic.c_str());
    if (r.receiver) {
        curl_easy_setopt(c, CURLOPT_NOPROGRESS, 0L);
        curl_easy_setopt(c, CURLOPT_XFERINFOFUNCTION, onProgress);
        curl_easy_setopt(c, CURLOPT_XFERINFODATA, &r);
    }
    long status = -1;
    if (curl_easy_perform(c) == CURLE_OK) curl_easy_getinfo(c, CURLINFO_RESPONSE_CODE, &status);
    curl_slist_free_all(h);
    curl_easy_cleanup(c);
    return status;
}

// Every repository request: the provider's token, and on 401 its credentials, a login and one retry.
static int send(JNIEnv *env, Manager *m, const Repo &repo, const Req &r, string &body) {
    string base = repo.url.back() == '/' ? repo.url.substr(0, repo.url.size() - 1) : repo.url, tok;
    jobject ri = m->provider ? parsed(env, "RepoInfo", repoJson(repo)) : nullptr;
    if (ri) {
        jmethodID get = env->GetMethodID(env->GetObjectClass(m->provider), "obtainToken", "(" P "RepoInfo;)Ljava/lang/String;");
        tok = str(env, (jstring) env->CallObjectMethod(m->provider, get, ri));
    }
    long status = perform(base + r.path, r, tok, "", body);
    if (status == 401 && ri) {
        if (!tok.empty()) call(env, m->provider, "deleteToken", "(" P "RepoInfo;)V", ri);
        Creds creds;
        jclass rc = env->FindClass("cn/ixvonor/packages/CredentialReceiver");
        jobject receiver = env->NewObject(rc, env->GetMethodID(rc, "<init>", "(J)V"), (jlong) &creds);
        call(env, m->provider, "provideCredential", "(" P "RepoInfo;" P "CredentialReceiver;)V", ri, receiver);
        env->SetLongField(receiver, env->GetFieldID(rc, "nativePtr", "J"), 0);
        if (creds.given && perform(base + "/login", {"POST"}, "", creds.user + ":" + creds.pass, tok) == 200) {
            call(env, m->provider, "saveToken", "(" P "RepoInfo;Ljava/lang/String;)V", ri, env->NewStringUTF(tok.c_str()));
            status = perform(base + r.path, r, tok, "", body);
        }
    }
    static const std::map<long, int> codes{{400, REQUEST_INVALID}, {401, AUTH_FAILED}, {403, AUTH_FAILED},
                                           {404, PACKAGE_NOTFOUND}, {409, PACKAGE_CONFLICT}, {413, FILE_TOO_LARGE}};
    return status < 0 ? NET_ERR : status / 100 == 2 ? OK : codes.count(status) ? codes.at(status) : UNKNOWN;
}

// The first repository, in the order added, that holds the package.
static int find(JNIEnv *env, Manager *m, const json &info, Found &f) {
    string body;
    for (auto &repo : m->repos) {
        if (send(env, m, repo, {"", pkgPath(info)}, body) != OK) continue;
        f = {repo, json::parse(body, nullptr, false)};
        return f.meta.is_object() ? OK : JSON_PARSE_ERR;
    }
    return PACKAGE_NOTFOUND;
}

static json tree(JNIEnv *env, Manager *m, const json &info) {
    json node = {{"info", infoJson(info)}, {"metadata", nullptr}, {"children", json::array()}};
    Found f;
    if (find(env, m, info, f) != OK) return node;
    node["metadata"] = f.meta;
    for (auto &d : f.meta.value("dependencies", json::array())) node["children"].push_back(tree(env, m, d));
    return node;
}

static json project(const string &dir) {
    string data;
    json j = readFile(fs::path(dir) / "tiepm.json", data) ? json::parse(data, nullptr, false) : json();
    return j.is_object() ? j : json();
}

static int writeProject(const fs::path &dir, const string &platform, const string &name, const char *src) {
    json j = {{"platform", platform}, {"name", name}, {"version", "0.1.0"}, {"description", ""}, {"srcDir", src},
              {"dependencies", json::array()}};
    return writeFile(dir / "tiepm.json", j.dump(2)) ? OK : PROJECT_CONFIG_ERR;
}

static string dirName(const fs::path &dir) { return (fs::absolute(dir) / "").parent_path().filename().string(); }

static void upload(JNIEnv *env, Manager *m, json meta, const string &tgz, jobject rcv) {
    if (!meta.is_object()) return publishError(env, rcv, JSON_PARSE_ERR, "metadata is not JSON");
    if (m->repos.empty()) return publishError(env, rcv, REQUEST_INVALID, "no repository");
    Repo &repo = m->repos.front();
    jobject ri = parsed(env, "RepoInfo", repoJson(repo));
    call(env, rcv, "onStartPublish", "(" P "RepoInfo;)V", ri);
    Req put{"PUT", pkgPath(meta) + ".tgz", "", env, rcv, "onCurrentPublishProgress"};
    if (!fs::is_regular_file(tgz) || !readFile(tgz, put.data)) return publishError(env, rcv, ARCHIVE_ERR, "no archive " + tgz, ri);
    string sum = sha256(put.data), body;
    if (meta.value("sha256", "").empty()) meta["sha256"] = sum;
    if (meta["sha256"] != sum) return publishError(env, rcv, SHA256_INVALID, "sha256 does not match the archive", ri);
    int code = send(env, m, repo, put, body);
    if (code == OK) code = send(env, m, repo, {"PUT", pkgPath(meta), meta.dump()}, body);
    if (code != OK) publishError(env, rcv, code, "upload failed: " + body, ri);
}

// Resolves the packages (dependencies first), fetches, checks and unpacks them; the lock model, or null.
static json install(JNIEnv *env, Manager *m, const json &roots, jobject rcv) {
    std::vector<Found> order;
    std::set<string> seen;
    std::function<int(const json &)> resolve = [&](const json &info) {
        Found f;
        if (!seen.insert(pkgPath(info)).second) return (int) OK;
        if (int c = find(env, m, info, f)) return installError(env, rcv, c, "cannot resolve " + pkgPath(info), info), c;
        for (auto &d : f.meta.value("dependencies", json::array()))
            if (int c = resolve(d)) return c;
        order.push_back(f);
        return (int) OK;
    };
    for (auto &info : roots)
        if (resolve(info)) return json();
    json locks = json::array();
    for (auto &f : order) {
        json info = infoJson(f.meta);
        string sum = f.meta.value("sha256", ""), data, name = pkgPath(info);
        call(env, rcv, "onStartInstall", "(" P "PackageInfo;)V", parsed(env, "PackageInfo", info));
        fs::path archive = fs::path(m->cache) / archiveName(info), dest = m->install;
        if (!readFile(archive, data) || sha256(data) != sum) {
            if (int c = send(env, m, f.repo, {"", name + ".tgz", "", env, rcv, "onCurrentInstallProgress"}, data))
                return installError(env, rcv, c, "download failed: " + data, info);
            if (sha256(data) != sum) return installError(env, rcv, SHA256_INVALID, "sha256 mismatch: " + name, info);
            if (!writeFile(archive, data)) return installError(env, rcv, ARCHIVE_ERR, "cannot cache " + name, info);
        }
        for (auto key : {"platform", "name", "version"}) dest /= info[key].get<string>();
        std::error_code ec;
        fs::create_directories(dest, ec);
        if (!tar({"tar", "-xzf", archive.string(), "-C", dest.string()}))
            return installError(env, rcv, ARCHIVE_ERR, "cannot unpack " + name, info);
        info["sha256"] = sum;
        locks.push_back(info);
    }
    return {{"lockVersion", 1}, {"packages", locks}};
}

PM(jlong, nativeCreateManager)(JNIEnv *env, jclass, jstring install, jstring cache) {
    std::error_code ec;
    auto *m = new Manager{str(env, install), str(env, cache)};
    fs::create_directories(m->install, ec);
    fs::create_directories(m->cache, ec);
    if (fs::is_directory(m->install) && fs::is_directory(m->cache)) return reinterpret_cast<jlong>(m);
    delete m;
    return 0;
}

PM(jint, nativeFreeManager)(JNIEnv *env, jclass, jlong h) {
    if (M(h)->provider) env->DeleteGlobalRef(M(h)->provider);
    delete M(h);
    return OK;
}

PM(jint, nativeAddRepo)(JNIEnv *env, jclass, jlong h, jstring url, jstring alias) {
    Repo r{str(env, url), str(env, alias)};
    for (auto &o : M(h)->repos)
        if (o.url == r.url || (!r.alias.empty() && o.alias == r.alias)) return REQUEST_INVALID;
    if (r.url.empty()) return REQUEST_INVALID;
    M(h)->repos.push_back(r);
    return OK;
}

PM(jint, nativeRemoveRepo)(JNIEnv *env, jclass, jlong h, jstring url) {
    auto &rs = M(h)->repos;
    string u = str(env, url);
    auto it = std::find_if(rs.begin(), rs.end(), [&](const Repo &r) { return r.url == u; });
    return it == rs.end() ? REQUEST_INVALID : (rs.erase(it), OK);
}

PM(jstring, nativeGetRepos)(JNIEnv *env, jclass, jlong h) {
    json a = json::array();
    for (auto &r : M(h)->repos) a.push_back(repoJson(r));
    return out(env, a);
}

PM(void, nativeSetCredentialProvider)(JNIEnv *env, jclass, jlong h, jobject provider) {
    if (M(h)->provider) env->DeleteGlobalRef(M(h)->provider);
    M(h)->provider = env->NewGlobalRef(provider);
}

PM(jstring, nativeGetConfig)(JNIEnv *env, jclass, jlong h) {
    return out(env, {{"installPrefix", M(h)->install}, {"cachePrefix", M(h)->cache}});
}

PM(jint, nativeNewProject)(JNIEnv *env, jclass, jlong, jstring dir, jstring platform, jstring name) {
    fs::path d = str(env, dir);
    std::error_code ec;
    if (fs::exists(d / "tiepm.json") || (!fs::create_directories(d / "src", ec) && ec)) return PROJECT_CONFIG_ERR;
    return writeProject(d, str(env, platform), str(env, name, dirName(d)), "src");
}

PM(jint, nativeInitProject)(JNIEnv *env, jclass, jlong, jstring dir) {
    fs::path d = str(env, dir);
    if (!fs::is_directory(d) || fs::exists(d / "tiepm.json")) return PROJECT_CONFIG_ERR;
    return writeProject(d, "", dirName(d), ".");
}

// One repository's /search reply, parsed; null when the request fails.
static json search(JNIEnv *env, Manager *m, const Repo &repo, jstring platform, jstring keyword) {
    string body, path = "/search?platform=" + esc(str(env, platform)) + "&keyword=" + esc(str(env, keyword));
    return send(env, m, repo, {"", path}, body) == OK ? json::parse(body, nullptr, false) : json();
}

PM(jstring, nativeSearch)(JNIEnv *env, jclass, jlong h, jstring platform, jstring keyword) {
    json previews = json::array();
    int totalPage = 0;
    for (auto &repo : M(h)->repos) {
        json j = search(env, M(h), repo, platform, keyword);
        if (j.is_null()) continue;
        if (!j.is_object()) return nullptr;
        for (auto &p : j.value("previews", json::array())) previews.push_back(p);
        totalPage = std::max(totalPage, j.value("totalPage", 0));
    }
    std::stable_sort(previews.begin(), previews.end(),
                     [](const json &a, const json &b) { return a.value("score", 0.0) > b.value("score", 0.0); });
    return out(env, {{"previews", previews}, {"page", 1}, {"totalPage", totalPage}});
}

PM(jstring, nativeSearchRepo)(JNIEnv *env, jclass, jlong h, jstring alias, jstring platform, jstring keyword) {
    string a = str(env, alias);
    for (auto &repo : M(h)->repos) {
        if (repo.alias != a) continue;
        json j = search(env, M(h), repo, platform, keyword);
        return j.is_object() ? out(env, j) : nullptr;
    }
    return nullptr;
}

PM(jstring, nativeFindPackage)(JNIEnv *env, jclass, jlong h, jstring infoJson) {
    json info = json::parse(str(env, infoJson), nullptr, false);
    Found f;
    if (!info.is_object() || find(env, M(h), info, f) != OK) return nullptr;
    return out(env, {{"repoInfo", repoJson(f.repo)}, {"metadata", f.meta}});
}

PM(jstring, nativeGetPackageDepTree)(JNIEnv *env, jclass, jlong h, jstring infoJson) {
    json info = json::parse(str(env, infoJson), nullptr, false);
    return info.is_object() ? out(env, tree(env, M(h), info)) : nullptr;
}

PM(jstring, nativeGetProjectDepTree)(JNIEnv *env, jclass, jlong h, jstring dir) {
    json p = project(str(env, dir)), nodes = json::array();
    if (p.is_null()) return nullptr;
    for (auto &d : p.value("dependencies", json::array())) nodes.push_back(tree(env, M(h), d));
    return out(env, nodes);
}

PM(void, nativeUpload)(JNIEnv *env, jclass, jlong h, jstring metadata, jstring tgz, jobject rcv) {
    upload(env, M(h), json::parse(str(env, metadata), nullptr, false), str(env, tgz), rcv);
}

PM(void, nativePublish)(JNIEnv *env, jclass, jlong h, jstring dir, jobject rcv) {
    fs::path d = str(env, dir);
    json meta = project(d);
    if (meta.is_null()) return publishError(env, rcv, PROJECT_CONFIG_ERR, "no tiepm.json");
    fs::path tgz = fs::path(M(h)->cache) / archiveName(meta);
    if (!tar({"tar", "-czf", tgz.string(), "-C", (d / meta.value("srcDir", ".")).string(), "."}))
        return publishError(env, rcv, ARCHIVE_ERR, "cannot pack the sources");
    meta.erase("sha256");
    upload(env, M(h), meta, tgz.string(), rcv);
}

PM(jstring, nativeInstallPackage)(JNIEnv *env, jclass, jlong h, jstring infoJson, jobject rcv) {
    json info = json::parse(str(env, infoJson), nullptr, false);
    if (!info.is_object()) return out(env, installError(env, rcv, JSON_PARSE_ERR, "package info is not JSON", nullptr));
    return out(env, install(env, M(h), json::array({info}), rcv));
}

PM(jstring, nativeInstallAll)(JNIEnv *env, jclass, jlong h, jstring dir, jobject rcv) {
    string d = str(env, dir);
    json p = project(d);
    if (p.is_null()) return out(env, installError(env, rcv, PROJECT_CONFIG_ERR, "no tiepm.json", nullptr));
    json lock = install(env, M(h), p.value("dependencies", json::array()), rcv);
    if (!lock.is_null()) writeFile(fs::path(d) / "tiepm.lock", lock.dump(2));
    return out(env, lock);
}

extern "C" JNIEXPORT void JNICALL Java_cn_ixvonor_packages_CredentialReceiver_nativeInput(
        JNIEnv *env, jclass, jlong ptr, jstring user, jstring pass) {
    *reinterpret_cast<Creds *>(ptr) = {true, str(env, user), str(env, pass)};
}
