package calneno.qr;

/**
 * Callbacks of one request: uiStart and uiEnd run on the UI thread around it, success or fail on
 * the request's own thread, before uiEnd.
 */
public interface APICallBack {
    void uiStart();

    void success(String result, int code);

    void fail(String result);

    void uiEnd();
}
