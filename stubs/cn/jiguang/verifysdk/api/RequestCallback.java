/* Stand-in for Jiguang JVerification's RequestCallback, which no registry serves. */
package cn.jiguang.verifysdk.api;

public interface RequestCallback<T> {
    void onResult(int code, T content);
}
