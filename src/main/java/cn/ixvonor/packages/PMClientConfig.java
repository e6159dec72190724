package cn.ixvonor.packages;

import com.google.gson.annotations.SerializedName;

/** 客户端配置：包含安装路径与缓存路径两个前缀。 */
public class PMClientConfig {
    /** 包安装目录前缀 */
    @SerializedName("installPrefix")
    public String installPrefix = "";

    /** 包缓存目录前缀 */
    @SerializedName("cachePrefix")
    public String cachePrefix = "";
}
