package com.dranoto.sdk.billing;

/**
 * 구매 상태 처리를 위해 사용합니다.
 */
public abstract class BillingCallback<T extends BillingCallback.BillingResult> {

    public abstract void onResult(T result);

    /**
     * Success unless built with (response, message); otherwise response stays 0 and message
     * stays null. Payload is set only by the payload constructor.
     */
    public static class BillingResult {

        private boolean success = true;
        private String message;
        private int response;
        String payload;

        private BillingResult() {
        }

        private BillingResult(String payload) {
            this.payload = payload;
        }

        /**
         * The only constructor that marks a result as failed.
         */
        private BillingResult(int response, String message) {
            success = false;
            this.response = response;
            this.message = message;
        }

        public int getResponse() {
            return response;
        }

        public String getMessage() {
            return message;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isFailed() {
            return !success;
        }
    }

    public final static class PurchaseResult extends BillingResult {

        public PurchaseResult(int response, String message) {
            super(response, message);
        }

        public PurchaseResult(String payload) {
            super(payload);
        }

        /**
         * 구매 성공 시 결제 모듈이 반환한 결과를 반환합니다.
         */
        public String getPurchaseResult() {
            return payload;
        }

    }

    public final static class QueryResult extends BillingResult {

        public QueryResult(int response, String message) {
            super(response, message);
        }

        public QueryResult(String payload) {
            super(payload);
        }

        /**
         * 결제목록 요청 성공 시 결제 모듈이 반환한 결과를 반환합니다.
         */
        public String getQueryResult() {
            return payload;
        }
    }

    public final static class ConsumeResult extends BillingResult {

        private int successCount;

        public ConsumeResult(int response, String message) {
            super(response, message);
        }

        /**
         * Uses the no-arg parent constructor, so this is a success even when successCount is 0.
         */
        public ConsumeResult(int successCount) {
            this.successCount = successCount;
        }

        /**
         * 성공한 consume 작업의 개수를 반환합니다.
         */
        public int getSuccessCount() { return successCount; }
    }
}
