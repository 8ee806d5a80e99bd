package com.lanviza.library.http;

/**
 * Callbacks of an asynchronous request; each does nothing unless overridden.
 */
public class AsyncHttpResponseHandler {

    public void onSuccess(String data) {
    }

    public void onFailure(Throwable error, String response) {
    }

    public void onStart() {
    }

    public void onFinish() {
    }
}
