/* Stand-in for OneStore's IAP library (not served): a payment answer. */
package com.skplanet.dodo.pdu;

public class Response {
    public final Result result = new Result();

    public static class Result {
        public String code;
        public String message;
        public String txid;
        public String receipt;
    }

    @Override
    public String toString() {
        return "Response{code=" + result.code + ", message=" + result.message + ", txid=" + result.txid + "}";
    }
}
