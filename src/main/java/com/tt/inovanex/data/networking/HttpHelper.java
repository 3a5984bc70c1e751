/*
 * Both helpers block and take the same path: open sets 15-second connect and read timeouts, post
 * adds its method and body, and read checks the status and collects the whole body. Because they
 * block and throw IOException, callers run them off the main thread, as MessageActivity and
 * CoverSearcher's subscribers do.
 */
package com.tt.inovanex.data.networking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {
    private static final int TIMEOUT_MS = 15000;

    /**
     * GETs the address and answers the body; a failed request or a status other than 2xx throws.
     */
    public static String getJson(String url) throws IOException {
        return read(open(url));
    }

    /**
     * POSTs a form-encoded body and answers the response body, failing as getJson does.
     */
    public static String post(String url, String formBody) throws IOException {
        HttpURLConnection con = open(url);
        con.setRequestMethod("POST");
        // doOutput must be on before getOutputStream is called, or the body stream can't be
        // obtained.
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(formBody.getBytes("UTF-8"));
        }
        return read(con);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        return con;
    }

    private static String read(HttpURLConnection con) throws IOException {
        try {
            // getResponseCode waits for the reply. A status such as 404 or 500 throws here, before
            // any body is read, so an error body is never returned.
            int code = con.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + con.getURL());
            }
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                // The body is always decoded as UTF-8, whatever charset the server declares.
                return body.toString("UTF-8");
            }
        } finally {
            // The disconnect sits in finally, so it runs whether the read succeeds, the status
            // check throws or the stream fails.
            con.disconnect();
        }
    }
}
