/*
 * Reads an HttpURLConnection's whole response into memory once and holds either the status code
 * plus the body bytes, or the IOException that stopped the read. create does the reading: it
 * refuses bodies whose Content-Length exceeds int range, unwraps gzip when Content-Encoding asks
 * for it, copies the stream into a byte array and disconnects in every branch. The accessors
 * string, code, bytes and json rethrow the stored exception first, so a failed request only
 * surfaces when a result is read.
 */
package com.lanviza.library.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {

    private static final int BUFFER_SIZE = 4096;
    private static final String ENCODING_GZIP = "gzip";

    /**
     * Non-null only in the failure variant, where responseBody is null and responseCode is -1;
     * each constructor sets one variant, so these fields never mix.
     */
    private final IOException exception;
    private final byte[] responseBody;
    private final int responseCode;

    public static HttpResponse create(HttpURLConnection connection) {
        try {
            // HttpURLConnection.getInputStream throws IOException for error statuses, and the
            // outer catch turns that into a failed response instead of a body.
            final InputStream inputStream = connection.getInputStream();
            if (inputStream == null) {
                connection.disconnect();
                return new HttpResponse(new IOException("No input stream found"));
            }

            Map<String, List<String>> headers = connection.getHeaderFields();
            long contentLength = findContentLength(headers);
            // The body is buffered into one byte array, so a length beyond int range is refused;
            // IllegalArgumentException is not an IOException, so it escapes create instead of
            // becoming a failed response.
            if (contentLength > Integer.MAX_VALUE) {
                inputStream.close();
                connection.disconnect();
                throw new IllegalArgumentException(
                        "HTTP entity too large to be buffered in memory"
                );
            }
            InputStream workingInputStream = isGzipEncoded(headers) ?
                    new GZIPInputStream(inputStream) : inputStream;
            // Content-Length is only an initial capacity because the output stream grows as
            // needed, and with gzip it counts compressed bytes; an unknown length of -1 starts at
            // 4096.
            int initialBufferSize = contentLength < 0 ? BUFFER_SIZE : (int) contentLength;

            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(initialBufferSize);
                byte[] buffer = new byte[BUFFER_SIZE];
                int readBytes;
                while ((readBytes = workingInputStream.read(buffer)) != -1) {
                    // An interrupted thread stops copying, and the bytes read so far are returned
                    // as the body together with the real status code.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    outputStream.write(buffer, 0, readBytes);
                }
                workingInputStream.close();
                byte[] body = outputStream.toByteArray();
                int responseCode = connection.getResponseCode();
                return new HttpResponse(responseCode, body);
            } catch (OutOfMemoryError e) {
                // The partial buffer is dropped before the overflow is reported as an IOException;
                // the finally block still disconnects.
                System.gc();
                workingInputStream.close();
                return new HttpResponse(
                        new IOException("File too large to fit into available memory")
                );
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return new HttpResponse(e);
        }
    }

    private HttpResponse(int responseCode, byte[] responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
        this.exception = null;
    }

    private HttpResponse(IOException exception) {
        this.responseCode = -1;
        this.responseBody = null;
        this.exception = exception;
    }

    public String string() throws IOException {
        if (exception != null) {
            throw exception;
        }

        if (responseBody == null) {
            throw new IOException("Response body is not available");
        }

        // Always decodes as UTF-8, whatever charset the server declared.
        return new String(responseBody, "UTF-8");
    }

    public int code() throws IOException {
        if (exception != null) {
            throw exception;
        }

        return responseCode;
    }

    public byte[] bytes() throws IOException {
        if (exception != null) {
            throw exception;
        }

        return responseBody;
    }

    public JSONObject json() throws IOException, JSONException {
        if (exception != null) {
            throw exception;
        }

        if (responseBody == null) {
            throw new IOException("Response body is not available");
        }

        return new JSONObject(new String(responseBody, "UTF-8"));
    }

    /**
     * Returns length of the content provided by connection, or -1 if unknown
     */
    private static long findContentLength(Map<String, List<String>> headers) {
        // Header names match case-insensitively, and the null key for the status line never
        // matches; the first value that parses as a long wins and malformed values are skipped.
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if ("Content-Length".equalsIgnoreCase(entry.getKey())) {
                for (String contentLengthString : entry.getValue()) {
                    try {
                        return Long.parseLong(contentLengthString);
                    } catch (Exception e) {
                        // skip
                    }
                }
            }
        }

        return -1;
    }

    private static boolean isGzipEncoded(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // True if any single Content-Encoding value equals gzip, ignoring case.
            if ("Content-Encoding".equalsIgnoreCase(entry.getKey())) {
                for (String encoding : entry.getValue()) {
                    if (ENCODING_GZIP.equalsIgnoreCase(encoding)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
