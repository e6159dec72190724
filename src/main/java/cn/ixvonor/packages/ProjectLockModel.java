package cn.ixvonor.packages;

import com.google.gson.annotations.SerializedName;

/** 工程锁定模型。 */
public class ProjectLockModel {

    /** 锁文件版本 */
    @SerializedName("lockVersion")
    public int lockVersion;

    /** 锁定的包列表 */
    @SerializedName("packages")
    public PackageLockInfo[] packages = new PackageLockInfo[0];
}
