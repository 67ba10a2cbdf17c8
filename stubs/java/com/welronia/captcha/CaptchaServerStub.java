/*
 * Stand-in for the captcha service's server, which can't be reached from here: a JDK HTTP
 * server on 127.0.0.1 and a free port. GET serves the files of the folder it is given; POST
 * keeps each request's path, headers and body in posts and answers 200. status, when set to
 * anything but 200, is what every request gets instead.
 */
package com.welronia.captcha;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CaptchaServerStub {
    public static class Request {
        public final String path;
        public final Headers headers;
        public final String body;

        Request(String path, Headers headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    public final BlockingQueue<Request> posts = new LinkedBlockingQueue<>();
    public volatile int status = 200;
    private final HttpServer server;

    public CaptchaServerStub(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] answer = new byte[0];
            int code = status;
            if (code == 200 && "POST".equals(exchange.getRequestMethod())) {
                posts.add(new Request(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(),
                        new String(read(exchange.getRequestBody()), "UTF-8")));
            } else if (code == 200) {
                File file = new File(folder, exchange.getRequestURI().getPath());
                if (file.isFile()) {
                    answer = Files.readAllBytes(file.toPath());
                } else {
                    code = 404;
                }
            }
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            data.write(buffer, 0, count);
        }
        return data.toByteArray();
    }
}
