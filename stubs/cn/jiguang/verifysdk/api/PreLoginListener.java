/* Stand-in for Jiguang JVerification's PreLoginListener, which no registry serves. */
package cn.jiguang.verifysdk.api;

public interface PreLoginListener {
    void onResult(int code, String content);
}
