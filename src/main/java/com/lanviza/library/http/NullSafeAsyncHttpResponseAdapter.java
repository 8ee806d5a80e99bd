/*
 * Forwards the four lifecycle callbacks to a wrapped handler and turns each into a no-op when that
 * handler is null, so callers can pass an optional handler without checking it.
 */
package com.lanviza.library.http;

/**
 * Wrapper for AsyncHttpResponseHandler that
 * ignores callbacks when the wrapped handler is null
 */
public class NullSafeAsyncHttpResponseAdapter extends AsyncHttpResponseHandler {

    /**
     * May be null; only the constructor sets it, so a null handler stays null and every callback
     * is dropped.
     */
    private AsyncHttpResponseHandler responseHandler;

    public NullSafeAsyncHttpResponseAdapter(AsyncHttpResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    @Override
    public void onSuccess(String data) {
        if (responseHandler != null) {
            responseHandler.onSuccess(data);
        }
    }

    @Override
    public void onFailure(Throwable error, String response) {
        if (responseHandler != null) {
            responseHandler.onFailure(error, response);
        }
    }

    @Override
    public void onStart() {
        if (responseHandler != null) {
            responseHandler.onStart();
        }
    }

    @Override
    public void onFinish() {
        if (responseHandler != null) {
            responseHandler.onFinish();
        }
    }
}
