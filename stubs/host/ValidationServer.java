/*
 * Serves every path on the loopback address from one shared HttpServer; start does nothing while a
 * server already runs, and stop must follow a start, since it dereferences server.
 */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Stand-in for the purchase validation server, on this machine at the port of the
 * validate_purchase_url setting. A token that the billing stand-in holds for the product answers
 * 200 with "0", a test purchase; anything else answers 403.
 */
public class ValidationServer
{
    private static HttpServer server;

    public static void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
                String[] keyAndValue = pair.split("=", 2);
                form.put(keyAndValue[0], URLDecoder.decode(keyAndValue[1], "UTF-8"));
            }
            byte[] answer = "0".getBytes("UTF-8");
            if (BillingService.holds(form.get("productId"), form.get("token"))) {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(answer);
                }
            } else {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_FORBIDDEN, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public static void stop() {
        server.stop(0);
        server = null;
    }
}
