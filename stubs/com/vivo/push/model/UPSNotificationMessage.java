/* Stand-in for vivo Push's UPSNotificationMessage, which no registry serves: a notification's parameters. */
package com.vivo.push.model;

import java.io.Serializable;
import java.util.Map;

public class UPSNotificationMessage implements Serializable {
    private Map<String, String> params;

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
