// Stand-in for OkGo's com.lzy.okgo.request.GetRequest (library not served): a GET of one URL with
// its own headers; T is the result type the request is meant for (File for downloads).
package com.lzy.okgo.request;

import com.lzy.okgo.model.HttpHeaders;

public class GetRequest<T> {
    private final String url;
    private final HttpHeaders headers = new HttpHeaders();

    public GetRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }
}
