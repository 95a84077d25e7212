// Stand-in for Pangle SDK 5.1 com.bytedance.sdk.openadsdk.api.init.PAGConfig: plain replacement so the SDK's code runs here; not the real SDK.
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {
    public static class Builder {
        /**
         * appId is ignored here; Pangle requires it.
         */
        public Builder appId(String appId) {
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig();
        }
    }
}
