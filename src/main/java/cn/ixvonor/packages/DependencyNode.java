package cn.ixvonor.packages;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/** 依赖树节点（递归结构）。 */
public class DependencyNode {

    /** 当前节点包信息 */
    @SerializedName("info")
    public PackageInfo info = new PackageInfo();

    /** 元数据（可能为 null） */
    @Nullable
    @SerializedName("metadata")
    public PackageMetadata metadata;

    /** 子依赖节点 */
    @SerializedName("children")
    public DependencyNode[] children = new DependencyNode[0];
}
