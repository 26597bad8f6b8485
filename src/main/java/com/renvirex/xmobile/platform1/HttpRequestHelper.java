/*
 * Performs blocking HTTP requests through HttpURLConnection, each opened by open with 15-second
 * connect and read timeouts. getStringfromURL and httpsPostRequest read the whole reply body
 * through readBody, which disconnects afterwards. getHttpStatusCodefromURL reads only the status
 * and then disconnects. Every call blocks its thread until the server answers or a timeout fires.
 */
package com.renvirex.xmobile.platform1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Blocking HTTP calls for the background tasks.
 */
public class HttpRequestHelper {

    public static String getStringfromURL(String url) throws IOException {
        return readBody(open(url));
    }

    public static int getHttpStatusCodefromURL(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            // getResponseCode sends the request and returns the status. An error status such as
            // 404 comes back as a number rather than an exception.
            return connection.getResponseCode();
        } finally {
            // The finally block disconnects even when getResponseCode throws.
            connection.disconnect();
        }
    }

    /** Form POST (application/x-www-form-urlencoded); returns the reply body. */
    public static String httpsPostRequest(String url, String postData) throws IOException {
        HttpURLConnection connection = open(url);
        // setDoOutput has to come before getOutputStream, and it turns the request into a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        // The body is sent as given, so postData has to be form-encoded already, e.g. a=1&b=2.
        out.write(postData.getBytes("UTF-8"));
        out.close();
        return readBody(connection);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With these timeouts, a server that does not answer fails with an IOException after 15000
        // ms instead of holding the thread.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection;
    }

    /** A status of 400 or more throws IOException. */
    private static String readBody(HttpURLConnection connection) throws IOException {
        try {
            InputStream in = connection.getInputStream();
            // The \\A delimiter matches only the start of input, so the scanner yields the whole
            // stream as one token.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            // An empty body has no token, so "" is returned instead of next throwing.
            String body = scanner.hasNext() ? scanner.next() : "";
            in.close();
            return body;
        } finally {
            connection.disconnect();
        }
    }
}
