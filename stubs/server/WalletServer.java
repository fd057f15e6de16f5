// Stand-in for the app's server, which cannot be had here: the five wallet addresses that the
// screens call, over HTTP on this machine's loopback. It keeps a balance in cents per access token
// and the orders by request id; the first query of an order settles it.
// Start: java stubs/server/WalletServer.java [port, default 8092] [opening balance in cents, default 0]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WalletServer {
    private static class Order {
        final String token;
        final boolean recharge;
        final long amount;
        String status;

        Order(String token, boolean recharge, long amount) {
            this.token = token;
            this.recharge = recharge;
            this.amount = amount;
        }
    }

    private final long openingBalance;
    private final Map<String, Long> balances = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();

    private WalletServer(long openingBalance) {
        this.openingBalance = openingBalance;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        WalletServer server = new WalletServer(args.length > 1 ? Long.parseLong(args[1]) : 0);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/wallet/", server::handle);
        http.start();
        System.out.println("Wallet server on http://localhost:" + port + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String token = query.getOrDefault("access_token", "");
        String path = exchange.getRequestURI().getPath();
        String body;
        try {
            if (token.isEmpty()) {
                body = error("access_token is required");
            } else if (path.equals("/wallet/balance")) {
                body = success("{\"balance\":\"" + balance(token) + "\"}");
            } else if (path.equals("/wallet/recharge") || path.equals("/wallet/withdraw")) {
                body = success(createOrder(token, path.equals("/wallet/recharge"), Long.parseLong(query.get("amount"))));
            } else if (path.equals("/wallet/recharge/query") || path.equals("/wallet/withdraw/query")) {
                body = success(settle(token, path.startsWith("/wallet/recharge"), query.get("requestId")));
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
        } catch (NumberFormatException e) {
            body = error("amount must be a whole number of cents");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private long balance(String token) {
        return balances.getOrDefault(token, openingBalance);
    }

    private String createOrder(String token, boolean recharge, long amount) {
        if (amount <= 0) {
            throw new NumberFormatException();
        }
        String requestId = UUID.randomUUID().toString();
        orders.put(requestId, new Order(token, recharge, amount));
        return "{\"token\":\"" + UUID.randomUUID() + "\",\"walletId\":\"W" + Integer.toHexString(token.hashCode())
                + "\",\"merchantId\":\"M0001\",\"requestId\":\"" + requestId + "\"}";
    }

    /** Settles the order on its first query: a recharge credits the balance, a withdrawal debits it if it can. */
    private String settle(String token, boolean recharge, String requestId) {
        Order order = orders.get(requestId);
        if (order == null || !order.token.equals(token) || order.recharge != recharge) {
            return "{\"orderStatus\":\"FAIL\",\"amount\":\"0\"}";
        }
        if (order.status == null) {
            long balance = balance(token);
            boolean covered = recharge || balance >= order.amount;
            order.status = covered ? "SUCCESS" : "FAIL";
            if (covered) {
                balances.put(token, recharge ? balance + order.amount : balance - order.amount);
            }
        }
        return "{\"orderStatus\":\"" + order.status + "\",\"amount\":\"" + order.amount + "\"}";
    }

    private static String success(String data) {
        return "{\"resultCode\":1,\"data\":" + data + "}";
    }

    private static String error(String message) {
        return "{\"resultCode\":0,\"resultMsg\":\"" + message + "\"}";
    }
}
