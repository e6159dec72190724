/*
 * Holds one search hit as a flat set of fields that Gson fills from the previews array of a search
 * reply.
 */
package cn.ixvonor.packages;

import com.google.gson.annotations.SerializedName;

/** 搜索预览 — 搜索结果中的精简包信息。 */
public class PackagePreview {

    /**
     * Gson runs the implicit no-arg constructor, so a field absent from the JSON keeps its
     * empty-string default.
     */
    @SerializedName("platform")
    public String platform = "";

    @SerializedName("name")
    public String name = "";

    @SerializedName("version")
    public String version = "";

    @SerializedName("description")
    public String description = "";

    @SerializedName("date")
    public String date = "";

    @SerializedName("author")
    public String author = "";

    /**
     * If the reply has no score, the field stays 0.0.
     */
    @SerializedName("score")
    public double score;
}
