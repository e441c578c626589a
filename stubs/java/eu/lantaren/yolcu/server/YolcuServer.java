// Stand-in for the YOLCU server at voice-app.example, which can't be had here: see README.
package eu.lantaren.yolcu.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS on 127.0.0.1:443 with only what the app calls: POST /api/users/{id}/leave marks that
 * user as having left and answers 204; anything else is 404.
 */
public class YolcuServer {

    private static final Pattern LEAVE = Pattern.compile("/api/users/(\\d+)/leave");

    private final HttpsServer server;
    private final List<String> left = new CopyOnWriteArrayList<>();

    /** Starts serving with the key in this PKCS12 file. */
    public YolcuServer(String keyStore, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher leave = LEAVE.matcher(exchange.getRequestURI().getPath());
        if ("POST".equals(exchange.getRequestMethod()) && leave.matches()) {
            left.add(leave.group(1));
            System.out.println("YOLCU server: user " + leave.group(1) + " left");
            exchange.sendResponseHeaders(204, -1);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    /** The ids of the users who left, in order. */
    public List<String> left() {
        return left;
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs until ended; the key store defaults to the one the build makes. */
    public static void main(String[] args) throws Exception {
        new YolcuServer(args.length > 0 ? args[0] : "target/test-tls/server.p12", "changeit".toCharArray());
        System.out.println("YOLCU server stand-in on https://127.0.0.1:443/");
    }
}
