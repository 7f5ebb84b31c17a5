/*
 * Opens an HttpURLConnection for a RequestAbstract and writes any request body before handing the
 * connection back. Basic credentials and the request's header Bundle are applied first, then the
 * timeout and method. The body is a multipart form when parts are passed, or an ampersand-joined
 * query for a POST. The caller reads the response from the returned connection and then calls
 * destroy, which disconnects the connection kept in mConnection. The Part subclasses write
 * multipart sections using the shared boundary and CRLF constants, and getStringFromInputStream
 * turns a response body into one string.
 */
package com.cybetec.network;

import android.os.Bundle;
import android.util.Base64;

import com.cybetec.LogSystem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URL;
import java.util.List;

public class HttpClient {
    private HttpURLConnection mConnection;
    /**
     * Connect timeout in milliseconds, 30 seconds; no read timeout is set.
     */
    private int mConnectionTimeout = 30000;
    private String mUser;
    private String mPassword;

    public static String UTF8 = "UTF-8";
    public static String GET = "GET";
    public static String POST = "POST";

    /**
     * Call before execute; basic auth is added only when both values are non-null.
     */
    public void setCredentials(String user, String password) {
        mUser = user;
        mPassword = password;
    }

    public HttpURLConnection execute(RequestAbstract request) throws Exception {
        return execute(request, null);
    }

    public HttpURLConnection execute(RequestAbstract request, List<Part> streams) throws Exception {
        URL url = new URL(request.getURL());
        mConnection = (HttpURLConnection) url.openConnection();
        if (mUser != null && mPassword != null) {
            String credentials = mUser + ":" + mPassword;
            // NO_WRAP keeps the header value on one line; for example "a:b" encodes to "YTpi".
            String basic = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            mConnection.setRequestProperty("Authorization", "Basic " + basic);
        }

        Bundle headers = request.getProperties();
        if (headers != null) {
            // These are set after Authorization, so an Authorization entry in the Bundle replaces
            // it.
            for (String key : headers.keySet()) {
                String value = headers.getString(key);
                mConnection.setRequestProperty(key, value);
            }
        }

        mConnection.setConnectTimeout(mConnectionTimeout);
        String method = request.getMethod();
        mConnection.setRequestMethod(method);

        if (streams != null && streams.size() > 0) {
            LogSystem.d("upload start");
            // sets flag to true -> uses url connection for outputting data
            mConnection.setUseCaches(false);
            mConnection.setDoOutput(true);
            mConnection.setDoInput(true);
            mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            mConnection.setRequestProperty("User-Agent", "CodeJava Agent");
            mConnection.setRequestProperty("Test", "Bonjour");

            // getOutputStream connects, so every header above must be set before this call.
            OutputStream out = mConnection.getOutputStream();
            // BytePart writes raw bytes to out alongside this writer, so each Part flushes the
            // writer around its raw writes to keep the body in order.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, charset), true);
            Bundle form = request.getParams();
            if (form != null) {
                for (String key : form.keySet()) {
                    // Values are stored URL-encoded; a multipart field carries the plain text.
                    String value = form.getString(key);
                    // Example: a stored "a%20b" is sent as the field text "a b".
                    Part part = new FormPart(key, value != null ? URLDecoder.decode(value, charset) : null);
                    part.write(out, writer);
                }
            }
            // file
            for (Part part : streams) {
                part.write(out, writer);
            }

            writer.append(crlf).flush();
            writer.append(twoHyphens + boundary + twoHyphens).append(crlf);
            // Closing the writer also closes the connection's output stream, which ends the body.
            writer.close();
            LogSystem.d("upload finished");
        } else if (request.getMethod().equals(POST)) {
            mConnection.setDoInput(true);
            mConnection.setDoOutput(true);
            OutputStream out = mConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, UTF8));
            // getQuery adds no encoding of its own; RequestPost.addParam encodes values unless it
            // is called with encode false.
            String query = getQuery(request.getParams());
            writer.write(query);
            writer.flush();
            writer.close();
            out.flush();
            out.close();
        }
        return mConnection;
    }

    /**
     * Pairs are joined with "&" in the Bundle's key order. A null value still gets its separator,
     * so a=1, b=null, c=3 in that order gives "a=1&&c=3".
     */
    private String getQuery(Bundle params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (String key : params.keySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            String value = params.getString(key);
            if (value != null) {
                result.append(key).append("=").append(value);
            }
        }
        return result.toString();
    }

    /**
     * Disconnects on a new thread so the caller is not blocked; nothing happens when no connection
     * was opened.
     */
    public void destroy() {
        if (mConnection != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mConnection.disconnect();
                }
            }).start();
        }
    }

    /**
     * Line terminators are dropped, so a body with the lines "a" and "b" returns "ab"; bytes are
     * decoded with the platform default charset.
     */
    public static String getStringFromInputStream(InputStream stream) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStream in = new BufferedInputStream(stream);
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = r.readLine()) != null) {
            sb.append(line);
        }
        in.close();
        return sb.toString();
    }

    public static abstract class Part {
        abstract void write(OutputStream out, PrintWriter writer) throws Exception;
    }

    /**
     * Every section starts with "--", the boundary and CRLF, and execute ends the body with
     * "--*****--".
     */
    private static final String charset = "UTF-8";
    private static final String boundary = "*****";
    private static final String crlf = "\r\n";
    private static final String twoHyphens = "--";

    public static class FormPart extends Part {
        String name;
        String value;

        public FormPart(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        void write(OutputStream out, PrintWriter writer) throws Exception {
            // PrintWriter.append writes a null value as the text "null".
            writer.append(twoHyphens + boundary).append(crlf)
                    .append("Content-Disposition: form-data; name=\"" + name + "\"").append(crlf)
                    .append("Content-Type: text/plain; charset=" + charset).append(crlf).append(crlf)
                    .append(value).append(crlf);
            writer.flush();
        }
    }

    public static class ImagePart extends BytePart {
        public ImagePart(byte[] data, String name) {
            super(data, name);
        }

        @Override
        String getExtension() {
            return (".jpg");
        }

        @Override
        String getContentType() {
            return ("image/jpeg");
        }
    }

    public static class VideoPart extends BytePart {

        public VideoPart(byte[] data, String name) {
            super(data, name);
        }

        @Override
        String getExtension() {
            return (".mp4");
        }

        @Override
        String getContentType() {
            return ("video/*");
        }
    }

    public static abstract class BytePart extends Part {
        String name;
        byte[] bytes;

        public BytePart(byte[] data, String name) {
            this.bytes = data;
            this.name = name;
        }

        @Override
        void write(OutputStream out, PrintWriter writer) throws Exception {
            writer.append(twoHyphens + boundary).append(crlf)
                    .append("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + getExtension() + "\"")
                    .append(crlf).append("Content-Type: " + getContentType()).append(crlf)
                    .append("Content-Transfer-Encoding: binary").append(crlf).append(crlf);
            // Flushing the writer first puts the text headers on out before the raw bytes; out is
            // flushed before the closing CRLF goes through the writer.
            writer.flush();
            out.write(bytes);
            out.flush();
            writer.append(crlf);
            writer.flush();
        }

        abstract String getContentType();

        abstract String getExtension();
    }
}
