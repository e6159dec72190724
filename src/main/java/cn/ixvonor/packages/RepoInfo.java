package cn.ixvonor.packages;

import com.google.gson.annotations.SerializedName;

/** 仓库信息。 */
public class RepoInfo {

    /** 仓库 URL */
    @SerializedName("url")
    public String url = "";

    /** 仓库别名 */
    @SerializedName("alias")
    public String alias = "";
}
