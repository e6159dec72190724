package cn.ixvonor.packages;

/**
 * 包管理器错误码。
 */
public enum PMErrorCode {

    /** 操作成功 */
    OK(0),

    /** 句柄无效 */
    HANDLE_INVALID(-1),

    /** 未知错误 */
    UNKNOWN(1),

    // ---- 网络相关 ----
    /** 网络请求异常 */
    NET_ERR(2),
    /** 认证失败 */
    AUTH_FAILED(3),
    /** 请求无效 */
    REQUEST_INVALID(4),

    // ---- 包相关 ----
    /** 包不存在 */
    PACKAGE_NOTFOUND(5),
    /** 包冲突 */
    PACKAGE_CONFLICT(6),

    // ---- 文件 / 工程 ----
    /** 文件过大 */
    FILE_TOO_LARGE(7),
    /** 工程配置错误 */
    PROJECT_CONFIG_ERR(8),
    /** 归档错误 */
    ARCHIVE_ERR(9),
    /** SHA-256 无效 */
    SHA256_INVALID(10),
    /** JSON 解析失败 */
    JSON_PARSE_ERR(11);

    /** 整数错误码值 */
    public final int code;

    PMErrorCode(int code) {
        this.code = code;
    }

    /**
     * 按整数错误码查找对应的枚举值，未找到返回 {@link #UNKNOWN}。
     *
     * @param code 整数错误码
     * @return 对应的枚举值
     */
    public static PMErrorCode fromCode(int code) {
        // Linear scan of the 13 constants. Any unlisted code, such as 42 or -2, returns UNKNOWN,
        // so callers cannot tell it apart from a real code 1.
        for (PMErrorCode pc : values()) {
            if (pc.code == code) {
                return pc;
            }
        }
        return UNKNOWN;
    }
}
