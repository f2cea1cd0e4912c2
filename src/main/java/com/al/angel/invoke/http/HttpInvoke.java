/*
 * Sends one HTTP POST over a raw socket and parses the reply into an HttpResponse. The shorter
 * sendRequest overloads pass null query parameters, and the first one also passes null content, to
 * the full version. That version appends URL-encoded query parameters, opens a plain or TLS
 * socket, and writes the request line, Content-Length, caller headers and body. It then hands the
 * reader to parseContent, which reads headers up to the blank line, rejects any status but 200,
 * and joins the remaining lines into the body. Checked I/O errors are rethrown as
 * RuntimeException, and the streams and socket are closed in finally.
 */
package com.al.angel.invoke.http;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.springframework.util.Assert;

/**
 * http请求
 * 
 * 
 */
public class HttpInvoke {
    /**
     * 向HTTP服务器发送请求
     * 
     * @param uri 服务地址
     * @param header 添加请求头报文
     * @param timeout 超时时间，以毫秒计数
     * @param charset 字符集类型
     * @return
     */
    public static HttpResponse sendRequest(String uri,
            Map<String, String> header, int timeout, String charset) {
        return sendRequest(uri, null, header, null, timeout, charset);
    }

    /**
     * 向HTTP服务器发送请求
     * 
     * @param uri 服务地址
     * @param header 添加请求头报文
     * @param content 请求的内容
     * @param timeout 超时时间，以毫秒计数
     * @param charset 字符集类型
     * @return
     */
    public static HttpResponse sendRequest(String uri,
            Map<String, String> header, String content, int timeout,
            String charset) {
        return sendRequest(uri, null, header, content, timeout, charset);
    }

    /**
     * 向HTTP服务器发送请求
     * 
     * @param uri 服务地址
     * @param parameters 添加Get参数
     * @param header 添加请求头报文
     * @param content 请求的内容
     * @param timeout 超时时间，以毫秒计数
     * @param charset 字符集类型
     * @return
     */
    public static HttpResponse sendRequest(String uri,
            Map<String, String> parameters, Map<String, String> header,
            String content, int timeout, String charset) {
        Assert.notNull(uri, "HTTP请求的资源地址未指定");
        // Null content becomes an empty body with Content-Length 0, and a null charset falls back
        // to UTF-8 for encoding the query, the body and the reply.
        if (null == content) {
            content = "";
        }
        if (null == charset) {
            charset = "UTF-8";
        }
        // 建立Socket连接
        Socket socket = null;
        BufferedWriter writer = null;
        BufferedReader reader = null;
        try {
            if (null != parameters && !parameters.isEmpty()) {
                for (Map.Entry<String, String> entry : parameters.entrySet()) {
                    uri = uri
                            + (uri.contains("?") ? "&" : "?")
                                    + URLEncoder.encode(entry.getKey(), charset)
                                    + "="
                                    + URLEncoder.encode(entry.getValue(),
                                            charset);
                }
            }
            URL url = new URL(uri);
            String host = url.getHost();
            // With no explicit port, the protocol default is used: 80 for http, 443 for https.
            int port = url.getPort() == -1 ? url.getDefaultPort() : url
                    .getPort();
            // Only the exact protocol string "https" gets a TLS socket; any other protocol opens a
            // plain socket.
            SocketFactory socketFactory = url.getProtocol().equals("https") ? SSLSocketFactory
                    .getDefault() : SocketFactory.getDefault();
            socket = socketFactory.createSocket(host, port);
            if (socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                SSLParameters sslParameters = sslSocket.getSSLParameters();
                // Setting the identification algorithm to HTTPS makes the handshake check that the
                // server certificate matches the host name.
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(sslParameters);
            }
            // The timeout limits each blocking read, not the whole exchange; a read that waits
            // longer throws SocketTimeoutException, which parseContent reports as a read failure.
            socket.setSoTimeout(timeout);
            // 写入HTTP请求报文
            writer = new BufferedWriter(new OutputStreamWriter(
                    socket.getOutputStream(), charset));
            // HTTP/1.0 lets the server close the connection after the reply, so the body can be
            // read until end of stream. getFile keeps the query string; an address without a path
            // asks for the root.
            writer.write("POST " + (url.getPath().isEmpty() ? "/" : "") + url.getFile() + " HTTP/1.0\r\n");
            // Content-Length counts encoded bytes in charset, not characters: "é" is one character
            // but two bytes in UTF-8.
            writer.write("Content-Length:"
                    + content.getBytes(charset).length + "\r\n");
            if (null != header && !header.isEmpty()) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    writer.write(entry.getKey() + ":" + entry.getValue()
                            + "\r\n");
                }
            }
            // The blank line ends the header section, and the body follows at once.
            writer.write("\r\n");
            // 写入请求的内容字符串
            writer.write(content);
            writer.flush();
            // 读取HTTP响应报文
            reader = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), charset));
            // The writer stays open while reading, because closing its stream would close the
            // socket.
            return parseContent(reader);
        } catch (MalformedURLException e) {
            throw new RuntimeException(String.format("提供的服务路径：%s 错误", uri),
                    e);
        } catch (UnknownHostException e) {
            throw new RuntimeException("未知主机地址", e);
        } catch (SocketException e) {
            // Connection failures such as a refused or reset connection are SocketExceptions and
            // land here; this catch must stay before IOException, which is their supertype.
            throw new RuntimeException("请求超时", e);
        } catch (IOException e) {
            throw new RuntimeException("请求服务失败", e);
        } finally {
            // Each close ignores its own error, so the caller sees the result or the first failure
            // rather than a cleanup error.
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
            if (null != socket) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Expects the reader at the start of the response. Throws when the stream ends before the
     * blank line or when the status is not 200.
     */
    private static HttpResponse parseContent(BufferedReader reader) {
        try {
            String line;
            HttpResponse httpResponse = new HttpResponse();
            String status = null;
            String statusCode = null;
            int index;
            // Reads headers until the blank line; a stream that ends before it is a read failure.
            while (!"".equals((line = reader.readLine()))) {
                if (null == line) {
                    throw new EOFException();
                }
                // Header names are lowercased and values trimmed, so "BssRetCode: 0" is stored as
                // bssretcode with value "0"; that is why the lookup code uses lowercase keys.
                // Lines with neither prefix nor colon are skipped.
                if (line.startsWith("HTTP/")) {
                    // Assumes a status line like "HTTP/1.1 200 OK": characters 9 to 11 are the
                    // code and the text, which may be missing, starts at 13.
                    statusCode = line.substring(9, 12);
                    // Math.min keeps the substring in range for a 12-character status line such as
                    // "HTTP/1.0 204", which gives empty text.
                    status = line.substring(Math.min(13, line.length()));
                } else if ((index = line.indexOf(":")) != -1) {
                    // 读取headers
                    httpResponse.addHeader(
                            line.substring(0, index).toLowerCase(),
                            (line.substring(index + 1)).trim());
                }
            }
            // Any code other than 200, redirects included, becomes an exception, and the body is
            // not read.
            if (!statusCode.equals("200")) {
                throw new RuntimeException(String.format(
                        "请求服务失败，服务器端返回的状态编码为：%s，状态描述为：%s", statusCode, status));
            }
            // 读取HTTP响应报文体
            StringBuffer content = new StringBuffer();
            // readLine drops line breaks, so a body of "a\r\nb" is stored as "ab". Reading until
            // null relies on the server closing the connection after replying, which HTTP/1.0
            // allows.
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            httpResponse.setContent(content.toString());
            return httpResponse;
        } catch (IOException e) {
            throw new RuntimeException("读取服务器返回的数据流失败", e);
        }
    }
}
