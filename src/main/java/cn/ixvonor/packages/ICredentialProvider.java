package cn.ixvonor.packages;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 凭据提供者接口，由 native 端在需要凭据时回调。
 */
public interface ICredentialProvider {

    /**
     * 要求提供用户名 / 密码。
     *
     * <p>实现者通过 {@link CredentialReceiver#input(String, String)} 将凭据返回给 native 端。
     *
     * @param repo     仓库信息（{@code url}、{@code alias}）
     * @param receiver 凭据接收端，调用其 {@code input()} 提交凭据
     */
    void provideCredential(@NonNull RepoInfo repo, @NonNull CredentialReceiver receiver);

    /**
     * 保存 token。
     *
     * @param repo  仓库信息（{@code url}、{@code alias}）
     * @param token 要保存的 token
     */
    void saveToken(@NonNull RepoInfo repo, @NonNull String token);

    /**
     * 获取已保存的 token。
     *
     * @param repo 仓库信息（{@code url}、{@code alias}）
     * @return 已保存的 token；若无则返回 null
     */
    @Nullable
    String obtainToken(@NonNull RepoInfo repo);

    /**
     * 删除指定仓库的 token。
     *
     * @param repo 仓库信息（{@code url}、{@code alias}）
     */
    void deleteToken(@NonNull RepoInfo repo);
}
