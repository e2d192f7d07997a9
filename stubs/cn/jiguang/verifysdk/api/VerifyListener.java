/* Stand-in for Jiguang JVerification's VerifyListener, which no registry serves. */
package cn.jiguang.verifysdk.api;

public interface VerifyListener {
    void onResult(int code, String content, String operator);
}
