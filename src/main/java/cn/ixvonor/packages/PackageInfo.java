package cn.ixvonor.packages;

import com.google.gson.annotations.SerializedName;

/** 仓库包的核心标识（平台/名称/版本）。 */
public class PackageInfo {

    /** 目标平台 */
    @SerializedName("platform")
    public String platform = "";

    /** 包名 */
    @SerializedName("name")
    public String name = "";

    /** 版本号 */
    @SerializedName("version")
    public String version = "";
}
