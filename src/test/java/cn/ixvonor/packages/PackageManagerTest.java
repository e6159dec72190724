/*
 * Exercises PackageManager against HTTP repository stubs that run as Python child processes on
 * free ports, and gives each manager fresh temporary install and cache folders. Every stub process
 * and manager is added to a shared list that the @After hook closes. Helpers create projects
 * through newProject, rewrite tiepm.json with a description and dependencies, and publish them,
 * while Events records callbacks as strings that assertions compare. twoRepositories seeds two
 * stubs and keeps the first stub's data folder and URL in fields, so later tests can tamper with
 * stored files.
 */
package cn.ixvonor.packages;

import static org.junit.Assert.*;

import com.google.gson.Gson;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PackageManager 各作业的测试，仓库服务用 stubs/repo_server.py。 */
public class PackageManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds both stub process destroyers and managers, and these are closed in insertion order
     * after each test.
     */
    private final List<AutoCloseable> opened = new ArrayList<>();
    private final Gson gson = new Gson();

    /** 以 --port 0 启动仓库服务替身，返回其地址 */
    private String server(File data, String... extra) throws IOException {
        // Port 0 lets the stub choose a free port, and extra passes options such as --user.
        List<String> cmd = new ArrayList<>(List.of("python3", "stubs/repo_server.py", "--port", "0", "--data", data.getPath()));
        cmd.addAll(List.of(extra));
        // Stderr is inherited so stub failures appear in test output, and stdout is kept for
        // reading the address.
        Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        opened.add(process::destroy);
        // Blocks until the stub prints its first line, then drops its first 13 characters; the
        // remainder is the URL that tests register and compare with start events.
        return new BufferedReader(new InputStreamReader(process.getInputStream())).readLine().substring(13);
    }

    /** 记录发布与安装事件 */
    static class Events extends ArrayList<String> implements IPublishPackageEvent, IInstallPackageEvent {
        public void onStartPublish(RepoInfo repo) { add("start " + repo.url); }
        public void onCurrentPublishProgress(long current, long total) { add("progress"); }
        public void onPublishError(int code, String message, RepoInfo repo) { add("error " + PMErrorCode.fromCode(code)); }
        public void onStartInstall(PackageInfo info) { add("install " + info.name); }
        public void onCurrentInstallProgress(long current, long total) { add("progress"); }
        /**
         * Unlike publish errors, install errors also record the package name, so a test can tell
         * which package in a dependency chain failed.
         */
        public void onInstallError(int code, String message, PackageInfo info) {
            add("error " + PMErrorCode.fromCode(code) + " " + info.name);
        }
    }

    /** 以 ann 与给定密码作答、记录调用的凭据提供者 */
    static class Provider extends ArrayList<String> implements ICredentialProvider {
        /**
         * Tests overwrite password and token between publishes to force the wrong-credential and
         * stale-token paths.
         */
        String password = "secret";
        String token;

        /**
         * Records "ask" and answers at once through receiver.input, so credentials arrive during
         * the same call.
         */
        public void provideCredential(RepoInfo repo, CredentialReceiver receiver) { add("ask"); receiver.input("ann", password); }
        public void saveToken(RepoInfo repo, String token) { add("save"); this.token = token; }
        /**
         * Records nothing, so the list holds only asks, saves and deletes.
         */
        public String obtainToken(RepoInfo repo) { return token; }
        public void deleteToken(RepoInfo repo) { add("delete"); token = null; }
    }

    @After
    public void closeAll() throws Exception {
        for (AutoCloseable c : opened) c.close();
    }

    private PackageManager manager(String... urls) throws IOException {
        // Two separate new folders keep install and cache apart and unshared between managers.
        PackageManager pm = new PackageManager(tmp.newFolder().getPath(), tmp.newFolder().getPath());
        opened.add(pm);
        // Aliases r0, r1 and so on follow URL order, and later tests name repositories by these
        // aliases.
        for (int i = 0; i < urls.length; i++) assertEquals(PMErrorCode.OK, pm.addRepository(urls[i], "r" + i));
        return pm;
    }

    private static PackageInfo info(String platform, String name) {
        PackageInfo info = new PackageInfo();
        info.platform = platform;
        info.name = name;
        info.version = "0.1.0";
        return info;
    }

    /** newProject 建工程，写入描述、依赖和一个源文件 */
    private File project(PackageManager pm, String platform, String name, PackageInfo... deps) throws IOException {
        File dir = new File(tmp.newFolder(), name);
        // A null name takes the directory's name, so newProjectWritesProjectFileOnce sees "demo"
        // for directory demo.
        assertEquals(PMErrorCode.OK, pm.newProject(dir.getPath(), platform, null));
        PackageMetadata meta = projectFile(dir);
        meta.description = "about " + name;
        meta.dependencies = deps;
        // Rewrites the generated file with the same fields plus a description and dependencies,
        // because searches also match descriptions.
        Files.writeString(dir.toPath().resolve("tiepm.json"), gson.toJson(meta));
        // The file goes under src, matching the srcDir that newProject writes; install tests later
        // read this exact content back.
        Files.writeString(dir.toPath().resolve("src/" + name + ".txt"), "content of " + name);
        return dir;
    }

    private PackageMetadata projectFile(File dir) throws IOException {
        return gson.fromJson(Files.readString(dir.toPath().resolve("tiepm.json")), PackageMetadata.class);
    }

    private List<String> publish(PackageManager pm, String platform, String name, PackageInfo... deps) throws IOException {
        Events events = new Events();
        // publishPackage reports its outcome only through events, so the recorded list is
        // returned.
        pm.publishPackage(project(pm, platform, name, deps).getPath(), events);
        return events;
    }

    @Test
    public void repositoriesAreAddedListedAndRemoved() throws Exception {
        PackageManager pm = manager("http://a/");
        assertEquals(PMErrorCode.OK, pm.addRepository("http://b", null));
        // An empty URL, a URL already registered and an alias already in use are each rejected.
        assertEquals(PMErrorCode.REQUEST_INVALID, pm.addRepository("", "empty"));
        assertEquals(PMErrorCode.REQUEST_INVALID, pm.addRepository("http://a/", "other"));
        assertEquals(PMErrorCode.REQUEST_INVALID, pm.addRepository("http://c", "r0"));
        // The second alias was given as null, yet the concatenation is "r0" and not "r0null", so a
        // null alias is stored as an empty string.
        assertEquals("r0", pm.getRepositories()[0].alias + pm.getRepositories()[1].alias);
        assertEquals(PMErrorCode.OK, pm.removeRepository("http://a/"));
        assertEquals(PMErrorCode.REQUEST_INVALID, pm.removeRepository("http://a/"));
        assertEquals("http://b", pm.getRepositories()[0].url);
    }

    @Test
    public void clientConfigHoldsBothPrefixes() {
        PMClientConfig config = new PackageManager(tmp.getRoot() + "/i", tmp.getRoot() + "/c").getClientConfig();
        assertEquals(tmp.getRoot() + "/i " + tmp.getRoot() + "/c", config.installPrefix + " " + config.cachePrefix);
    }

    @Test
    public void newProjectWritesProjectFileOnce() throws Exception {
        PackageManager pm = manager();
        File dir = project(pm, "jvm", "demo");
        PackageMetadata meta = projectFile(dir);
        assertEquals("jvm/demo/0.1.0/src", meta.platform + "/" + meta.name + "/" + meta.version + "/" + meta.srcDir);
        // A second newProject over a directory that already has tiepm.json fails.
        assertEquals(PMErrorCode.PROJECT_CONFIG_ERR, pm.newProject(dir.getPath(), "jvm", "other"));
    }

    @Test
    public void initProjectNeedsAnExistingDirectory() throws Exception {
        PackageManager pm = manager();
        File dir = tmp.newFolder("existing");
        assertEquals(PMErrorCode.OK, pm.initProject(dir.getPath()));
        PackageMetadata meta = projectFile(dir);
        // initProject names the project after its folder and uses "." as the source directory.
        assertEquals("existing/.", meta.name + "/" + meta.srcDir);
        assertEquals(PMErrorCode.PROJECT_CONFIG_ERR, pm.initProject(dir.getPath()));
        assertEquals(PMErrorCode.PROJECT_CONFIG_ERR, pm.initProject(tmp.getRoot() + "/missing"));
    }

    @Test(expected = IllegalStateException.class)
    public void closedManagerRefusesUse() throws Exception {
        PackageManager pm = manager();
        pm.close();
        pm.getRepositories();
    }

    @Test
    public void publishStoresArchiveAndMetadata() throws Exception {
        File data = tmp.newFolder();
        String url = server(data);
        List<String> seen = publish(manager(url), "jvm", "demo");
        // The first event is a start carrying the stub URL, and every later event is progress, so
        // no error occurred.
        assertEquals("start " + url, seen.get(0));
        assertEquals(Set.of("progress"), new HashSet<>(seen.subList(1, seen.size())));
        // The stub stores the archive as platform/name/version.tgz beside a JSON record holding
        // the description and a 64-character sha256.
        assertTrue(new File(data, "jvm/demo/0.1.0.tgz").isFile());
        assertTrue(Files.readString(data.toPath().resolve("jvm/demo/0.1.0.json")).matches(".*about demo.*\"sha256\": \"\\w{64}\".*"));
    }

    @Test
    public void publishErrorsReachTheReceiver() throws Exception {
        PackageManager pm = manager(server(tmp.newFolder()));
        publish(pm, "jvm", "demo");
        // Publishing the same platform, name and version again reports a conflict.
        assertTrue(publish(pm, "jvm", "demo").contains("error PACKAGE_CONFLICT"));
        PackageMetadata meta = new PackageMetadata();
        meta.name = "other";
        meta.sha256 = "0".repeat(64);
        Events events = new Events();
        // Reuses the archive cached by the first publish, which is named platform-name-version.tgz
        // under the cache prefix, with metadata whose checksum does not match it.
        pm.upload(meta, pm.getClientConfig().cachePrefix + "/jvm-demo-0.1.0.tgz", events);
        assertTrue(events.contains("error SHA256_INVALID"));
        // A manager with no repositories emits a single REQUEST_INVALID error and no start event.
        assertEquals(List.of("error REQUEST_INVALID"), publish(manager(), "jvm", "demo"));
    }

    @Test
    public void credentialsAreAskedForSavedAndRenewed() throws Exception {
        // With --user, the stub requires these credentials for publishing.
        PackageManager pm = manager(server(tmp.newFolder(), "--user", "ann:secret"));
        Provider provider = new Provider();
        pm.setCredentialProvider(provider);
        assertFalse(publish(pm, "jvm", "first").toString().contains("error"));
        // With no stored token, the manager asks for credentials once and saves the issued token.
        assertEquals(List.of("ask", "save"), provider);
        provider.token = "stale";
        assertFalse(publish(pm, "jvm", "second").toString().contains("error"));
        // A rejected stale token is deleted, then the manager asks again and saves the new token.
        assertEquals(List.of("ask", "save", "delete", "ask", "save"), provider);
        // The preview's author is the user name that the provider supplied.
        assertEquals("ann", pm.searchPackages("second", "jvm").previews[0].author);
        provider.token = null;
        provider.password = "wrong";
        // With no token and a wrong password, the publish fails with AUTH_FAILED.
        assertTrue(publish(pm, "jvm", "third").contains("error AUTH_FAILED"));
    }

    /**
     * Set by twoRepositories; data is the first stub's storage folder, which tests edit directly.
     */
    private Path data;
    private String first;

    /** r0: jvm/lib 与依赖它的 jvm/app；r1: android/json。返回缓存为空的管理器 */
    private PackageManager twoRepositories() throws IOException {
        data = tmp.newFolder().toPath();
        first = server(data.toFile());
        String second = server(tmp.newFolder());
        PackageManager publisher = manager(first);
        publish(publisher, "jvm", "lib");
        publish(publisher, "jvm", "app", info("jvm", "lib"));
        publish(manager(second), "android", "json");
        Path lib = data.resolve("jvm/lib/0.1.0.json");
        // Replaces lib's stored description so that lib matches "json" only by text, while
        // android/json matches by name.
        Files.writeString(lib, Files.readString(lib).replace("about lib", "json helpers"));
        // A fresh manager, so its cache is empty; the first URL becomes r0 and the second r1.
        return manager(first, second);
    }

    /** 各预览的包名与分数，按顺序 */
    private static String names(PackagePreview[] previews) {
        return String.join(", ", Arrays.stream(previews).map(p -> p.name + " " + p.score).toArray(String[]::new));
    }

    @Test
    public void searchesMergeRepositoriesOrAskOne() throws Exception {
        PackageManager pm = twoRepositories();
        // Upper-case JSON still matches, and a null platform searches all repositories; the name
        // match json scores 1.0 and ranks before lib, which matches only by description and scores
        // 0.25.
        PackagePreview[] previews = pm.searchPackages("JSON", null).previews;
        assertEquals("json 1.0, lib 0.25", names(previews));
        assertEquals(10, previews[1].date.length());
        // The jvm filter drops android/json, leaving only lib.
        assertEquals("lib 0.25", names(pm.searchPackages("json", "jvm").previews));
        assertEquals("lib 0.25", names(pm.searchRepoPackages("r0", "json", null).previews));
        // An unknown alias gives null rather than an empty result.
        assertNull(pm.searchRepoPackages("nowhere", "json", null));
    }

    @Test
    public void findPackageNamesItsRepository() throws Exception {
        PackageManager pm = twoRepositories();
        FindPackageResult found = pm.findPackage(info("android", "json"));
        assertEquals("r1", found.repoInfo.alias);
        assertEquals("about json", found.metadata.description);
        PackageInfo later = info("android", "json");
        later.version = "9.9.9";
        // The same package with an unpublished version is not found.
        assertNull(pm.findPackage(later));
    }

    @Test
    public void dependencyTreesOfPackagesAndProjects() throws Exception {
        PackageManager pm = twoRepositories();
        // tool depends on app, which in turn depends on lib, and also on ghost, which was never
        // published.
        publish(manager(first), "jvm", "tool", info("jvm", "app"), info("jvm", "ghost"));
        DependencyNode root = pm.getPackageDependencyTree(info("jvm", "tool"));
        assertEquals("lib", root.children[0].children[0].metadata.name);
        assertEquals("ghost", root.children[1].info.name);
        // A missing dependency still appears as a node with its requested info but null metadata,
        // so the tree is still built.
        assertNull(root.children[1].metadata);
        File dir = project(pm, "jvm", "mine", info("jvm", "app"), info("android", "json"));
        // A project yields one root per declared dependency, in declaration order, resolved across
        // both repositories.
        DependencyNode[] nodes = pm.getProjectDependencyTree(dir.getPath());
        assertEquals(2, nodes.length);
        assertEquals("lib", nodes[0].children[0].metadata.name);
        assertEquals("json", nodes[1].metadata.name);
    }

    @Test
    public void installPackageUnpacksDependenciesFirst() throws Exception {
        PackageManager pm = twoRepositories();
        Events events = new Events();
        PackageLockInfo[] locks = pm.installPackage(info("jvm", "app"), events).packages;
        // lib comes before app because dependencies are installed first.
        assertEquals("lib app", locks[0].name + " " + locks[1].name);
        assertEquals(pm.findPackage(info("jvm", "lib")).metadata.sha256, locks[0].sha256);
        String install = pm.getClientConfig().installPrefix;
        // Each archive unpacks under installPrefix/platform/name/version with the src contents at
        // its root.
        assertEquals("content of lib", Files.readString(Path.of(install, "jvm/lib/0.1.0/lib.txt")));
        assertEquals("content of app", Files.readString(Path.of(install, "jvm/app/0.1.0/app.txt")));
        assertTrue(events.containsAll(List.of("install lib", "install app", "progress")));
    }

    @Test
    public void installAllPackagesWritesLockFile() throws Exception {
        PackageManager pm = twoRepositories();
        File dir = project(pm, "jvm", "mine", info("jvm", "app"));
        // A null event receiver is accepted.
        ProjectLockModel lock = pm.installAllPackages(dir.getPath(), null);
        assertEquals(1, lock.lockVersion);
        assertEquals(2, lock.packages.length);
        // The tiepm.lock written into the project, read back, equals the returned model.
        assertEquals(gson.toJson(lock), gson.toJson(gson.fromJson(Files.readString(dir.toPath().resolve("tiepm.lock")), ProjectLockModel.class)));
    }

    @Test
    public void installReportsMissingPackagesAndChangedArchives() throws Exception {
        PackageManager pm = twoRepositories();
        Events events = new Events();
        assertNull(pm.installPackage(info("jvm", "nope"), events));
        // A missing package yields only the error event, with no install start.
        assertEquals(List.of("error PACKAGE_NOTFOUND nope"), events);
        // Overwrites lib's archive with app's, so the downloaded bytes no longer match lib's
        // published sha256; events accumulate, so only the last one is checked.
        Files.copy(data.resolve("jvm/app/0.1.0.tgz"), data.resolve("jvm/lib/0.1.0.tgz"), StandardCopyOption.REPLACE_EXISTING);
        assertNull(pm.installPackage(info("jvm", "lib"), events));
        assertEquals("error SHA256_INVALID lib", events.get(events.size() - 1));
    }
}
