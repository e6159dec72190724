/*
 * Runs one session against a repository: it registers the repository, creates a jvm project named
 * hello under the working directory, adds a source file, publishes it, searches for it, then
 * installs version 0.1.0 and prints the lock entries. One class is the receiver for both publish
 * and install events, and both error callbacks go through error, which sets the shared static
 * failed flag that is read after publishing. The repository URL is the first argument and the
 * working directory the second.
 */
import cn.ixvonor.packages.*;

import java.nio.file.Files;
import java.nio.file.Path;

/** 示例：添加仓库，新建工程并发布，搜索，再安装。用法：java Example.java 仓库URL 工作目录 */
public class Example implements IPublishPackageEvent, IInstallPackageEvent {
    /**
     * Static because main passes a new Example to each call, so an instance field set by a
     * callback would not be visible to main.
     */
    static boolean failed;

    public void onStartPublish(RepoInfo repo) { System.out.println("publishing to " + repo.url); }
    public void onCurrentPublishProgress(long current, long total) { }
    public void onPublishError(int code, String message, RepoInfo repo) { error(code, message); }
    public void onStartInstall(PackageInfo info) { System.out.println("installing " + info.name); }
    public void onCurrentInstallProgress(long current, long total) { }
    public void onInstallError(int code, String message, PackageInfo info) { error(code, message); }

    static void error(int code, String message) {
        failed = true;
        System.out.println("error " + PMErrorCode.fromCode(code) + ": " + message);
    }

    public static void main(String[] args) throws Exception {
        String work = args[1], dir = work + "/hello";
        try (PackageManager pm = new PackageManager(work + "/install", work + "/cache")) {
            System.out.println("addRepository: " + pm.addRepository(args[0], "demo"));
            System.out.println("newProject: " + pm.newProject(dir, "jvm", "hello"));
            // Must run after newProject, which lays out the project and its src directory, or the
            // write fails.
            Files.writeString(Path.of(dir, "src/hello.txt"), "hello, tiepm");
            pm.publishPackage(dir, new Example());
            System.out.println(failed ? "publish failed" : "published jvm/hello 0.1.0");
            for (PackagePreview p : pm.searchPackages("hello", "jvm").previews) {
                System.out.println("found " + p.platform + "/" + p.name + " " + p.version + " " + p.date + " score " + p.score);
            }
            PackageInfo info = new PackageInfo();
            info.platform = "jvm";
            info.name = "hello";
            info.version = "0.1.0";
            ProjectLockModel lock = pm.installPackage(info, new Example());
            // installPackage returns null when installation fails, so an empty array stands in and
            // the loop prints nothing.
            for (PackageLockInfo l : lock == null ? new PackageLockInfo[0] : lock.packages) {
                System.out.println("installed " + l.platform + "/" + l.name + " " + l.version + " sha256 " + l.sha256);
            }
        }
    }
}
