/* Stand-in for the single-sign-on library's NextcloudRequest: method, server-relative URL, headers, body. */
package com.nextcloud.android.sso.aidl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no query parameters, which the library's request also carries.
 */
public class NextcloudRequest {
    private String method = "GET";
    private String url;
    private Map<String, List<String>> header = new HashMap<>();
    private String requestBody;

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, List<String>> getHeader() {
        return header;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public static class Builder {
        private final NextcloudRequest request = new NextcloudRequest();

        public Builder setMethod(String method) {
            request.method = method;
            return this;
        }

        public Builder setUrl(String url) {
            request.url = url;
            return this;
        }

        public Builder setHeader(Map<String, List<String>> header) {
            request.header = header;
            return this;
        }

        public Builder setRequestBody(String requestBody) {
            request.requestBody = requestBody;
            return this;
        }

        public NextcloudRequest build() {
            return request;
        }
    }
}
