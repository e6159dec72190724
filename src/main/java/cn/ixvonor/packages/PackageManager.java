/*
 * Wraps one native manager handle and exposes repository, project, install, publish, search and
 * dependency operations over it. Every public operation first checks that the handle is still
 * live, then calls a static native method with the handle as its first argument. Structured inputs
 * such as PackageInfo and PackageMetadata are sent to native code as Gson JSON strings. Native
 * results come back either as integer codes mapped through PMErrorCode or as JSON strings parsed
 * into the model classes, where an empty reply becomes null. The handle must be released by
 * calling close(), after which every operation throws.
 */
package cn.ixvonor.packages;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.io.Closeable;

/**
 * 包管理器 Java/Android 版 — 铁码包仓库引擎。
 *
 * <p>内部负责仓库管理、凭据交互、构建发布、搜索安装、依赖解析。
 * 多数操作通过 JNI 调用 native 实现。
 *
 * <pre>{@code
 * try (PackageManager pm = new PackageManager(installDir, cacheDir)) {
 *     PMErrorCode err = pm.addRepository("https://repo.example/", "my-repo");
 *     PackageSearchResult result = pm.searchPackages("androidx", "android");
 * }
 * }</pre>
 */
public class PackageManager implements Closeable {

    static {
        // Runs once at class initialization, before any native method can be called; if the
        // library cannot be found, the JVM throws UnsatisfiedLinkError and the class cannot be
        // used.
        System.loadLibrary("tiepm_shared");
    }

    /** 指向 native 管理器的句柄 */
    private long nativeHandle;

    /** JSON 解析器 */
    private static final Gson GSON = new Gson();

    /**
     * 创建包管理器实例。
     *
     * @param localInstallPath 包安装路径
     * @param localCachePath   包缓存路径
     * @throws IllegalStateException 创建失败
     */
    public PackageManager(@NonNull String localInstallPath, @NonNull String localCachePath) {
        // A zero handle is treated as failure, so the constructor throws instead of leaving an
        // object whose every later call would fail in checkHandle.
        this.nativeHandle = nativeCreateManager(localInstallPath, localCachePath);
        if (this.nativeHandle == 0L) {
            throw new IllegalStateException("创建包管理器失败");
        }
    }

    /**
     * 添加仓库。
     *
     * @param url   仓库 URL
     * @param alias 仓库别名（可空）
     * @return 错误码
     */
    @NonNull
    public PMErrorCode addRepository(@NonNull String url, @Nullable String alias) {
        // Every public operation calls checkHandle first, so after close() a caller gets
        // IllegalStateException instead of native code receiving a zero handle.
        checkHandle();
        int code = nativeAddRepo(nativeHandle, url, alias);
        // Codes without a matching enum constant collapse to UNKNOWN; for example, a native return
        // of 42 yields UNKNOWN, not an exception.
        return PMErrorCode.fromCode(code);
    }

    /**
     * 删除仓库。
     *
     * @param url 仓库 URL
     * @return 错误码
     */
    @NonNull
    public PMErrorCode removeRepository(@NonNull String url) {
        checkHandle();
        int code = nativeRemoveRepo(nativeHandle, url);
        return PMErrorCode.fromCode(code);
    }

    /** 获取仓库列表。 */
    @Nullable
    public RepoInfo[] getRepositories() {
        checkHandle();
        String json = nativeGetRepos(nativeHandle);
        // A null or empty native reply yields null rather than an empty array, so callers must
        // null-check the result.
        return parseJson(json, RepoInfo[].class);
    }

    /**
     * 设置凭据提供者。需要凭据时由 native 端回调。
     *
     * @param provider 凭据提供者
     */
    public void setCredentialProvider(@NonNull ICredentialProvider provider) {
        checkHandle();
        nativeSetCredentialProvider(nativeHandle, provider);
    }

    /**
     * 创建标准工程模板。
     *
     * @param projectDir 要在其中创建的目录
     * @param platform   目标平台（可空）
     * @param name       包名（可空）
     * @return 错误码
     */
    @NonNull
    public PMErrorCode newProject(@NonNull String projectDir, @Nullable String platform, @Nullable String name) {
        checkHandle();
        int code = nativeNewProject(nativeHandle, projectDir, platform, name);
        return PMErrorCode.fromCode(code);
    }

    /**
     * 对已存在的项目目录进行包管理器初始化。
     *
     * @param projectDir 要初始化的目录
     * @return 错误码
     */
    @NonNull
    public PMErrorCode initProject(@NonNull String projectDir) {
        checkHandle();
        int code = nativeInitProject(nativeHandle, projectDir);
        return PMErrorCode.fromCode(code);
    }

    /**
     * 读取工程依赖并安装全部包。
     *
     * @param projectDir 工程目录
     * @param receiver   安装进度事件接收者（可空）
     * @return 工程锁定模型
     */
    @Nullable
    public ProjectLockModel installAllPackages(@NonNull String projectDir,
                                                @Nullable IInstallPackageEvent receiver) {
        checkHandle();
        // The receiver is passed through unchanged, including when it is null.
        String json = nativeInstallAll(nativeHandle, projectDir, receiver);
        return parseJson(json, ProjectLockModel.class);
    }

    /**
     * 安装指定包。
     *
     * @param info     包信息（平台/名称/版本）
     * @param receiver 安装进度事件接收者（可空）
     * @return 工程锁定模型
     */
    @Nullable
    public ProjectLockModel installPackage(@NonNull PackageInfo info,
                                            @Nullable IInstallPackageEvent receiver) {
        checkHandle();
        // Fields default to empty strings, so Gson writes them as "" rather than omitting them; a
        // PackageInfo with only name "foo" set becomes {"platform":"","name":"foo","version":""}.
        String json = GSON.toJson(info);
        String resultJson = nativeInstallPackage(nativeHandle, json, receiver);
        return parseJson(resultJson, ProjectLockModel.class);
    }

    /** 直接将编译好的包上传到仓库。 */
    public void upload(@NonNull PackageMetadata metadata,
                       @NonNull String tgzPath,
                       @Nullable IPublishPackageEvent receiver) {
        checkHandle();
        String json = GSON.toJson(metadata);
        nativeUpload(nativeHandle, json, tgzPath, receiver);
    }

    /**
     * 构建并发布包。
     *
     * @param projectDir 工程目录
     * @param receiver   发布进度事件接收者（可空）
     */
    public void publishPackage(@NonNull String projectDir,
                               @Nullable IPublishPackageEvent receiver) {
        checkHandle();
        nativePublish(nativeHandle, projectDir, receiver);
    }

    /** 搜索包。 */
    @Nullable
    public PackageSearchResult searchPackages(@NonNull String keyword, @Nullable String platform) {
        checkHandle();
        // The native method takes platform before keyword, the reverse of this method's parameter
        // order, so the arguments are deliberately swapped here.
        String json = nativeSearch(nativeHandle, platform, keyword);
        return parseJson(json, PackageSearchResult.class);
    }

    /**
     * 在指定仓库中搜索包。
     *
     * @param repoAlias 仓库别名
     * @param keyword   关键字
     * @param platform  平台（可空）
     * @return 搜索结果
     */
    @Nullable
    public PackageSearchResult searchRepoPackages(@NonNull String repoAlias,
                                                   @NonNull String keyword,
                                                   @Nullable String platform) {
        checkHandle();
        // As in searchPackages, platform is passed before keyword to match the native parameter
        // order.
        String json = nativeSearchRepo(nativeHandle, repoAlias, platform, keyword);
        return parseJson(json, PackageSearchResult.class);
    }

    /** 根据包信息在已添加的仓库中查找包。 */
    @Nullable
    public FindPackageResult findPackage(@NonNull PackageInfo info) {
        checkHandle();
        String json = GSON.toJson(info);
        String resultJson = nativeFindPackage(nativeHandle, json);
        return parseJson(resultJson, FindPackageResult.class);
    }

    /**
     * 获取指定包的依赖树。
     *
     * @param info 包信息
     * @return 依赖树根节点
     */
    @Nullable
    public DependencyNode getPackageDependencyTree(@NonNull PackageInfo info) {
        checkHandle();
        String json = GSON.toJson(info);
        String resultJson = nativeGetPackageDepTree(nativeHandle, json);
        // Gson fills the children arrays recursively, so the entire tree comes back from a single
        // JSON string.
        return parseJson(resultJson, DependencyNode.class);
    }

    /** 获取项目依赖树。 */
    @Nullable
    public DependencyNode[] getProjectDependencyTree(@NonNull String projectDir) {
        checkHandle();
        String json = nativeGetProjectDepTree(nativeHandle, projectDir);
        // A project can have several top-level dependencies, so the reply is parsed as an array of
        // root nodes rather than a single node.
        return parseJson(json, DependencyNode[].class);
    }

    /** 获取客户端配置。 */
    @Nullable
    public PMClientConfig getClientConfig() {
        checkHandle();
        String json = nativeGetConfig(nativeHandle);
        return parseJson(json, PMClientConfig.class);
    }

    @Override
    public void close() {
        // Zeroing the handle after freeing it makes close() idempotent: a second call does
        // nothing, and later operations fail in checkHandle.
        if (nativeHandle != 0L) {
            // The int returned by the native free is discarded.
            nativeFreeManager(nativeHandle);
            nativeHandle = 0L;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the native manager if the caller never closed it; because close() checks the
        // handle first, an object that was already closed is not freed twice.
        close();
        super.finalize();
    }

    private void checkHandle() {
        // Zero marks a manager that has been released; the constructor never leaves a zero handle
        // on a successfully built object.
        if (nativeHandle == 0L) {
            throw new IllegalStateException("PackageManager 已被释放");
        }
    }

    @Nullable
    private static <T> T parseJson(@Nullable String json, @NonNull Class<T> clazz) {
        // Null and empty strings both mean no result; malformed JSON is not caught here, so Gson's
        // JsonSyntaxException reaches the caller.
        if (json == null || json.isEmpty()) return null;
        return GSON.fromJson(json, clazz);
    }

    @NonNull
    protected static RepoInfo parseRepoInfo(@Nullable String json) {
        // Unlike parseJson, an empty reply produces a RepoInfo with empty url and alias instead of
        // null.
        if (json == null || json.isEmpty()) return new RepoInfo();
        return GSON.fromJson(json, RepoInfo.class);
    }

    @NonNull
    protected static PackageInfo parsePackageInfo(@Nullable String json) {
        // An empty reply likewise produces a PackageInfo with empty platform, name and version
        // rather than null.
        if (json == null || json.isEmpty()) return new PackageInfo();
        return GSON.fromJson(json, PackageInfo.class);
    }

    /**
     * All native methods are static and receive the handle explicitly, so the native side sees the
     * manager only through this long value.
     */
    private static native long nativeCreateManager(String installPath, String cachePath);
    private static native int nativeFreeManager(long handle);
    private static native int nativeAddRepo(long handle, String url, String alias);
    private static native int nativeRemoveRepo(long handle, String url);
    private static native String nativeGetRepos(long handle);
    private static native void nativeSetCredentialProvider(long handle, ICredentialProvider provider);
    private static native int nativeNewProject(long handle, String projectDir, String platform, String name);
    private static native int nativeInitProject(long handle, String projectDir);
    private static native String nativeInstallAll(long handle, String projectDir, IInstallPackageEvent receiver);
    private static native String nativeInstallPackage(long handle, String packageInfoJson, IInstallPackageEvent receiver);
    private static native void nativePublish(long handle, String projectDir, IPublishPackageEvent receiver);
    private static native void nativeUpload(long handle, String metadataJson, String tgzPath, IPublishPackageEvent receiver);
    /**
     * Parameter order here is platform then keyword, which the Java wrappers reorder to match.
     */
    private static native String nativeSearch(long handle, String platform, String keyword);
    private static native String nativeSearchRepo(long handle, String repoAlias, String platform, String keyword);
    private static native String nativeFindPackage(long handle, String packageInfoJson);
    private static native String nativeGetPackageDepTree(long handle, String packageInfoJson);
    private static native String nativeGetProjectDepTree(long handle, String projectDir);
    private static native String nativeGetConfig(long handle);
}
