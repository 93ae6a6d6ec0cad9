/*
 * Sends POST requests over HttpURLConnection and packs each handled outcome into a JSON string
 * with "code" and "result" fields instead of throwing. postMultipart configures the connection,
 * writes each map entry as a multipart section, closes the body with the footer, then reads the
 * response. postJson sends a UTF-8 body with a JSON content type through doPostJson. Exceptions
 * caught during the exchange become code 500 with the exception message as result. The
 * Content-Type header and every section delimiter share one boundary fixed when the class loads,
 * so all requests from this process use the same boundary.
 */
package com.telriren.liveness.cw.st.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
    /**
     * Computed once per class load from the clock; the header in contentType and every delimiter
     * read this same field, so they always match.
     */
    private static final String boundary = "----Acmesoft" + System.currentTimeMillis();
    private static final String contentType = "multipart/form-data; boundary=" + boundary;

    /**
     * The order is required: properties are set before getOutputStream, and the footer is written
     * after all parts and before getResponseCode, which sends the body and waits for the status.
     * connTimeout, in milliseconds, is used for both connect and read.
     */
    public static String postMultipart(String urlStr, Map<String, RequestPart> params, int connTimeout) {
        JSONObject ret = new JSONObject();
        OutputStream output = null;
        InputStream fileInput = null;
        BufferedReader reader = null;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            configureConnection(conn, connTimeout);
            output = conn.getOutputStream();

            // form data
            writeFormFields(params, output);
            writeFooter(output);

            // get response
            readResponse(conn, ret, fileInput, reader);
        } catch (Exception e) {
            // Any exception, such as a malformed URL or an unreadable file for a FILE_PATH part,
            // overwrites code and result with 500 and the message, even if a server code was
            // already stored.
            putError(ret, e);
        } finally {
            // Runs on success and failure alike, so the connection is disconnected either way.
            cleanup(output, fileInput, reader, conn);
        }

        return ret.toString();
    }

    private static void writeFormFields(Map<String, RequestPart> params, OutputStream output) throws IOException {
        // With no parts the body holds only the closing delimiter written by writeFooter.
        if (params == null || params.isEmpty()) return;

        for (Map.Entry<String, RequestPart> entry : params.entrySet()) {
            String key = entry.getKey();
            RequestPart part = entry.getValue();

            // The part's type picks its writer, and a type outside these three cases writes
            // nothing for that key; a null part throws NullPointerException here, which
            // postMultipart reports as 500.
            switch (part.getType()) {
                case STRING:
                    writeTextPart(key, part.getStringValue(), output);
                    break;
                case FILE_PATH:
                    // try-with-resources closes the file stream even when copying fails.
                    try (InputStream in = new FileInputStream(part.getStringValue())) {
                        writeFilePart(key, part.getFilePath(), in, output);
                    }
                    break;
                case BINARY:
                    writeBinaryPart(key, part.getFilePath(), part.getBinaryValue(), output);
                    break;
            }
        }
    }

    /**
     * Must run before getOutputStream, because HttpURLConnection rejects these settings once the
     * connection is open.
     */
    private static void configureConnection(HttpURLConnection conn, int timeout) throws IOException {
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", contentType);
    }

    private static void readResponse(HttpURLConnection conn, JSONObject ret, InputStream fileInput, BufferedReader reader) throws IOException, JSONException {
        int code = conn.getResponseCode();
        ret.put("code", code);

        // Only 200 reads the normal stream; every other status, including other 2xx codes, reads
        // the error stream.
        InputStream is = (code == HttpURLConnection.HTTP_OK) ? conn.getInputStream() : conn.getErrorStream();
        // A status with no body, such as 204, has no error stream.
        if (is == null) is = new ByteArrayInputStream(new byte[0]);
        reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
        StringBuilder buf = new StringBuilder();
        String line;
        // readLine drops line terminators, so a multi-line body is joined without separators, e.g.
        // "a\nb" becomes "ab".
        while ((line = reader.readLine()) != null) {
            buf.append(line);
        }
        ret.put("result", buf.toString());
    }

    private static void putError(JSONObject ret, Exception e) {
        try {
            // This 500 is set locally and never comes from the server; with org.json, putting a
            // null message removes "result", leaving only the code.
            ret.put("code", 500);
            ret.put("result", e.getMessage());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        e.printStackTrace();
    }

    /**
     * Each close swallows its own exception, so one failing close cannot skip the others or the
     * disconnect.
     */
    private static void cleanup(OutputStream output, InputStream fileInput, BufferedReader reader, HttpURLConnection conn) {
        closeQuietly(output);
        closeQuietly(fileInput);
        closeQuietly(reader);
        if (conn != null) conn.disconnect();
    }

    /**
     * 普通字符串数据
     */
    private static void writeTextPart(String name, String value, OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        // A section is delimiter line, header, blank line, value, CRLF; that CRLF belongs to the
        // next delimiter, so the server receives the value without it.
        sb.append("--").append(boundary).append("\r\n"); // 分割符
        sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n"); // 表单属性
        sb.append("\r\n");
        // A null value is appended by StringBuilder as the text "null".
        sb.append(value).append("\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
    }

    /**
     * 上传文件
     */
    private static void writeFilePart(String name, String filePath, InputStream in, OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("--").append(boundary).append("\r\n");
        // The filename is sent exactly as passed, so a full path reaches the server as the
        // filename.
        sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"; filename=\"")
                .append(filePath).append("\"\r\n");
        sb.append("Content-Type: application/octet-stream\r\n");
        sb.append("\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
        // 文件正文部分
        byte[] bufferOut = new byte[4096];
        int bytes;
        // Copies in 4096-byte chunks so the file never sits whole in memory; a 10000-byte file
        // takes reads of 4096, 4096 and 1808 bytes.
        while ((bytes = in.read(bufferOut)) != -1) {
            out.write(bufferOut, 0, bytes);
        }
        out.write("\r\n".getBytes("UTF-8")); // 多个文件时，二个文件之间加入这个
        closeQuietly(in);
    }

    /**
     * 上传二进制数据
     */
    private static void writeBinaryPart(String name, String filePath, byte[] data, OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("--").append(boundary).append("\r\n");
        sb.append("Content-Disposition: form-data; name=\"").append(name)
                .append("\"; filename=\"").append(filePath).append("\"\r\n");
        sb.append("Content-Type: application/octet-stream\r\n");
        sb.append("\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
        // The whole array goes out in one write; a null array throws NullPointerException,
        // reported as 500 by postMultipart.
        out.write(data);
        out.write("\r\n".getBytes("UTF-8"));
    }

    /**
     * 写结尾
     */
    private static void writeFooter(OutputStream out) throws IOException {
        // The closing delimiter is the boundary with a trailing "--"; flush pushes buffered bytes
        // out before the response is read.
        String endData = "--" + boundary + "--\r\n";
        out.write(endData.getBytes("UTF-8")); // 定义最后数据分隔线
        out.flush();
    }

    /**
     * Failures caught here, such as a malformed URL, a null body or a runtime exception escaping
     * doPostJson, yield only a "result" holding the exception's toString and no "code"; "{}" is
     * the fallback if even that JSON cannot be built.
     */
    public static String postJson(String urlStr, String body, int timeout) {
        try {
            URL url = new URL(urlStr);
            byte[] data = body.getBytes("UTF-8");
            return doPostJson(url, data, timeout);
        } catch (Throwable e) {
            try {
                JSONObject jobj = new JSONObject();
                jobj.put("result", e.toString());
                return jobj.toString();
            } catch (Throwable e2) {
                e2.printStackTrace();
            }
            return "{}";
        }
    }

    private static String doPostJson(URL url, byte[] body, int timeout)
    {
        JSONObject ret = new JSONObject();

        OutputStream output = null;
        InputStream input = null;
        BufferedReader reader = null;
        InputStreamReader streamReader = null;
        StringBuilder buf = new StringBuilder();
        HttpURLConnection conn = null;

        try {
            // All properties are set before getOutputStream opens the connection.
            conn = (HttpURLConnection)url.openConnection();
            // set timeout
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            // set post
            conn.setDoOutput(true);
            conn.addRequestProperty("content-type", "application/json");
            conn.setRequestMethod("POST");

            // write json data
            output = conn.getOutputStream();
            output.write(body);
            output.flush();

            // read response
            int code = conn.getResponseCode();
            ret.put("code", code);

            // Same stream choice as readResponse: only 200 uses the normal stream.
            if (code == HttpURLConnection.HTTP_OK) {
                input = conn.getInputStream();
            } else {
                input = conn.getErrorStream();
            }
            // A status with no body, such as 204, has no error stream.
            if (input == null) input = new ByteArrayInputStream(new byte[0]);

            streamReader = new InputStreamReader(input, "utf-8");
            reader = new BufferedReader(streamReader);
            String line;
            while ((line = reader.readLine()) != null) {
                buf.append(line);
            }
            ret.put("result", buf.toString());
        } catch (IOException e) {
            try {
                ret.put("code", 500);
                ret.put("result", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        } catch (JSONException e1) {
            try {
                ret.put("code", 500);
                ret.put("result", e1.getMessage());
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            e1.printStackTrace();
        } finally {
            // Closing reader also closes the streams beneath it; the repeated closes are ignored
            // by closeQuietly.
            closeQuietly(output);
            closeQuietly(input);
            closeQuietly(reader);
            closeQuietly(streamReader);
            if (conn != null) conn.disconnect();
        }

        return ret.toString();
    }

    public static void closeQuietly(Closeable resource)
    {
        // A null resource is a no-op, and every exception from close is swallowed so cleanup in
        // finally blocks cannot throw.
        if (resource == null) return;
        try {
            resource.close();
        } catch (Exception e) {}
    }

    /**
     * Java picks this overload over the Closeable one when the argument's static type is
     * InputStream; it behaves identically.
     */
    public static void closeQuietly(InputStream resource) {
        if (resource == null) return;
        try {
            resource.close();
        } catch (Exception e) {}
    }
}
