package cn.ixvonor.packages;

import com.google.gson.annotations.SerializedName;

/** 锁文件中的包条目：包信息（平台/名称/版本）加校验值。 */
public class PackageLockInfo extends PackageInfo {

    /** SHA-256 校验值 */
    @SerializedName("sha256")
    public String sha256 = "";
}
