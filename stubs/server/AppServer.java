// Stand-in for the login and push servers, on this machine: java stubs/server/AppServer.java
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppServer {

    static final String Data = "stubs/server/data/";
    public static final List<Map<String, String>> Registrations = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8787), 0);
        server.createContext("/", AppServer::Handle);
        server.start();
        System.out.println("AppServer: http://127.0.0.1:8787/");
    }

    static void Handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = Path.of(Data, path);
        byte[] body = null;
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                form.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
            }
            if (path.equals("/"))
                body = Login(form.get("txtName"), form.get("txtPW")).getBytes(StandardCharsets.UTF_8);
            if (path.equals("/push/") && "register".equals(form.get("action"))) {
                Registrations.add(form);
                System.out.println("Push registration: " + form);
                body = "OK".getBytes(StandardCharsets.UTF_8);
            }
        } else if (Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    static String Login(String name, String password) throws IOException {
        Path file = Path.of(Data, "users", name + ".txt");
        if (!Files.isRegularFile(file))
            return "2";
        List<String> lines = Files.readAllLines(file);
        if (!lines.get(0).equals("Passwort=" + password))
            return "3";
        if (lines.size() == 1)
            return "1";
        return "0\n" + String.join("\n", lines.subList(1, lines.size()));
    }
}
