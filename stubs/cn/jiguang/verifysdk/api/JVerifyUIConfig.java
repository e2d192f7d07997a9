/*
 * Stand-in for Jiguang JVerification's JVerifyUIConfig, which no registry serves: only the
 * custom views of the login page. A click on one calls its JVerifyUIClickCallback, then closes
 * the page when it was added with finish set. The setters that only style the page are left out.
 */
package cn.jiguang.verifysdk.api;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class JVerifyUIConfig {
    private final List<View> customViews;

    private JVerifyUIConfig(List<View> customViews) {
        this.customViews = Collections.unmodifiableList(customViews);
    }

    List<View> getCustomViews() {
        return customViews;
    }

    public static final class Builder {
        private final List<View> customViews = new ArrayList<>();

        public Builder addCustomView(View view, boolean finish, JVerifyUIClickCallback callback) {
            if (callback != null || finish) {
                view.setOnClickListener(v -> {
                    if (callback != null) callback.onClicked(v.getContext(), v);
                    if (finish) JVerificationInterface.dismissLoginAuthActivity();
                });
            }
            customViews.add(view);
            return this;
        }

        public JVerifyUIConfig build() {
            return new JVerifyUIConfig(new ArrayList<>(customViews));
        }
    }
}
