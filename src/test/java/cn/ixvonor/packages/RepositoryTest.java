package cn.ixvonor.packages;

import static org.junit.Assert.*;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 经由 stubs/repo_server.py 的作业：发布、凭据、搜索、查找、依赖树、安装。 */
public class RepositoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<AutoCloseable> opened = new ArrayList<>();
    private final Gson gson = new Gson();

    /** 以 --port 0 启动的仓库服务替身 */
    private class Server implements AutoCloseable {
        final File data = tmp.newFolder();
        final Process process;
        final String url;

        Server(String... extra) throws IOException {
            List<String> cmd = new ArrayList<>(List.of("python3", "stubs/repo_server.py", "--port", "0", "--data", data.getPath()));
            cmd.addAll(Arrays.asList(extra));
            process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            opened.add(this);
            url = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine().substring(13);
        }

        public void close() {
            process.destroy();
        }
    }

    /** 记录发布与安装事件 */
    static class Events implements IPublishPackageEvent, IInstallPackageEvent {
        final List<String> seen = new ArrayList<>();

        public void onStartPublish(RepoInfo repo) { seen.add("start " + repo.url); }
        public void onCurrentPublishProgress(long current, long total) { seen.add("progress"); }
        public void onPublishError(int code, String message, RepoInfo repo) { seen.add("error " + PMErrorCode.fromCode(code)); }
        public void onStartInstall(PackageInfo info) { seen.add("install " + info.name); }
        public void onCurrentInstallProgress(long current, long total) { seen.add("progress"); }
        public void onInstallError(int code, String message, PackageInfo info) {
            seen.add("error " + PMErrorCode.fromCode(code) + " " + info.name);
        }

        boolean failed() { return seen.stream().anyMatch(s -> s.startsWith("error")); }
    }

    /** 记录调用并以给定用户名 / 密码作答的凭据提供者 */
    static class Provider implements ICredentialProvider {
        final List<String> calls = new ArrayList<>();
        String password = "secret";
        String token;

        public void provideCredential(RepoInfo repo, CredentialReceiver receiver) {
            calls.add("ask");
            receiver.input("ann", password);
        }
        public void saveToken(RepoInfo repo, String token) { calls.add("save"); this.token = token; }
        public String obtainToken(RepoInfo repo) { return token; }
        public void deleteToken(RepoInfo repo) { calls.add("delete"); token = null; }
    }

    @After
    public void closeAll() throws Exception {
        for (AutoCloseable c : opened) c.close();
    }

    private PackageManager manager(Server... servers) throws IOException {
        PackageManager pm = new PackageManager(tmp.newFolder().getPath(), tmp.newFolder().getPath());
        opened.add(pm);
        for (int i = 0; i < servers.length; i++) assertEquals(PMErrorCode.OK, pm.addRepository(servers[i].url, "r" + i));
        return pm;
    }

    private static PackageInfo info(String platform, String name, String version) {
        PackageInfo info = new PackageInfo();
        info.platform = platform;
        info.name = name;
        info.version = version;
        return info;
    }

    /** newProject 建工程，写入描述、依赖和一个源文件 */
    private File project(PackageManager pm, String platform, String name, PackageInfo... deps) throws IOException {
        File dir = new File(tmp.newFolder(), name);
        assertEquals(PMErrorCode.OK, pm.newProject(dir.getPath(), platform, name));
        Path file = dir.toPath().resolve("tiepm.json");
        PackageMetadata meta = gson.fromJson(Files.readString(file), PackageMetadata.class);
        meta.description = "about " + name;
        meta.dependencies = deps;
        Files.writeString(file, gson.toJson(meta));
        Files.writeString(dir.toPath().resolve("src/" + name + ".txt"), "content of " + name);
        return dir;
    }

    private Events publish(PackageManager pm, File dir) {
        Events events = new Events();
        pm.publishPackage(dir.getPath(), events);
        return events;
    }

    private void publishOk(PackageManager pm, String platform, String name, PackageInfo... deps) throws IOException {
        Events events = publish(pm, project(pm, platform, name, deps));
        assertFalse(events.seen.toString(), events.failed());
    }

    // ---- 发布与上传 ----

    @Test
    public void publishStoresArchiveAndMetadata() throws Exception {
        Server server = new Server();
        PackageManager pm = manager(server);
        Events events = publish(pm, project(pm, "jvm", "demo"));
        assertEquals("start " + server.url, events.seen.get(0));
        assertTrue(events.seen.contains("progress"));
        assertFalse(events.failed());
        assertTrue(new File(server.data, "jvm/demo/0.1.0.tgz").isFile());
        PackageMetadata stored = gson.fromJson(Files.readString(server.data.toPath().resolve("jvm/demo/0.1.0.json")),
                PackageMetadata.class);
        assertEquals("about demo", stored.description);
        assertEquals(64, stored.sha256.length());
    }

    @Test
    public void uploadChecksSha256AndPublishRefusesTheSameVersion() throws Exception {
        PackageManager pm = manager(new Server());
        File dir = project(pm, "jvm", "demo");
        assertFalse(publish(pm, dir).failed());
        assertTrue(publish(pm, dir).seen.contains("error PACKAGE_CONFLICT"));
        PackageMetadata meta = new PackageMetadata();
        meta.name = "other";
        meta.sha256 = "0".repeat(64);
        Events events = new Events();
        pm.upload(meta, pm.getClientConfig().cachePrefix + "/jvm-demo-0.1.0.tgz", events);
        assertTrue(events.seen.contains("error SHA256_INVALID"));
    }

    @Test
    public void publishWithoutRepositoryIsRequestInvalid() throws Exception {
        PackageManager pm = manager();
        assertEquals(List.of("error REQUEST_INVALID"), publish(pm, project(pm, "jvm", "demo")).seen);
    }

    @Test
    public void credentialsAreAskedForSavedAndRenewed() throws Exception {
        PackageManager pm = manager(new Server("--user", "ann:secret"));
        Provider provider = new Provider();
        pm.setCredentialProvider(provider);
        publishOk(pm, "jvm", "first");
        assertEquals(List.of("ask", "save"), provider.calls);
        provider.token = "stale";
        publishOk(pm, "jvm", "second");
        assertEquals(List.of("ask", "save", "delete", "ask", "save"), provider.calls);
        assertEquals("ann", pm.searchPackages("second", "jvm").previews[0].author);
        provider.token = null;
        provider.password = "wrong";
        assertTrue(publish(pm, project(pm, "jvm", "third")).seen.contains("error AUTH_FAILED"));
    }

    // ---- 搜索、查找与依赖树：r0 有 jvm/lib 与依赖它的 jvm/app，r1 有 android/json ----

    private Server first;

    /** 发布后返回一个同时添加两个仓库、缓存为空的管理器 */
    private PackageManager twoRepositories() throws IOException {
        first = new Server();
        Server second = new Server();
        PackageManager publisher = manager(first);
        publishOk(publisher, "jvm", "lib");
        publishOk(publisher, "jvm", "app", info("jvm", "lib", "0.1.0"));
        publishOk(manager(second), "android", "json");
        Path lib = first.data.toPath().resolve("jvm/lib/0.1.0.json");
        Files.writeString(lib, Files.readString(lib).replace("about lib", "json helpers"));
        return manager(first, second);
    }

    @Test
    public void searchPackagesMergesRepositoriesByScore() throws Exception {
        PackageManager pm = twoRepositories();
        PackageSearchResult result = pm.searchPackages("JSON", null);
        assertEquals(2, result.previews.length);
        assertEquals("json", result.previews[0].name);
        assertEquals(1.0, result.previews[0].score, 0);
        assertEquals("lib", result.previews[1].name);
        assertEquals(0.25, result.previews[1].score, 0);
        assertEquals(10, result.previews[1].date.length());
        assertEquals(1, result.totalPage);
        assertEquals("lib", pm.searchPackages("json", "jvm").previews[0].name);
        assertEquals(1, pm.searchPackages("json", "jvm").previews.length);
    }

    @Test
    public void searchRepoPackagesAsksTheNamedRepositoryOnly() throws Exception {
        PackageManager pm = twoRepositories();
        PackagePreview[] previews = pm.searchRepoPackages("r0", "json", null).previews;
        assertEquals(1, previews.length);
        assertEquals("lib", previews[0].name);
        assertNull(pm.searchRepoPackages("nowhere", "json", null));
    }

    @Test
    public void findPackageNamesItsRepository() throws Exception {
        PackageManager pm = twoRepositories();
        FindPackageResult found = pm.findPackage(info("android", "json", "0.1.0"));
        assertEquals("r1", found.repoInfo.alias);
        assertEquals("about json", found.metadata.description);
        assertNull(pm.findPackage(info("android", "json", "9.9.9")));
    }

    @Test
    public void packageDependencyTreeHasUnknownDependenciesWithoutMetadata() throws Exception {
        PackageManager pm = twoRepositories();
        publishOk(manager(first), "jvm", "tool", info("jvm", "app", "0.1.0"), info("jvm", "ghost", "1.0.0"));
        DependencyNode root = pm.getPackageDependencyTree(info("jvm", "tool", "0.1.0"));
        assertEquals("app", root.children[0].metadata.name);
        assertEquals("lib", root.children[0].children[0].info.name);
        assertEquals("ghost", root.children[1].info.name);
        assertNull(root.children[1].metadata);
    }

    @Test
    public void projectDependencyTreeFollowsProjectFile() throws Exception {
        PackageManager pm = twoRepositories();
        File dir = project(pm, "jvm", "mine", info("jvm", "app", "0.1.0"), info("android", "json", "0.1.0"));
        DependencyNode[] nodes = pm.getProjectDependencyTree(dir.getPath());
        assertEquals(2, nodes.length);
        assertEquals("lib", nodes[0].children[0].metadata.name);
        assertEquals("json", nodes[1].metadata.name);
    }

    // ---- 安装 ----

    @Test
    public void installPackageUnpacksDependenciesFirst() throws Exception {
        PackageManager pm = twoRepositories();
        Events events = new Events();
        ProjectLockModel lock = pm.installPackage(info("jvm", "app", "0.1.0"), events);
        assertEquals(List.of("lib", "app"), Arrays.asList(lock.packages[0].name, lock.packages[1].name));
        assertEquals(pm.findPackage(info("jvm", "lib", "0.1.0")).metadata.sha256, lock.packages[0].sha256);
        String install = pm.getClientConfig().installPrefix;
        assertEquals("content of lib", Files.readString(Path.of(install, "jvm/lib/0.1.0/lib.txt")));
        assertEquals("content of app", Files.readString(Path.of(install, "jvm/app/0.1.0/app.txt")));
        assertTrue(events.seen.containsAll(List.of("install lib", "install app", "progress")));
    }

    @Test
    public void installAllPackagesWritesLockFile() throws Exception {
        PackageManager pm = twoRepositories();
        File dir = project(pm, "jvm", "mine", info("jvm", "app", "0.1.0"));
        ProjectLockModel lock = pm.installAllPackages(dir.getPath(), null);
        assertEquals(1, lock.lockVersion);
        assertEquals(2, lock.packages.length);
        assertEquals(gson.toJson(lock), gson.toJson(gson.fromJson(
                Files.readString(dir.toPath().resolve("tiepm.lock")), ProjectLockModel.class)));
    }

    @Test
    public void installReportsMissingPackagesAndChangedArchives() throws Exception {
        PackageManager pm = twoRepositories();
        Events events = new Events();
        assertNull(pm.installPackage(info("jvm", "nope", "1.0.0"), events));
        assertEquals(List.of("error PACKAGE_NOTFOUND nope"), events.seen);
        Path data = first.data.toPath();
        Files.copy(data.resolve("jvm/app/0.1.0.tgz"), data.resolve("jvm/lib/0.1.0.tgz"), StandardCopyOption.REPLACE_EXISTING);
        events.seen.clear();
        assertNull(pm.installPackage(info("jvm", "lib", "0.1.0"), events));
        assertEquals("error SHA256_INVALID lib", events.seen.get(events.seen.size() - 1));
    }
}
