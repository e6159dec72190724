package cn.ixvonor.packages;

import androidx.annotation.NonNull;

/**
 * JNI 回调传递的凭据接收端。
 *
 * <p>使用方拿到实例后调用 {@link #input(String, String)} 提交用户名 / 密码。
 * 一个实例只能调用一次，重复调用将被忽略。
 */
public final class CredentialReceiver {

    /** Native 端的回调上下文指针，提交后置 0。 */
    private long nativePtr;

    /**
     * 由 native 构造，外部不应直接 new。
     * @param ptr  native 回调上下文指针
     */
    CredentialReceiver(long ptr) {
        this.nativePtr = ptr;
    }

    /**
     * 提交用户名 / 密码给 native 端。
     *
     * @param username 用户名
     * @param password 密码
     */
    public void input(@NonNull String username, @NonNull String password) {
        long ptr = nativePtr;
        // Zeroing the pointer before the native call makes input single-use: a second call, even a
        // re-entrant one, sees 0 and does nothing.
        nativePtr = 0L;
        if (ptr != 0L) {
            nativeInput(ptr, username, password);
        }
    }

    private static native void nativeInput(long ptr, String username, String password);
}
