/* Stand-in for OPPO Push's ICallBackResultService, which no registry serves. */
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int responseCode, String registerId);
}
