/*
 * Test servers on loopback and the one key they share. keyStoreFile makes that key once per JVM
 * with the JDK's keytool, naming every host of the JVM's hosts file, and the other methods load it
 * from there. serve routes named hosts through one HTTPS server on port 443 and makes default
 * HttpsURLConnection trust the key, while https, http, rawHttpOnce and udp start separate servers.
 * Each server runs on its own threads until the caller stops or closes it.
 */
package com.eldatec.libs.testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * Servers on loopback for the tests: plain HTTP, and HTTPS with a key made by keytool for this run
 * (a key that no pin of the code holds), valid for every name of the hosts file that points the
 * code's hosts at this machine.
 */
public final class Loopback {
    public static final String PASSWORD = "changeit";
    private static File keyStoreFile;
    private static HttpsServer backend;
    private static final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();

    private Loopback() {
    }

    /**
     * Synchronized and cached, so concurrent callers get the same file and keytool runs at most
     * once; a failed run leaves the cache empty and throws.
     */
    public static synchronized File keyStoreFile() throws IOException, InterruptedException {
        if (keyStoreFile == null) {
            File file = File.createTempFile("loopback", ".p12");
            // keytool has to create the store itself, since an existing empty file is not a
            // keystore it can load; only the unique name is kept.
            file.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1" + hostNames(), "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            // Reads all of keytool's output, errors included because they were merged, so the
            // process cannot stall on a full pipe before waitFor.
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            // The key is valid for two days and the file is removed when the JVM exits, so each
            // run makes a fresh one.
            file.deleteOnExit();
            keyStoreFile = file;
        }
        return keyStoreFile;
    }

    /** ",dns:name" for each name of the hosts file, so the key serves every loopback name. */
    private static String hostNames() throws IOException {
        StringBuilder names = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file")))) {
            String[] fields = line.trim().split("\\s+");
            for (int i = 1; i < fields.length && !line.startsWith("#"); i++) {
                names.append(",dns:").append(fields[i]);
            }
        }
        return names.toString();
    }

    private static SSLContext serverContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Makes the platform's default HTTPS trust the loopback key, as a device would that has the
     * stand-ins' certificate installed. Connections that pin keys are not affected.
     */
    private static void trustLoopbackByDefault() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust store holds only the loopback certificate, so after this the JVM-wide default
        // HttpsURLConnection factory accepts that key and no certificate from any other authority;
        // nothing restores the earlier factory.
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * The stand-ins of the servers that the code names by host: one HTTPS server on port 443 that
     * hands each request to the handler of its Host header (404 for a host with none).
     */
    public static synchronized void serve(String host, HttpHandler handler) throws Exception {
        // The shared server is made once per JVM; later calls only add or replace the handler for
        // their host, and a request that arrives before its host is put gets 404.
        if (backend == null) {
            backend = https(new InetSocketAddress("127.0.0.1", 443), exchange -> {
                // Strips a trailing port, so "a.test:443" looks up "a.test".
                String name = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
                HttpHandler target = hosts.get(name);
                if (target == null) {
                    reply(exchange, 404, "no stand-in for " + name);
                } else {
                    target.handle(exchange);
                }
            });
            // Runs once, after the server is up, so default HTTPS in the process trusts the
            // loopback key from then on.
            trustLoopbackByDefault();
        }
        hosts.put(host, handler);
    }

    public static HttpServer http(HttpHandler handler) throws IOException {
        // Port 0 takes a free port and backlog 0 the system default; the context at "/" gets every
        // path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static HttpsServer https(HttpHandler handler) throws Exception {
        return https(new InetSocketAddress("127.0.0.1", 0), handler);
    }

    private static HttpsServer https(InetSocketAddress address, HttpHandler handler) throws Exception {
        SSLContext context = serverContext();
        HttpsServer server = HttpsServer.create(address, 0);
        // TLS 1.2, as the servers that the code was written for speak: the pinned path checks an
        // RSA key exchange, which TLS 1.3 does not name.
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                // configure runs for each new connection and limits it to TLSv1.2, starting from
                // the context's default parameters.
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setProtocols(new String[]{"TLSv1.2"});
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /**
     * Answers one request with the given bytes as they stand (header names keep their case, as
     * real servers send them; HttpServer would change them), then closes. Returns the port.
     */
    public static int rawHttpOnce(String response) throws IOException {
        // Port 0 picks a free port on the loopback address with a backlog of one; the socket is
        // bound before the method returns, so a client may connect at once even before accept
        // runs.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // The thread serves one client only; both sockets close when it ends, and any I/O
            // error is dropped.
            try (ServerSocket s = socket; Socket client = s.accept()) {
                InputStream in = client.getInputStream();
                int matched = 0;
                while (matched < 4) {
                    int c = in.read();
                    if (c < 0) {
                        break;
                    }
                    // matched counts how much of the blank line ending the headers has been seen,
                    // and a wrong byte drops it to 1 if it is \r, else to 0. For "\r\n\r\r\n\r\n"
                    // it goes 1, 2, 3, then 1 on the second \r, then 2, 3, 4 and stops; a request
                    // body is never read, and end of stream still gets the response.
                    matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : (c == '\r' ? 1 : 0);
                }
                client.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }).start();
        return socket.getLocalPort();
    }

    /**
     * A UDP server on loopback: each datagram goes to the handler, whose answer (unless null) is
     * sent back. Closing the socket ends it.
     */
    public static DatagramSocket udp(int port, UdpHandler handler) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        new Thread(() -> {
            // 65536 bytes hold any UDP payload; the buffer is reused for every packet, so the
            // handler gets a copy cut to the datagram's length.
            byte[] buffer = new byte[65536];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] answer = handler.answer(Arrays.copyOf(packet.getData(), packet.getLength()));
                    if (answer != null) {
                        // The answer goes back to the address and port the datagram came from.
                        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException closed) {
                // the socket was closed: the test is over
            }
        }).start();
        return socket;
    }

    public interface UdpHandler {
        byte[] answer(byte[] datagram);
    }

    public static String url(HttpServer server, String path) {
        String scheme = server instanceof HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked one, so
        // an empty body is sent as -1; closing the body stream ends the exchange.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs body with the platform trusting the loopback key, so that only a pin can refuse it.
     */
    public static void withLoopbackTrusted(ThrowingRunnable body) throws Exception {
        // Points the JVM trust store at the loopback key file for the body and puts the earlier
        // path back afterwards; the password property is cleared in every case, even if one was
        // set before.
        String previous = System.getProperty("javax.net.ssl.trustStore");
        System.setProperty("javax.net.ssl.trustStore", keyStoreFile().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        try {
            body.run();
        } finally {
            if (previous == null) {
                System.clearProperty("javax.net.ssl.trustStore");
            } else {
                System.setProperty("javax.net.ssl.trustStore", previous);
            }
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
