package cn.ixvonor.packages;

import com.google.gson.annotations.SerializedName;

/** 包元数据。 */
public class PackageMetadata {

    /** 目标平台 */
    @SerializedName("platform")
    public String platform = "";

    /** 包名 */
    @SerializedName("name")
    public String name = "";

    /** 版本号 */
    @SerializedName("version")
    public String version = "";

    /** 描述 */
    @SerializedName("description")
    public String description = "";

    /** 源码目录 */
    @SerializedName("srcDir")
    public String srcDir = "";

    /** SHA-256 校验值 */
    @SerializedName("sha256")
    public String sha256 = "";

    /** 依赖包列表 */
    @SerializedName("dependencies")
    public PackageInfo[] dependencies = new PackageInfo[0];
}
