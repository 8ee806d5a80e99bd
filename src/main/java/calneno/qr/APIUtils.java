/*
 * Runs each server request on a new thread and reports it through an APICallBack: uiStart on the
 * UI thread, then success for HTTP 200 or fail for any other status or an IOException, then uiEnd
 * on the UI thread. LoadJSON and uploadImage differ only in the Request they pass to request. That
 * object opens the connection and writes any body, and request then reads the response through
 * HttpResponse.
 */
package calneno.qr;

import android.app.Activity;

import com.lanviza.library.http.HttpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests to the shop server, each on its own thread: a GET without parameters, a form POST with
 * them, or a multipart upload of a file.
 */
public class APIUtils {
    /**
     * Separates the multipart parts: each part opens with "--" plus this string, and the body ends
     * with it plus "--". So it must not occur in a field value or in the image bytes.
     */
    private static final String BOUNDARY = "----CalnenoBoundary";

    public static void LoadJSON(Activity activity, final HashMap<String, String> params, final String url, APICallBack callBack) {
        request(activity, callBack, new Request() {
            @Override
            public HttpURLConnection open() throws IOException {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Null params leave the connection a plain GET; any map, even an empty one, makes
                // it a POST because of setDoOutput(true). For {"shop_id": "12", "user": "a b"} the
                // body is shop_id=12&user=a+b, in the map's iteration order.
                if (params != null) {
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    }
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                }
                return connection;
            }
        });
    }

    public static void uploadImage(Activity activity, final HashMap<String, String> params, final String url, final String filePath, APICallBack callBack) {
        request(activity, callBack, new Request() {
            @Override
            public HttpURLConnection open() throws IOException {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                // Text fields go first, one part each, then the image part named "image" with the
                // file's name; params must not be null here.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
                }
                File file = new File(filePath);
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"" + file.getName()
                        + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                // The file is copied in 4096-byte chunks, so it is never held in memory whole.
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
                out.close();
                return connection;
            }
        });
    }

    /**
     * Opens the connection and sends any request body; an IOException thrown here sends the
     * request to fail.
     */
    private interface Request {
        HttpURLConnection open() throws IOException;
    }

    private static void request(final Activity activity, final APICallBack callBack, final Request request) {
        // runOnUiThread runs uiStart at once when request is called on the UI thread, and
        // otherwise only queues it, so it may run after the worker has started.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callBack.uiStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpResponse response = HttpResponse.create(request.open());
                    int code = response.code();
                    if (code == HttpURLConnection.HTTP_OK) {
                        callBack.success(response.string(), code);
                    } else {
                        callBack.fail(response.string());
                    }
                } catch (IOException e) {
                    // String.valueOf turns a null exception message into "null", so fail never
                    // receives null.
                    callBack.fail(String.valueOf(e.getMessage()));
                }
                // uiEnd is posted only after success or fail has returned on the worker, in both
                // the error and the normal path.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.uiEnd();
                    }
                });
            }
        }).start();
    }
}
