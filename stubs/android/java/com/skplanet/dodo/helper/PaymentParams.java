/* Stand-in for OneStore's IAP library (not served): what a payment asks for. */
package com.skplanet.dodo.helper;

public class PaymentParams {
    public final String appId;
    public final String productId;
    public final String tid;
    public final String bpInfo;

    PaymentParams(Builder builder) {
        appId = builder.appId;
        productId = builder.productId;
        tid = builder.tid;
        bpInfo = builder.bpInfo;
    }

    public static class Builder {
        private final String appId;
        private final String productId;
        private String tid;
        private String bpInfo;

        public Builder(String appId, String productId) {
            this.appId = appId;
            this.productId = productId;
        }

        public Builder addTid(String tid) {
            this.tid = tid;
            return this;
        }

        public Builder addBpInfo(String bpInfo) {
            this.bpInfo = bpInfo;
            return this;
        }

        public PaymentParams build() {
            return new PaymentParams(this);
        }
    }
}
