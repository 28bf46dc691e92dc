/*
 * Plain stand-in for the W1 login server, a sign-in service that is not rebuilt here. It is an
 * HTTPS server that answers POST /hardware/login (form fields phone and password) with
 * {"code":0,"msg":"成功"} for the one account it is started with and {"code":1,"msg":"<reason>"}
 * otherwise, and prints each login it receives.
 *
 * Start (single-file program):
 *   java stubs/server/W1LoginServer.java <port> <keystore.p12> <storepass> <phone> <password>
 * The key store holds the server's key and certificate, made at run time with keytool.
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class W1LoginServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        char[] storePassword = args[2].toCharArray();
        String phone = args[3];
        String password = args[4];

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, storePassword);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, storePassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/hardware/login", exchange -> {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String body;
            if (!"POST".equals(exchange.getRequestMethod())) {
                body = "{\"code\":1,\"msg\":\"请求方式错误\"}";
            } else if (phone.equals(form.get("phone")) && password.equals(form.get("password"))) {
                body = "{\"code\":0,\"msg\":\"成功\"}";
            } else {
                body = "{\"code\":1,\"msg\":\"账号或密码错误\"}";
            }
            System.out.println("login phone=" + form.get("phone") + " password=" + form.get("password"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("W1 login stand-in listening on 127.0.0.1:" + port);
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
