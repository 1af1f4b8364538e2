// Stand-in for the app's backend server (licences, the ads list and config, registrations and
// logs), which cannot be had here. It listens for HTTPS on 127.0.0.1 at the port that the app's URL
// settings name, with the certificate in backend.p12 beside this folder (the test JVM trusts it),
// accepts and prints every form post, and answers each with an empty list: no licence, always, and
// no ads. The start example and the tests run it.
package com.ralrilix.jiahaotranscript.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    public static final int PORT = 18765;
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final HttpsServer server;
    // "path form", in the order they came
    private final List<String> received = new ArrayList<>();

    public Backend() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/backend/backend.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The answer to a post on path: an empty list. */
    protected String answer(String path) {
        return "[]";
    }

    protected void handle(HttpExchange exchange) throws IOException {
        String form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        System.out.println("backend: " + path + " " + form);
        synchronized (received) {
            received.add(path + " " + form);
            received.notifyAll();
        }
        byte[] body = answer(path).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Waits up to five seconds for a post on path that holds each of the parts; null if none came. */
    public String await(String path, String... parts) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        synchronized (received) {
            for (int seen = 0; ; ) {
                for (; seen < received.size(); seen++) {
                    String post = received.get(seen);
                    boolean match = post.startsWith(path + " ");
                    for (String part : parts) {
                        match &= post.contains(part);
                    }
                    if (match) {
                        return post;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }
}
