/*
 * Request for /game/info with no fields of its own; on an answer with code 0 it turns the data
 * object into a Data holding the game's settings. Data reads every key leniently, so only a
 * missing data object fails parsing. Absent keys become null, 0 or "" as noted below, and absent
 * notice or Naver objects become null.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's settings on the platform server: terms, notices, Naver, customer service pages and
 * debug flags.
 */
public final class GetGameInformation extends Request<GetGameInformation> {

    /**
     * Null until a success answer has been parsed.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    @Override
    protected String getPath() {
        return "/game/info";
    }

    @Override
    protected void parseData(JSONObject answer) throws JSONException {
        // getJSONObject throws when data is absent or not an object, which Request reports as
        // BAD_ANSWER for a 200 status.
        data = new Data(answer.getJSONObject("data"));
    }

    public static final class Data {
        private final String termsUrl;
        private final String privacyUrl;
        private final NoticeObject pendingNotice;
        private final NoticeObject exitNotice;
        private final NaverAuthValueObject naverAuth;
        private final int naverCafeId;
        private final String pgmpUrl;
        private final String pgmpAppData;
        private final int debugFlags;

        Data(JSONObject json) {
            // These two use JSONObject's own optString, while the other text fields use
            // Request.optString and so can be null.
            termsUrl = json.optString("terms_url");
            privacyUrl = json.optString("privacy_url");
            // optJSONObject gives null when the key is absent or not an object, and from passes
            // that null on, so a game without a notice has a null notice here.
            pendingNotice = NoticeObject.from(json.optJSONObject("pending_notice"));
            exitNotice = NoticeObject.from(json.optJSONObject("exit_notice"));
            naverAuth = NaverAuthValueObject.from(json.optJSONObject("naver_auth"));
            // optInt gives 0 when the key is missing.
            naverCafeId = json.optInt("naver_cafe_id");
            pgmpUrl = optString(json, "pgmp_url");
            // Sent as a JSON object or as its text; kept as text.
            pgmpAppData = optString(json, "pgmp_app_data");
            // 0, meaning no events, when the key is missing; a value of 5, for example, sets bits
            // 0 and 2.
            debugFlags = json.optInt("debug_flags");
        }

        /** Never null; "" when the server sent none. */
        public String getTermsUrl() {
            return termsUrl;
        }

        /** Never null; "" when the server sent none. */
        public String getPrivacyUrl() {
            return privacyUrl;
        }

        public NoticeObject getPendingNotice() {
            return pendingNotice;
        }

        public NoticeObject getExitNotice() {
            return exitNotice;
        }

        public NaverAuthValueObject getNaverAuth() {
            return naverAuth;
        }

        /** 0 when the game has no Naver Cafe. */
        public int getNaverCafeId() {
            return naverCafeId;
        }

        public String getPgmpUrl() {
            return pgmpUrl;
        }

        /** JSON text, or null. */
        public String getPgmpAppData() {
            return pgmpAppData;
        }

        /** Bits of the SDK events to log to the server. */
        public int getDebugFlags() {
            return debugFlags;
        }

        public static final class NoticeObject {
            private final String type;
            private final String title;
            private final String content;
            private final String action;

            /**
             * Every field may be null, since each is read with Request.optString.
             */
            private NoticeObject(JSONObject json) {
                type = optString(json, "type");
                title = optString(json, "title");
                content = optString(json, "content");
                action = optString(json, "action");
            }

            static NoticeObject from(JSONObject json) {
                // Null for a missing object, so callers must test the notice itself before reading
                // its fields.
                return json == null ? null : new NoticeObject(json);
            }

            /** "url" when the content is a page address, else text. */
            public String getType() {
                return type;
            }

            public String getTitle() {
                return title;
            }

            public String getContent() {
                return content;
            }

            /** "Confirm", or "Exit" to end the game. */
            public String getAction() {
                return action;
            }
        }

        public static final class NaverAuthValueObject {
            private final int serviceId;
            private final String clientId;
            private final String clientSecret;
            private final String clientName;

            private NaverAuthValueObject(JSONObject json) {
                // serviceId is 0 when absent, and the text fields are null when absent or JSON
                // null.
                serviceId = json.optInt("service_id");
                clientId = optString(json, "client_id");
                clientSecret = optString(json, "client_secret");
                clientName = optString(json, "client_name");
            }

            static NaverAuthValueObject from(JSONObject json) {
                return json == null ? null : new NaverAuthValueObject(json);
            }

            public int getServiceId() {
                return serviceId;
            }

            public String getClientId() {
                return clientId;
            }

            public String getClientSecret() {
                return clientSecret;
            }

            public String getClientName() {
                return clientName;
            }
        }
    }
}
