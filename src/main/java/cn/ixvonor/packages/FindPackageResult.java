package cn.ixvonor.packages;

import com.google.gson.annotations.SerializedName;

/**
 * 按包信息查找包的结果：
 * repoInfo 为仓库 {url, alias}，metadata 为完整包元数据。
 */
public class FindPackageResult {
    /** 仓库信息 */
    @SerializedName("repoInfo")
    public RepoInfo repoInfo = new RepoInfo();

    /** 完整包元数据 */
    @SerializedName("metadata")
    public PackageMetadata metadata = new PackageMetadata();
}
