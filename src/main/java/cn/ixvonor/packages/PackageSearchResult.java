package cn.ixvonor.packages;

import com.google.gson.annotations.SerializedName;

/** 包搜索结果。 */
public class PackageSearchResult {

    /** 本页搜索结果 */
    @SerializedName("previews")
    public PackagePreview[] previews = new PackagePreview[0];

    /** 当前页码 */
    @SerializedName("page")
    public int page;

    /** 总页数 */
    @SerializedName("totalPage")
    public int totalPage;
}
