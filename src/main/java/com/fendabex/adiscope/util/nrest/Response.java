/*
 * Immutable result of NRest.send: the status code, the converted body on success, the raw text
 * otherwise. isSuccessful uses the same 200-299 range send uses to choose between body and
 * errorBody.
 */
package com.fendabex.adiscope.util.nrest;

/**
 * One HTTP answer. body() is null for Void, for an empty body and for unsuccessful codes;
 * errorBody() holds the raw text of an unsuccessful answer.
 */
public class Response<T> {
    private final int code;
    private final T body;
    private final String errorBody;

    Response(int code, T body, String errorBody) {
        this.code = code;
        this.body = body;
        this.errorBody = errorBody;
    }

    public int code() {
        return code;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public T body() {
        return body;
    }

    public String errorBody() {
        return errorBody;
    }
}
