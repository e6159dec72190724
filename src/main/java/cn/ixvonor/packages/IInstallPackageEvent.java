package cn.ixvonor.packages;

import androidx.annotation.NonNull;

/**
 * 包安装进度事件接口。由 native 端在安装过程中回调。
 */
public interface IInstallPackageEvent {

    /** 安装流程启动时回调。 */
    void onStartInstall(@NonNull PackageInfo installingPackage);

    /**
     * 当前包的安装进度。
     *
     * @param current 已处理量
     * @param total   总量
     */
    void onCurrentInstallProgress(long current, long total);

    /**
     * errorCode is a raw int; PMErrorCode.fromCode maps it, turning any unlisted value into
     * UNKNOWN.
     */
    void onInstallError(int errorCode, @NonNull String errorMessage, @NonNull PackageInfo installingPackage);
}
