package cn.ixvonor.packages;

import androidx.annotation.NonNull;

/** 包发布进度事件接口。由 native 端在发布过程中回调。 */
public interface IPublishPackageEvent {

    /** 发布流程启动时回调。 */
    void onStartPublish(@NonNull RepoInfo toPublishRepo);

    /**
     * 当前的上传进度。
     * @param current 已处理量
     * @param total   总量
     */
    void onCurrentPublishProgress(long current, long total);

    /**
     * Raw int code; PMErrorCode.fromCode maps it, turning unlisted values into UNKNOWN.
     */
    void onPublishError(int errorCode, @NonNull String errorMessage, @NonNull RepoInfo toPublishRepo);
}
