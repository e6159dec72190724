package cn.ixvonor.packages;

import com.google.gson.annotations.SerializedName;

/** 锁文件中的包条目（平台/名称/版本/校验值）。 */
public class PackageLockInfo {

    /** 目标平台 */
    @SerializedName("platform")
    public String platform = "";

    /** 包名 */
    @SerializedName("name")
    public String name = "";

    /** 版本号 */
    @SerializedName("version")
    public String version = "";

    /** SHA-256 校验值 */
    @SerializedName("sha256")
    public String sha256 = "";
}
