/*
 * Runs the JDK HttpServer on the loopback address from construction until close(). The "/" context
 * serves files of the folder, with a content type chosen by extension. handle() adds further
 * contexts; HttpServer routes a request to the longest matching context path, so a path a test
 * registers takes precedence over the folder handler. answer() writes the status, the type and the
 * whole body in one go.
 */
package com.vellerio.saydmutawliyousefmp3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * An HTTP server on this machine for the tests: serves the files of a folder (port 0 picks a free port), and
 * answers other paths with handlers a test adds. Stop it with close().
 */
final class LocalServer implements AutoCloseable {

    final HttpServer server;

    LocalServer(int port, final File folder) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The request path is joined to the folder as given; a path that is missing or
                // names a directory gets a 404.
                File file = new File(folder, exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    answer(exchange, 404, "text/plain", "not found".getBytes());
                    return;
                }
                String name = file.getName();
                // .xml is served as RSS, .wav as audio/x-wav, .html as text/html, and anything
                // else as octet-stream.
                String type = name.endsWith(".xml") ? "application/rss+xml"
                        : name.endsWith(".wav") ? "audio/x-wav"
                        : name.endsWith(".html") ? "text/html" : "application/octet-stream";
                answer(exchange, 200, type, Files.readAllBytes(file.toPath()));
            }
        });
        server.start();
    }

    /** The base address, e.g. http://localhost:8765 */
    String url() {
        // The port is the one actually bound, which matters when 0 was passed.
        return "http://localhost:" + server.getAddress().getPort();
    }

    void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // HttpServer reads a length of 0 as chunked, so an empty body is sent as -1, meaning no
        // body.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
